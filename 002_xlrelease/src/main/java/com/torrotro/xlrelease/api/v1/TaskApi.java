/*
 * Exposes task operations as JAX-RS endpoints under /api/v1/tasks/ and as public Java methods (the
 * PublicApiMember ones without HTTP annotations) for script callers. Most methods first run a
 * PermissionChecker test, usually against the release that Ids.releaseIdFrom derives from the
 * hierarchical task ID, and only then act. State changes are delegated to ReleaseActorService,
 * while reads go to TaskRepository, ReleaseService or GateConditionService. Many REST endpoints
 * that take a Comment body have a twin taking a plain comment string. The two versions mostly run
 * the same checks, though the order of checks and the comment validation differ in places.
 */
package com.torrotro.xlrelease.api.v1;

import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlplatform.documentation.PublicApi;
import com.torrotro.xlplatform.documentation.PublicApiMember;
import com.torrotro.xlplatform.documentation.ShowOnlyPublicApiMembers;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.api.ApiService;
import com.torrotro.xlrelease.api.v1.forms.Comment;
import com.torrotro.xlrelease.api.v1.forms.Condition;
import com.torrotro.xlrelease.api.v1.forms.StartTask;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.domain.Attachment;
import com.torrotro.xlrelease.domain.Dependency;
import com.torrotro.xlrelease.domain.GateCondition;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.UserInputTask;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.TaskRepository;
import com.torrotro.xlrelease.rest.AllCILevels;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.service.GateConditionService;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.service.UploadService;
import com.torrotro.xlrelease.user.User;
import com.torrotro.xlrelease.variable.VariableHelper;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.jboss.resteasy.spi.BadRequestException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

import static com.torrotro.deployit.checks.Checks.checkArgument;
import static com.torrotro.deployit.checks.Checks.checkNotNull;

@Path("/api/v1/tasks/")
@AllCILevels
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Controller
@PublicApi
@ShowOnlyPublicApiMembers
public class TaskApi implements ApiService {

    /**
     * Used only to log a multipart upload that yielded no attachments.
     */
    private static final Logger logger = LoggerFactory.getLogger(TaskApi.class);

    /**
     * Returned by serviceName().
     */
    public static final String SERVICE_NAME = "taskApi";

    /**
     * Performs every mutation in this class once the permission checks have passed: creating,
     * copying, deleting, completing and reassigning tasks, and handling dependencies, conditions
     * and locks.
     */
    private ReleaseActorService releaseActorService;

    private GateConditionService gateConditionService;

    /**
     * Read side: getTask, getVariables, the gate-type checks, the required-variable check and the
     * reload after commenting all go through it.
     */
    private TaskRepository taskRepository;

    private PermissionChecker permissions;
    private ReleaseService releaseService;
    private UploadService uploadService;

    /**
     * Every collaborator is injected once here; the fields are never reassigned afterwards.
     */
    @Autowired
    public TaskApi(ReleaseActorService releaseActorService, TaskRepository taskRepository,
                   PermissionChecker permissions, GateConditionService gateConditionService,
                   UploadService uploadService,
                   ReleaseService releaseService) {
        this.releaseActorService = releaseActorService;
        this.taskRepository = taskRepository;
        this.permissions = permissions;
        this.gateConditionService = gateConditionService;
        this.uploadService = uploadService;
        this.releaseService = releaseService;
    }

    @Override
    public String serviceName() {
        return SERVICE_NAME;
    }

    @POST
    @Path("{taskId:.*/Task[^/]*}/attachments")
    @Consumes({MediaType.MULTIPART_FORM_DATA})
    @Timed
    public List<Attachment> addAttachments(@PathParam("taskId") String taskId, @Context HttpServletRequest request) throws IOException {
        // The edit check runs before the request body is parsed, so a caller without edit rights
        // never has the upload read.
        permissions.checkEditTask(Ids.releaseIdFrom(taskId));
        ServletFileUpload upload = new ServletFileUpload();
        // Caps the total multipart request size, in bytes, at the value taken from server upload
        // configuration.
        upload.setSizeMax(XlrConfig.getInstance().server().upload().maxSizeBytes());
        try {
            FileItemIterator it = upload.getItemIterator(request);
            final List<Attachment> attachments = uploadService.addAttachment(taskId, it);
            // An empty list means the multipart body contained nothing that became an attachment,
            // for example a form with only text fields; this is reported as a bad request, not as
            // an empty success.
            if (attachments.isEmpty()) {
                logger.debug("No attachments uploaded caused by incorrect form body");
                throw new BadRequestException("Expected file upload");
            }
            return attachments;
        } catch (FileUploadException ex) {
            throw new BadRequestException(ex);
        }
    }

    /**
     * Script-side single-file variant: the same edit check, but the file arrives as a name and a
     * byte array instead of a streamed form.
     */
    @PublicApiMember
    @Timed
    public Attachment addAttachment(String taskId, String fileName, byte[] fileByteArray) throws IOException {
        permissions.checkEditTask(Ids.releaseIdFrom(taskId));
        return uploadService.addAttachment(taskId, fileName, fileByteArray);
    }

    @DELETE
    @Path("{taskId:.*/Task[^/]*}/attachments/{attachmentId:.*/Attachment[^/]*}")
    @PublicApiMember
    @Timed
    public void deleteAttachment(@PathParam("taskId") String taskId, @PathParam("attachmentId") String attachmentId) {
        String releaseId = Ids.releaseIdFrom(taskId);
        // Uses the generic EDIT_RELEASE_TASK permission on the owning release, then deletes
        // through the actor service with release, task and attachment IDs.
        permissions.check(XLReleasePermissions.EDIT_RELEASE_TASK, releaseId);
        releaseActorService.deleteAttachmentFromTask(releaseId, taskId, attachmentId);
    }

    @GET
    @Path("/{taskId:.*/Task[^/]*}")
    @PublicApiMember
    @Timed
    public Task getTask(@PathParam("taskId") String taskId) {
        // View permission on the owning release is enough to read any of its tasks; the lookup
        // runs only after the check passes.
        permissions.checkView(Ids.releaseIdFrom(taskId));
        return taskRepository.findById(taskId);
    }

    @POST
    @Path("{taskId:.*/Task[^/]*}/copy")
    @PublicApiMember
    @Timed
    public Task copyTask(@PathParam("taskId") String taskId,
                         @QueryParam("targetContainerId") String targetContainerId,
                         @QueryParam("targetPosition") int targetPosition
    ) {
        // The copy permission is checked against the release that owns the source task. Because
        // targetPosition is a primitive int, JAX-RS passes 0 when the query parameter is absent.
        String releaseId = Ids.releaseIdFrom(taskId);
        permissions.checkCopyTask(releaseId);

        return releaseActorService.copyTask(taskId, targetContainerId, targetPosition);
    }

    @PUT
    @Path("/{taskId:.*/Task[^/]*}")
    @Timed
    public Task updateTask(@PathParam("taskId") String taskId, Task task) {
        // The ID in the path decides which task is updated and which release is checked; the body
        // is passed along unchanged.
        permissions.checkEditTask(Ids.releaseIdFrom(taskId));
        return releaseActorService.updateTask(taskId, task);
    }

    @PublicApiMember
    @Timed
    public Task updateTask(Task task) {
        // Takes the ID from the task itself and reuses the REST method, so the same edit check
        // applies.
        return updateTask(task.getId(), task);
    }

    @POST
    @Path("{taskId:.*/Task[^/]*}/changeType")
    @PublicApiMember
    @Timed
    public Task changeTaskType(@PathParam("taskId") String taskId,
                               @QueryParam("targetType") String targetType) {
        // A missing or empty targetType is rejected before the permission check; otherwise the
        // string is parsed with Type.valueOf, for example "xlrelease.Task".
        checkArgument(!Strings.isNullOrEmpty(targetType), "Query parameter targetType must be provided");

        permissions.checkEditTask(Ids.releaseIdFrom(taskId));
        return releaseActorService.changeTaskType(taskId, Type.valueOf(targetType));
    }

    @POST
    @Path("/{containerId:.*?}/tasks")
    @PublicApiMember
    @Timed
    public Task addTask(@PathParam("containerId") String containerId, Task task) {
        // containerId matches lazily (.*?), so any container path under a release is accepted; the
        // caller must pass all three checks below on that release.
        final String releaseId = Ids.releaseIdFrom(containerId);
        permissions.checkView(releaseId);
        permissions.checkEdit(releaseId);
        permissions.checkEditTask(releaseId);

        return releaseActorService.createTask(containerId, task, null);
    }

    @POST
    @Path("/{taskId:.*/Task[^/]*}/complete")
    @PublicApiMember
    @Timed
    public Task completeTask(@PathParam("taskId") String taskId, Comment comment) {
        // Only a missing body is rejected here. An empty comment text still reaches completeTask,
        // whereas the string overload below also rejects the empty string.
        checkNotNull(comment, "Comment is mandatory when completing a task.");
        permissions.checkIsAllowedToWorkOnTask(taskId);
        // Evaluated after the work permission, with a fresh repository read of the task.
        checkArgument(areAllRequiredVariablesSet(taskId), "All required values must be set before completing the task");
        return releaseActorService.completeTask(taskId, comment.getComment());
    }

    @PublicApiMember
    @Timed
    public Task completeTask(String taskId, String comment) {
        checkArgument(!Strings.isNullOrEmpty(comment), "Comment is mandatory when completing a task.");
        permissions.checkIsAllowedToWorkOnTask(taskId);
        checkArgument(areAllRequiredVariablesSet(taskId), "All required values must be set before completing the task");
        return releaseActorService.completeTask(taskId, comment);
    }

    /**
     * True for any task that is not a UserInputTask. For a UserInputTask it is false as soon as
     * one variable requires a value and has none: with variables {required, empty} and {optional,
     * empty} the result is false and completion fails.
     */
    private boolean areAllRequiredVariablesSet(String taskId) {
        final Task task = taskRepository.findById(taskId);
        return !isUserInputTask(task) ||  // Task is not a userInputTask
                ((UserInputTask) task).getVariables().stream().noneMatch(v -> v.getRequiresValue() && v.isValueEmpty());
    }

    private boolean isUserInputTask(Task task) {
        return task instanceof UserInputTask;
    }

    @POST
    @Path("/{taskId:.*/Task[^/]*}/skip")
    @PublicApiMember
    @Timed
    public Task skipTask(@PathParam("taskId") String taskId, Comment comment) {
        checkNotNull(comment, "Comment is mandatory when skipping a task.");
        permissions.checkIsAllowedToWorkOnTask(taskId);
        // The skip is recorded against User.AUTHENTICATED_USER.
        return releaseActorService.skipTask(taskId, comment.getComment(), User.AUTHENTICATED_USER);
    }

    @PublicApiMember
    @Timed
    public Task skipTask(String taskId, String comment) {
        checkArgument(!Strings.isNullOrEmpty(comment), "Comment is mandatory when skipping a task.");
        permissions.checkIsAllowedToWorkOnTask(taskId);
        return releaseActorService.skipTask(taskId, comment, User.AUTHENTICATED_USER);
    }

    @POST
    @Path("/{taskId:.*/Task[^/]*}/fail")
    @PublicApiMember
    @Timed
    public Task failTask(@PathParam("taskId") String taskId, Comment comment) {
        checkNotNull(comment, "Comment is mandatory when failing a task.");
        permissions.checkIsAllowedToWorkOnTask(taskId);
        return releaseActorService.failTaskManually(taskId, comment.getComment());
    }

    @PublicApiMember
    @Timed
    public Task failTask(@PathParam("taskId") String taskId, String comment) {
        checkArgument(!Strings.isNullOrEmpty(comment), "Comment is mandatory when failing a task.");
        permissions.checkIsAllowedToWorkOnTask(taskId);
        return releaseActorService.failTaskManually(taskId, comment);
    }

    @POST
    @Path("/{taskId:.*/Task[^/]*}/abort")
    @PublicApiMember
    @Timed
    public Task abortTask(@PathParam("taskId") String taskId, Comment comment) {
        checkNotNull(comment, "Comment is mandatory when aborting a task.");
        permissions.checkIsAllowedToWorkOnTask(taskId);
        // The comment text is validated only after the permission check passes, unlike the string
        // overload, which validates first.
        checkArgument(!Strings.isNullOrEmpty(comment.getComment()), "Comment is mandatory when aborting a task.");
        return releaseActorService.abortTask(taskId, comment.getComment());
    }

    @PublicApiMember
    @Timed
    public Task abortTask(@PathParam("taskId") String taskId, String comment) {
        checkArgument(!Strings.isNullOrEmpty(comment), "Comment is mandatory when aborting a task.");
        permissions.checkIsAllowedToWorkOnTask(taskId);
        return releaseActorService.abortTask(taskId, comment);
    }

    @PublicApiMember
    @POST
    @Path("/{taskId:.*/Task[^/]*}/retry")
    @Timed
    public Task retryTask(@PathParam("taskId") String taskId, Comment comment) {
        checkNotNull(comment, "Comment is mandatory when retrying a task.");
        // Retry has its own permission check, which takes the task ID rather than a release ID.
        permissions.checkRetryTask(taskId);
        checkArgument(!Strings.isNullOrEmpty(comment.getComment()), "Comment is mandatory when retrying a task.");
        return releaseActorService.retryTask(taskId, comment.getComment());
    }

    @PublicApiMember
    @Timed
    public Task retryTask(String taskId, String comment) {
        checkArgument(!Strings.isNullOrEmpty(comment), "Comment is mandatory when retrying a task.");
        permissions.checkRetryTask(taskId);
        return releaseActorService.retryTask(taskId, comment);
    }

    @PublicApiMember
    @POST
    @Path("/{taskId:.*/Task[^/]*}/startNow")
    @Timed
    public Task start(@PathParam("taskId") String taskId, Comment comment) {
        checkNotNull(comment, "Comment is mandatory when starting a pending task.");
        // startNow uses the start-specific permission and only a comment; the /start endpoint
        // below uses the work permission and carries input variables.
        permissions.checkIsAllowedToStartTask(taskId);
        return releaseActorService.startTask(taskId, comment.getComment());
    }

    @PublicApiMember
    @Timed
    public Task start(String taskId, String comment) {
        checkArgument(!Strings.isNullOrEmpty(comment), "Comment is mandatory when starting a pending task.");
        permissions.checkIsAllowedToStartTask(taskId);
        return releaseActorService.startTask(taskId, comment);
    }

    @PublicApiMember
    @Timed
    public Task start(Task task, List<Variable> variables) {
        // Wraps the variables in a StartTask so overload resolution picks the /start method, not
        // start(String, String).
        return start(task.getId(), new StartTask(variables));
    }


    @POST
    @Path("/{taskId:.*/Task[^/]*}/start")
    @Timed
    public Task start(@PathParam("taskId") String taskId, StartTask startTask) {
        permissions.checkIsAllowedToWorkOnTask(taskId);
        List<Variable> taskVariables = startTask.getVariables();

        // Passes the submitted variables unchanged to the actor service, which starts the task
        // with them as input.
        return releaseActorService.startTaskWithInput(taskId, taskVariables);
    }

    @PublicApiMember
    @POST
    @Path("/{taskId:.*/Task[^/]*}/reopen")
    @Timed
    public Task reopenTask(@PathParam("taskId") String taskId, Comment comment) {
        // The reopen permission is checked before the comment is validated, so an unauthorized
        // caller gets a permission error even when the comment is missing.
        permissions.checkReopenTaskInRelease(Ids.releaseIdFrom(taskId));
        checkNotNull(comment, "Comment is mandatory when reopening a task.");
        checkArgument(!Strings.isNullOrEmpty(comment.getComment()), "Comment is mandatory when reopening a task.");
        return releaseActorService.reopenTask(taskId, comment.getComment());
    }

    @PublicApiMember
    @Timed
    public Task reopenTask(String taskId, String comment) {
        checkArgument(!Strings.isNullOrEmpty(comment), "Comment is mandatory when reopening a task.");
        permissions.checkReopenTaskInRelease(Ids.releaseIdFrom(taskId));
        return releaseActorService.reopenTask(taskId, comment);
    }

    @GET
    @Path("/{taskId:.*/Task[^/]*}/variables")
    @PublicApiMember
    @Timed
    public List<Variable> getVariables(@PathParam("taskId") String taskId) {
        // The task is loaded before the check because checkViewTask takes the task object itself,
        // not an ID.
        final Task task = taskRepository.findById(taskId);
        permissions.checkViewTask(task);
        return task.getInputVariables();
    }

    @POST
    @Path("/{taskId:.*/Task[^/]*}/comment")
    @PublicApiMember
    @Timed
    public Task commentTask(@PathParam("taskId") String taskId, Comment comment) {
        // No comment validation is done here. The task is reloaded after adding the comment, so
        // the returned object includes it.
        permissions.checkIsAllowedToCommentOnTask(taskId);
        releaseActorService.addCommentToTask(taskId, comment.getComment());
        return taskRepository.findById(taskId);
    }

    @PublicApiMember
    @Timed
    public Task commentTask(String taskId, String comment) {
        permissions.checkIsAllowedToCommentOnTask(taskId);
        releaseActorService.addCommentToTask(taskId, comment);
        return taskRepository.findById(taskId);
    }

    @POST
    @Path("/{taskId:.*/Task[^/]*}/assign/{username: .*?}")
    @PublicApiMember
    @Timed
    public Task assignTask(@PathParam("taskId") String taskId, @PathParam("username") String username) {
        // The permission depends on both the task and the target username.
        permissions.checkReassignTaskToUser(taskId, username);
        return releaseActorService.reassignTaskToOwner(taskId, username);
    }

    @GET
    @Path("/byTitle")
    @PublicApiMember
    @Timed
    public List<Task> searchTasksByTitle(@QueryParam("taskTitle") String taskTitle,
            @QueryParam("phaseTitle") String phaseTitle,
            @QueryParam("releaseId") String releaseId) {
        // taskTitle and releaseId are mandatory; phaseTitle is passed through as given, even when
        // null.
        checkArgument(!Strings.isNullOrEmpty(taskTitle), "Query parameter taskTitle must be provided");
        checkArgument(!Strings.isNullOrEmpty(releaseId), "Query parameter releaseId must be provided");
        final Release release = releaseService.findById(releaseId);
        // The view check takes the loaded Release rather than an ID, so the release is read before
        // authorization.
        permissions.checkView(release);

        return release.getTasksByTitle(phaseTitle, taskTitle);
    }

    @PublicApiMember
    @Timed
    public Task newTask() {
        // Default type used when the caller gives none.
        return newTask("xlrelease.Task");
    }

    @PublicApiMember
    @Timed
    public Task newTask(String type) {
        // Only builds an object with a default title; nothing here stores it, so it must be passed
        // to addTask to persist.
        Task task = Task.fromType(type);
        task.setTitle("New task");
        return task;
    }

    public Comment newComment(String commentText) {
        return new Comment(commentText);
    }

    @DELETE
    @Path("/{taskId:.*/Task[^/]*}")
    @PublicApiMember
    @Timed
    public void delete(@PathParam("taskId") String taskId) {
        // Deleting a task needs release edit permission (checkEdit), not the task-edit check used
        // elsewhere.
        permissions.checkEdit(Ids.releaseIdFrom(taskId));
        releaseActorService.deleteTask(taskId);
    }



    @DELETE
    @Path("/{dependencyId:.*/Dependency[^/]*}")
    @PublicApiMember
    @Timed
    public void deleteDependency(@PathParam("dependencyId") String dependencyId) {
        // Permission comes from the release in the dependency ID; the owning task is its parent
        // ID.
        permissions.checkEditTask(Ids.releaseIdFrom(dependencyId));
        String taskId = Ids.getParentId(dependencyId);

        Task task = taskRepository.findById(taskId);
        // Only gate tasks hold dependencies; otherwise the error message names the task's actual
        // type.
        checkArgument(task.isGate(), "Can only delete a dependency from a GateTask, not a " + task.getTaskType().toString());

        releaseActorService.deleteDependency(taskId, dependencyId);
    }

    @POST
    @Path("/{taskId:.*/Task[^/]*}/dependencies/{targetId:.*?}")
    @PublicApiMember
    @Timed
    public Dependency addDependency(@PathParam("taskId") String taskId, @PathParam("targetId") String targetId) {
        permissions.checkEditTask(Ids.releaseIdFrom(taskId));
        // A target written with variables cannot yet be resolved to a release, so the view check
        // on the target is done only for concrete IDs.
        if(!VariableHelper.containsVariables(targetId)) {
            permissions.checkView(Ids.releaseIdFrom(targetId));
        }

        Task task = taskRepository.findById(taskId);
        // Same gate-only rule as deleteDependency, enforced before the dependency is created.
        checkArgument(task.isGate(), "Can only add a dependency to a GateTask, not a " + task.getTaskType().toString());

        return releaseActorService.createDependency(taskId, targetId);
    }



    @POST
    @Path("{taskId:.*/Task[^/]*}/conditions")
    @PublicApiMember
    @Timed
    public GateCondition addCondition(@PathParam("taskId") String taskId, Condition condition) {
        permissions.checkEditTask(Ids.releaseIdFrom(taskId));

        Task task = taskRepository.findById(taskId);
        checkArgument(task.isGate(), "Can only add a condition to a GateTask, not a " + task.getType());

        // Two actor calls: first an empty condition is created on the gate, then its title and
        // checked flag are copied from the form and saved through an update.
        GateCondition gateCondition = releaseActorService.createGateCondition(taskId);
        gateCondition.setTitle(condition.getTitle());
        gateCondition.setChecked(condition.isChecked());
        return releaseActorService.updateGateCondition(gateCondition.getId(), gateCondition);
    }

    @POST
    @Path("/{conditionId:.*/GateCondition[^/]*}")
    @Timed
    public GateCondition updateCondition(@PathParam("conditionId") String conditionId, Condition condition) {
        String gateId = Ids.getParentId(conditionId);
        // Anyone allowed to work on the gate may toggle the checked flag; renaming additionally
        // needs edit rights, checked below.
        permissions.checkIsAllowedToWorkOnTask(gateId);

        GateCondition previousCondition = gateConditionService.findById(conditionId);
        // Only the checked flag and, when changed, the title are copied from the form; every other
        // field keeps its stored value.
        previousCondition.setChecked(condition.isChecked());
        // Objects.equal treats two null titles as equal, so a null title on both sides does not
        // trigger the edit check.
        if (!Objects.equal(previousCondition.getTitle(), condition.getTitle())) {
            // only check for edit if the title of the condition is changed
            permissions.checkEditTask(Ids.releaseIdFrom(conditionId));
            previousCondition.setTitle(condition.getTitle());
        }
        return releaseActorService.updateGateCondition(conditionId, previousCondition);
    }

    @PublicApiMember
    @Timed
    public GateCondition updateCondition(GateCondition condition) {
        String conditionId = condition.getId();
        permissions.checkIsAllowedToWorkOnTask(Ids.getParentId(conditionId));

        // Unlike the REST variant, the caller's object is saved as given; the stored copy is read
        // only to compare titles for the extra edit check.
        GateCondition previousCondition = gateConditionService.findById(conditionId);
        if (!Objects.equal(previousCondition.getTitle(), condition.getTitle())) {
            // only check for edit if the title of the condition is changed
            permissions.checkEditTask(Ids.releaseIdFrom(conditionId));
        }
        return releaseActorService.updateGateCondition(conditionId, condition);
    }

    @DELETE
    @Path("{conditionId:.*/GateCondition[^/]*?}")
    @PublicApiMember
    @Timed
    public void deleteCondition(@PathParam("conditionId") String conditionId) {
        // The edit check uses the release in the condition ID; no gate-type check is made before
        // deleting.
        permissions.checkEditTask(Ids.releaseIdFrom(conditionId));
        releaseActorService.deleteGateCondition(conditionId);
    }

    @PUT
    @Timed
    @PublicApiMember
    @Path("{taskId:.*/Task[^/]*}/lock")
    public void lockTask(@PathParam("taskId") String taskId){
        // Locking and unlocking use the same lock permission on the owning release.
        permissions.checkLockTaskPermission(Ids.releaseIdFrom(taskId));
        releaseActorService.lockTask(taskId);
    }

    @DELETE
    @Timed
    @PublicApiMember
    @Path("{taskId:.*/Task[^/]*}/lock")
    public void unlockTask(@PathParam("taskId") String taskId){
        permissions.checkLockTaskPermission(Ids.releaseIdFrom(taskId));
        releaseActorService.unlockTask(taskId);
    }
}
