/*
 * Handles a JSON PUT that edits the text of an existing comment. The request passes two permission
 * checks, one on the release id that Ids.releaseIdFrom derives from the comment id and one on the
 * parent task, before the release actor service applies the change. The returned comment is
 * converted back into a full view.
 */
package com.torrotro.xlrelease.api.internal;

import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Preconditions;
import com.torrotro.deployit.plumbing.id.IdParam;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.domain.Comment;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.TaskRepository;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.views.CommentView;
import com.torrotro.xlrelease.views.converters.CommentViewConverter;

import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Path("/comments")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Controller
public class CommentResource {

    private ReleaseActorService releaseActorService;
    private TaskRepository taskRepository;
    private PermissionChecker permissions;
    private CommentViewConverter commentViewConverter;

    @Autowired
    public CommentResource(ReleaseActorService releaseActorService, TaskRepository taskRepository, PermissionChecker permissions, CommentViewConverter commentViewConverter) {
        this.releaseActorService = releaseActorService;
        this.taskRepository = taskRepository;
        this.permissions = permissions;
        this.commentViewConverter = commentViewConverter;
    }


    /**
     * Only the text of the incoming view is used, and any other fields it carries are ignored. The
     * response is built from the comment the actor service returns, not from the request body.
     */
    @PUT
    @Timed
    @Path("{commentId}")
    public CommentView updateComment(@PathParam("commentId") @IdParam final String commentId, CommentView commentView) {
        permissions.checkEditTask(Ids.releaseIdFrom(commentId));
        final String taskId = Ids.getParentId(commentId);
        final Task task = taskRepository.findById(taskId);
        // If the task is missing, Guava throws NullPointerException with the task id in its
        // message. This happens before the commenting check dereferences the task.
        Preconditions.checkNotNull(task, "Task %s can not be found", taskId);
        permissions.checkIsAllowedToCommentOnTask(task.getId());
        Comment comment = releaseActorService.updateComment(commentId, commentView.getText());
        return commentViewConverter.toFullView(comment);
    }

}
