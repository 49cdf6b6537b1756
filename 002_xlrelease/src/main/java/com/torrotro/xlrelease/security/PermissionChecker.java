/*
 * Enforces authorization for the currently authenticated user on releases, templates, tasks,
 * folders and teams. Most checks first pick the right Permission, usually the template or the
 * release variant, often by asking the release repository whether the id is a template. They then
 * call hasPermission, which tries a global grant first and falls back to a grant on the item whose
 * security applies to the id. Archived releases are judged from the permissions stored in the
 * release itself. The check methods throw PermissionDeniedException on refusal, the has methods
 * return booleans, and the filter methods run a check for each id and keep the ids that do not
 * throw. Folder team editing adds limits on owner and admin teams on top of these checks.
 */
package com.torrotro.xlrelease.security;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.deployit.security.PermissionEnforcer;
import com.torrotro.deployit.security.Permissions;
import com.torrotro.deployit.security.Role;
import com.torrotro.deployit.security.RoleService;
import com.torrotro.deployit.security.authentication.AuthenticationFailureException;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.repository.SecuredCis;
import com.torrotro.xlrelease.repository.TaskRepository;
import com.torrotro.xlrelease.service.ArchivingService;
import com.torrotro.xlrelease.service.CalendarService;
import com.torrotro.xlrelease.service.TeamService;
import com.torrotro.xlrelease.user.User;
import com.torrotro.xlrelease.views.TeamView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class PermissionChecker {

    /**
     * Container id used for global checks; a permission that is not applicable to it is never
     * granted through the global path.
     */
    public static final String GLOBAL_SECURITY_ALIAS = "global";

    /**
     * Collaborators set once by the constructor. permissionEnforcer answers grants for the
     * logged-in user, securedCis resolves which item's security applies to an id, and
     * archivingService is consulted when a release is no longer in the live repository.
     */
    private PermissionEnforcer permissionEnforcer;
    private ReleaseRepository releaseRepository;
    private TaskRepository taskRepository;
    private RoleService roleService;
    private TeamService teamService;
    private CalendarService calendarService;
    private SecuredCis securedCis;
    private ArchivingService archivingService;

    @Autowired
    public PermissionChecker(PermissionEnforcer permissionEnforcer, ReleaseRepository releaseRepository,
                             TaskRepository taskRepository, RoleService roleService, TeamService teamService,
                             CalendarService calendarService, SecuredCis securedCis, ArchivingService archivingService) {
        this.permissionEnforcer = permissionEnforcer;
        this.releaseRepository = releaseRepository;
        this.taskRepository = taskRepository;
        this.roleService = roleService;
        this.teamService = teamService;
        this.calendarService = calendarService;
        this.securedCis = securedCis;
        this.archivingService = archivingService;
    }

    /**
     * Only a global grant satisfies this; a grant on some item does not. The exception carries no
     * item id.
     */
    public void check(Permission permission) {
        if (!hasGlobalPermission(permission)) {
            throw PermissionDeniedException.forPermission(permission, null);
        }
    }

    /**
     * Passes when the permission is granted globally or on the item whose security applies to
     * ciId.
     */
    public void check(Permission permission, String ciId) {
        if (!hasPermission(permission, ciId)) {
            throw PermissionDeniedException.forPermission(permission, ciId);
        }
    }

    /**
     * Same rule as the id variant, but the loaded Release is used directly, so an archived release
     * is judged from its own stored permissions without another lookup.
     */
    public void check(Permission permission, Release release) {
        if (!hasPermission(permission, release)) {
            throw PermissionDeniedException.forPermission(permission, release.getId());
        }
    }

    /**
     * Permissions are tried in the given order and the first grant ends the check. With no
     * permissions passed, the loop does nothing and the method always throws.
     */
    public void checkAny(String ciId, Permission... permissions) {
        for (Permission permission : permissions) {
            if (hasPermission(permission, ciId)) {
                return;
            }
        }
        throw exceptionForPermissions(ciId, permissions);
    }

    /**
     * One exception names every alternative, joined with " or ", so the message shows that any one
     * of them would have been enough.
     */
    private PermissionDeniedException exceptionForPermissions(String releaseId, Permission[] permissions) {
        PermissionDeniedException exception = new PermissionDeniedException();
        exception.add("Permission %s on %s is not granted to you", Joiner.on(" or ").join(permissions), releaseId);
        return exception;
    }

    /**
     * The template flag is looked up by id to choose between view template and view release.
     */
    public void checkView(String releaseId) {
        check(getViewPermission(releaseId), releaseId);
    }

    public void checkView(Release release) {
        check(getViewPermission(release), release);
    }

    /**
     * Release and phase ids need full edit on their release; any other plan item id is treated as
     * a task and needs only task edit on the release it belongs to.
     */
    public void checkEditPlanItem(String planItemId) {
        if (Ids.isReleaseId(planItemId) || Ids.isPhaseId(planItemId)) {
            checkEdit(Ids.releaseIdFrom(planItemId));
        } else {
            checkEditTask(Ids.releaseIdFrom(planItemId));
        }
    }

    /**
     * Important: You should always make sure that with the current user you have permissions on 'releaseId' or that item should not be editable
     */
    public void checkEdit(String releaseId) {
        // For templates, one edit permission covers all edits; for releases, full release edit is
        // required.
        Permission permissionToCheck = releaseRepository.isTemplate(releaseId) ? XLReleasePermissions.EDIT_TEMPLATE : XLReleasePermissions.EDIT_RELEASE;
        check(permissionToCheck, releaseId);
    }

    /**
     * Important: You should always make sure that with the current user you have permissions on 'releaseId' or that item should not be editable
     */
    public void checkEditTask(String releaseId) {
        // Unlike checkEdit, a release here needs only task-level edit rather than full release
        // edit.
        Permission permissionToCheck = releaseRepository.isTemplate(releaseId) ? XLReleasePermissions.EDIT_TEMPLATE
                : XLReleasePermissions.EDIT_RELEASE_TASK;
        check(permissionToCheck, releaseId);
    }

    /**
     * Full edit on the release or template allows editing any variable. Otherwise a variable may
     * be edited only if a task the user may update references it. The release passed in is reused
     * for every task, so hasPermissionToUpdateTask never reloads it.
     */
    public void checkEditVariable(final Release release, final Variable variable) {
        if (hasPermission(release.isTemplate() ? XLReleasePermissions.EDIT_TEMPLATE : XLReleasePermissions.EDIT_RELEASE, release)) {
            return;
        }
        // Stops at the first task that both allows update and references the variable; if no task
        // matches, the loop falls through to the denial.
        for (Task task : release.getAllTasks()) {
            if (hasPermissionToUpdateTask(task, release) && task.getReferencedVariables().contains(variable)) {
                return;
            }
        }
        throw PermissionDeniedException.withMessage(String.format("Permission edit variable is not granted to you on variable [%s]", variable.getId()));
    }

    /**
     * Mixed releases are rejected before any permission check; an empty list passes without any
     * check.
     */
    public void checkDeleteTasks(List<String> ids) {
        String releaseId = checkTasksFromSingleRelease(ids);
        if (releaseId != null) {
            checkEdit(releaseId);
        }
    }

    /**
     * Templates need template edit, while releases need the dedicated reassign permission instead
     * of edit.
     */
    public void checkReassignTaskPermission(Release release) {
        Permission permissionToCheck = release.isTemplate() ? XLReleasePermissions.EDIT_TEMPLATE : XLReleasePermissions.REASSIGN_RELEASE_TASK;
        check(permissionToCheck, release);
    }

    /**
     * Returns the release id shared by all task ids, or null for an empty list. If the first id
     * maps to release A and a later id maps to release B, IllegalArgumentException is thrown at
     * that later id.
     */
    private String checkTasksFromSingleRelease(List<String> ids) {
        if (!ids.isEmpty()) {
            Iterator<String> iterator = ids.iterator();
            String releaseId = Ids.releaseIdFrom(iterator.next());

            while (iterator.hasNext()) {
                if (!Ids.releaseIdFrom(iterator.next()).equals(releaseId)) {
                    throw new IllegalArgumentException("You can not work with a set of tasks from different releases or templates");
                }
            }
            return releaseId;
        } else {
            return null;
        }
    }

    /**
     * The release-level reassign check runs first and throws on refusal, so in that case no
     * per-task check is reached. Otherwise each task id is checked against the new user in list
     * order.
     */
    public void checkReassignTasks(List<String> ids, final String newUser) {
        final String releaseId = checkTasksFromSingleRelease(ids);
        if (releaseId != null) {
            Release release = releaseRepository.findById(releaseId);
            checkReassignTaskPermission(release);
            ids.forEach(id -> checkReassignTaskToUser(id, newUser));
        }
    }

    /**
     * Checks whether user has permissions to assign a task to a different user. If the
     * new user is not member of the task team, a permanent permission is required
     * otherwise the assign is allowed.
     */
    public void checkReassignTaskToUser(String taskId, String newUser) {
        // Loads the task and delegates; a failed lookup propagates from the repository unchanged.
        Task task = taskRepository.findById(taskId);
        checkReassignTaskToUser(task, newUser);
    }

    /**
     * Checks whether user has permissions to assign a task to a different user. If the
     * new user is not member of the task team, a permanent permission is required
     * otherwise the assign is allowed.
     */
    public void checkReassignTaskToUser(Task task, String newUser) {
        // A release-level denial is swallowed only when both the current user and the new user
        // belong to the task's team; otherwise the original exception is rethrown.
        try {
           checkReassignTaskPermission(task.getRelease());
        } catch (PermissionDeniedException e) {
            //check if user and newUser belongs to same task Team
            if (!areUsersInTheSameTaskTeam(task, newUser)) {
                throw e;
            }
        }
    }

    /**
     * Returns false when the task has no team or the named team does not exist in the task's
     * release. When newUser is null, only the current user must be in the team.
     */
    public boolean areUsersInTheSameTaskTeam(Task task, String newUser) {
        Authentication currentAuthentication = Permissions.getAuthentication();
        if (task.hasTeam()) {
            Optional<Team> teamOptional = teamService.findTeamByName(task.getRelease().getId(), task.getTeam());
            if (teamOptional.isPresent()) {
                Team team = teamOptional.get();
                return isUserInTeam(currentAuthentication, team) &&
                        (newUser == null || isUserInTeam(currentAuthentication, newUser, team));
            }
        }
        return false;
    }


    /**
     * Templates need template edit; releases need the blackout edit permission.
     */
    public void checkEditBlackoutPermission(Release release) {
        check(release.isTemplate() ? XLReleasePermissions.EDIT_TEMPLATE : XLReleasePermissions.EDIT_BLACKOUT, release);
    }

    public void checkEditFailureHandlerPermission(Release release) {
        check(release.isTemplate() ? XLReleasePermissions.EDIT_TEMPLATE_FAILURE_HANDLER : XLReleasePermissions.EDIT_RELEASE_FAILURE_HANDLER, release);
    }

    public void checkEditPreconditionPermission(Release release) {
        check(release.isTemplate() ? XLReleasePermissions.EDIT_TEMPLATE_PRECONDITION : XLReleasePermissions.EDIT_RELEASE_PRECONDITION, release);
    }

    /**
     * Checks the authenticated user by name.
     */
    private boolean isUserInTeam(Authentication authentication, Team team) {
        return isUserInTeam(authentication, authentication.getName(), team);
    }

    /**
     * A user counts as in the team if the team lists the user by name, if the team has one of the
     * user's roles, or if a principal of the given authentication belongs to one of the team's
     * roles.
     */
    private boolean isUserInTeam(Authentication authentication, String user, Team team) {
        return team.hasMember(user) || team.hasAnyRole(roleService.getRolesFor(user)) || isExternalUserPrincipalIsFromTheGroupAssigned(authentication, team);
    }

    /**
     * Each team role name is expanded to that role's principals and matched against the principals
     * derived from the authentication. This covers users who reach a team role only through a
     * principal, not a direct role assignment.
     */
    private boolean isExternalUserPrincipalIsFromTheGroupAssigned(Authentication authentication, Team team) {
        Collection<String> principalsOfUser = Permissions.authenticationToPrincipals(authentication);
        return team.getRoles().stream().map(role -> roleService.getRoleForRoleName(role).getPrincipals()).flatMap(Collection::stream).anyMatch(principalsOfUser::contains);
    }

    /**
     * Either task edit or reassign is enough. For templates both resolve to template edit, so
     * checkAny tests the same permission twice.
     */
    public void checkEditOrReassignTask(String releaseId) {
        boolean isTemplate = releaseRepository.isTemplate(releaseId);

        Permission edit = isTemplate ? XLReleasePermissions.EDIT_TEMPLATE
                : XLReleasePermissions.EDIT_RELEASE_TASK;
        Permission reassign = isTemplate ? XLReleasePermissions.EDIT_TEMPLATE
                : XLReleasePermissions.REASSIGN_RELEASE_TASK;

        checkAny(releaseId, edit, reassign);
    }

    /**
     * Retry rights come from ownership, not from granted permissions: a non-admin must own the
     * release or the task. The whole release is loaded to resolve the task from its id.
     */
    public void checkRetryTask(String taskId) {
        //Admin has all permissions
        if (isCurrentUserAdmin()) {
            return;
        }

        final String username = Permissions.getAuthenticatedUserName();
        final Release release = releaseRepository.findById(Ids.releaseIdFrom(taskId));
        final Task task = release.getTask(taskId);
        if (!release.hasOwner(username) && !task.hasOwner(username)) {
            throw PermissionDeniedException.withMessage(String.format("You cannot retry this task [%s]. You need to be either release owner or task owner", taskId));
        }
    }

    /**
     * Filters tasks which you can retry
     * All the tasks must be from the same release
     */
    public List<String> filterRetryTasks(List<String> taskIds) {
        // Keeps the ids for which checkRetryTask does not throw. Ids from different releases raise
        // IllegalArgumentException before any check, and an empty list gives an empty result.
        return filterTasksSilently(taskIds, this::checkRetryTask);
    }

    /**
     * Same ownership rule as retry, with an abort-specific message.
     */
    private void checkAbortTask(String taskId) {
        //Admin has all permissions
        if (isCurrentUserAdmin()) {
            return;
        }

        final String username = Permissions.getAuthenticatedUserName();
        final Release release = releaseRepository.findById(Ids.releaseIdFrom(taskId));
        final Task task = release.getTask(taskId);
        if (!release.hasOwner(username) && !task.hasOwner(username)) {
            throw PermissionDeniedException.withMessage(String.format("You cannot abort this task [%s]. You need to be either release owner or task owner", taskId));
        }
    }

    /**
     * Filters tasks which you can abort
     * All the tasks must be from the same release
     */
    public List<String> filterAbortTasks(List<String> taskIds) {
        return filterTasksSilently(taskIds, this::checkAbortTask);
    }

    /**
     * Both view release and task edit are required; the first one that fails throws.
     */
    public void checkReopenTaskInRelease(String releaseId) {
        check(XLReleasePermissions.VIEW_RELEASE, releaseId);
        check(XLReleasePermissions.EDIT_RELEASE_TASK, releaseId);
    }

    /**
     * All task ids must come from one release; the two reopen checks then run once for that
     * release.
     */
    public void checkReopenTasksInRelease(List<String> taskIds) {
        final String releaseId = checkTasksFromSingleRelease(taskIds);
        checkReopenTaskInRelease(releaseId);
    }

    /**
     * Commenting follows the task update rules. A task missing from the live repository but
     * present in the archive gets a specific denial instead of NotFoundException; a task found
     * nowhere rethrows the original exception.
     */
    public void checkIsAllowedToCommentOnTask(String taskId) {
        try {
            checkHasPermissionsToUpdateTask(taskRepository.findById(taskId));
        } catch (NotFoundException e) {
            if (archivingService.exists(taskId)) {
                throw PermissionDeniedException.withMessage(String.format("You cannot comment on archived task [%s]", taskId));
            }

            throw e;
        }
    }

    /**
     * Same rules as commenting, with a message about attachments on archived tasks.
     */
    public void checkIsAllowedToUploadAttachmentsOnTask(String taskId) {
        try {
            checkHasPermissionsToUpdateTask(taskRepository.findById(taskId));
        } catch (NotFoundException e) {
            if (archivingService.exists(taskId)) {
                throw PermissionDeniedException.withMessage(String.format("You cannot upload attachments on archived task [%s]", taskId));
            }

            throw e;
        }
    }

    /**
     * Filters tasks on which you can comment
     * All the tasks must be from the same release
     */
    public List<String> filterAllowedToCommentOnTasks(List<String> taskIds) {
        // Because filterSilently swallows every exception, ids that are denied, unknown or
        // archived are all simply dropped.
        return filterTasksSilently(taskIds, this::checkIsAllowedToCommentOnTask);
    }

    /**
     * The task must be updatable first. A task postponed by a blackout needs only blackout edit on
     * its release, and normal update rights are not checked. Otherwise, a task that delays during
     * blackouts needs blackout edit while the current time is inside a blackout, and update rights
     * are then required too.
     */
    public void checkIsAllowedToStartTask(String taskId) {
        Task task = taskRepository.findById(taskId);

        checkTaskIsUpdatable(task);

        if (task.isPostponedDueToBlackout()) {
            canOverrideBlackout(task);
        } else {
            if (task.isDelayDuringBlackout() && calendarService.isInBlackout(new Date())) {
                canOverrideBlackout(task);
            }
            checkHasPermissionsToUpdateTask(task);
        }
    }

    /**
     * Throws when the user lacks blackout edit on the task's release and returns normally
     * otherwise. It uses the item-level path only, so a global grant of this permission does not
     * count here.
     */
    private void canOverrideBlackout(Task task) {
        if (!hasCiPermission(XLReleasePermissions.EDIT_BLACKOUT, task.getRelease())) {
            throw PermissionDeniedException.forNodeAndPrivilege(task.getId(), "'Edit task blackout'");
        }
    }

    /**
     * The updatable check runs first, so a defunct task yields IllegalArgumentException even for a
     * user without update rights.
     */
    public void checkIsAllowedToWorkOnTask(String taskId) {
        Task task = taskRepository.findById(taskId);

        checkTaskIsUpdatable(task);
        checkHasPermissionsToUpdateTask(task);
    }

    /**
     * Filters tasks on which you can update
     * All the tasks must be from the same release
     */
    public List<String> filterAllowedToWorkOnTasks(List<String> taskIds) {
        return filterTasksSilently(taskIds, this::checkIsAllowedToWorkOnTask);
    }

    /**
     * Keeps the ids on which starting a release is granted, globally or on the item; these ids
     * need not share a release.
     */
    public List<String> filterStartableReleases(List<String> releaseIds) {
        return filterSilently(releaseIds, (id) -> {
            check(XLReleasePermissions.START_RELEASE, id);
        });
    }

    /**
     * Same as filterStartableReleases, for the abort permission.
     */
    public List<String> filterAbortableReleases(List<String> releaseIds) {
        return filterSilently(releaseIds, (id) -> {
            check(XLReleasePermissions.ABORT_RELEASE, id);
        });
    }

    /**
     * Tasks that are not updatable are rejected with IllegalArgumentException, not a permission
     * denial.
     */
    private void checkTaskIsUpdatable(Task task) {
        if (!task.isUpdatable()) {
            throw new IllegalArgumentException("You can not work with a defunct or done in advance task");
        }
    }

    /**
     * Keeps the input order; each release is tested with the same permission through
     * hasPermission.
     */
    public List<Release> filter(List<Release> items, final Permission permission) {
        Predicate<Release> isGranted = candidate -> hasPermission(permission, candidate);
        return items.stream().filter(isGranted).collect(Collectors.toList());
    }

    public List<ConfigurationItem> filterViewables(List<ConfigurationItem> configurationItems) {
        // Items that are not Releases are always dropped. Each release is tested with its own view
        // permission, template or release, taken from the object itself without a repository
        // lookup.
        Predicate<ConfigurationItem> isGranted = configurationItem -> (configurationItem instanceof Release) && hasPermission(getViewPermission((Release) configurationItem), (Release) configurationItem);
        return configurationItems.stream().filter(isGranted).collect(Collectors.toList());
    }

    /**
     * Requires authentication, and admins pass. Others need template view on the template itself,
     * plus create release either globally or create-from-template on the template. A global
     * view-template grant alone does not count, because view is checked only on the item.
     */
    public void checkIsAllowedToCreateReleaseFromTemplate(String templateId) {
        checkAuthenticated();
        if (isCurrentUserAdmin()) {
            return;
        }

        final boolean isAllowed = hasCiPermission(XLReleasePermissions.VIEW_TEMPLATE, templateId) &&
                (hasGlobalPermission(XLReleasePermissions.CREATE_RELEASE) || hasCiPermission(XLReleasePermissions.CREATE_RELEASE_FROM_TEMPLATE, templateId));
        if (!isAllowed) {
            throw PermissionDeniedException.forNodeAndPrivilege(templateId, "'View template' and 'Create release' (global or on the template)");
        }
    }

    public void checkIsAllowedToCreateReleaseInFolder(String folderId) {
        checkAuthenticated();
        if (isCurrentUserAdmin()) {
            return;
        }

        // A non-empty, non-root folder id needs create-from-template on that folder. Null, empty,
        // root or non-folder ids fall back to the global create-release permission.
        if (!Strings.isNullOrEmpty(folderId) && Ids.isFolderId(folderId) && !Ids.isRoot(folderId)) {
            check(XLReleasePermissions.CREATE_RELEASE_FROM_TEMPLATE, folderId);
        } else {
            check(XLReleasePermissions.CREATE_RELEASE);
        }
    }

    /**
     * Only an item-level view-template grant is accepted here, not a global one.
     */
    public void checkIsAllowedToViewTemplate(String templateId) {
        checkAuthenticated();
        if (isCurrentUserAdmin()) {
            return;
        }
        if (!(hasCiPermission(XLReleasePermissions.VIEW_TEMPLATE, templateId))) {
            throw PermissionDeniedException.forNodeAndPrivilege(templateId, "'View template'");
        }
    }

    /**
     * Important: You should always make sure that with the current user you have permissions on 'releaseId' or that item should not be editable
     */
    public void checkEditSecurity(String releaseId) {
        // A global security-edit grant passes for any release or template without a repository
        // lookup.
        if (hasGlobalPermission(XLReleasePermissions.EDIT_SECURITY)) {
            return;
        }
        Permission permissionToCheck = releaseRepository.isTemplate(releaseId) ? XLReleasePermissions.EDIT_TEMPLATE_SECURITY : XLReleasePermissions.EDIT_RELEASE_SECURITY;
        check(permissionToCheck, releaseId);
    }

    /**
     * Returns false for a permission that does not apply to the release id. Archived releases are
     * judged from their stored permissions. Live ones are checked against the security uid of the
     * item whose security applies, as resolved by securedCis.
     */
    private boolean hasCiPermission(Permission permission, Release release) {
        if (!isPermissionApplicableTo(permission, release.getId())) {
            return false;
        }

        if (release.isArchived()) {
            return hasArchivedReleasePermission(permission, () -> release);
        }

        return permissionEnforcer.hasLoggedInUserPermission(permission, securedCis.getEffectiveSecuredCi(release.getId()).getSecurityUid());
    }

    /**
     * For a release id that is absent from the live repository but present in the archive, the
     * archived release is loaded lazily and judged from its stored permissions. The
     * live-repository test comes first, so live releases never cause an archive lookup.
     */
    private boolean hasCiPermission(Permission permission, String containerId) {
        if (!isPermissionApplicableTo(permission, containerId)) {
            return false;
        }

        if (Ids.isReleaseId(containerId) && !releaseRepository.exists(containerId) && archivingService.exists(containerId)) {
            return hasArchivedReleasePermission(permission, () -> archivingService.getRelease(containerId));
        }

        return permissionEnforcer.hasLoggedInUserPermission(permission, securedCis.getEffectiveSecuredCi(containerId).getSecurityUid());
    }

    /**
     * Admins are granted everything. The Supplier is called only after that shortcut, so an admin
     * never triggers loading the archived release.
     */
    private boolean hasArchivedReleasePermission(Permission permission, Supplier<Release> release) {
        if (hasGlobalPermission(PlatformPermissions.ADMIN)) {
            return true;
        }

        final Authentication auth = Permissions.getAuthentication();
        final List<Role> userRoles = roleService.getRolesFor(auth);
        final Collection<String> userPrincipals = Permissions.authenticationToPrincipals(auth);

        // get permissions of release based on user's roles and principals. Use #getPermissions to find 'current' user's permissions
        // instead of the ones from snapshot.
        return release.get().getPermissions(userPrincipals, userRoles).contains(permission.getPermissionName());
    }


    /**
     * Throws AuthenticationFailureException when there is no authentication, so every
     * hasPermission call needs an authenticated context. The permission must also be applicable to
     * the global alias.
     */
    public boolean hasGlobalPermission(Permission permission) {
        checkAuthenticated();
        return isPermissionApplicableTo(permission, GLOBAL_SECURITY_ALIAS) && permissionEnforcer.hasLoggedInUserPermission(permission);
    }

    /**
     * The item check runs only when no global grant exists.
     */
    public boolean hasPermission(Permission permission, String ciId) {
        return hasGlobalPermission(permission) || hasCiPermission(permission, ciId);
    }

    public boolean hasPermission(Permission permission, Release release) {
        return hasGlobalPermission(permission) || hasCiPermission(permission, release);
    }

    /**
     * A null release makes hasPermissionToUpdateTask load it only if the cheaper checks fail.
     */
    public void checkHasPermissionsToUpdateTask(final Task task) {
        if (!hasPermissionToUpdateTask(task, null)) {
            throw PermissionDeniedException.forNodeAndPrivilege(task.getId(), "'Task owner', 'Member of task team' or 'edit task'");
        }
    }

    /**
     * The checks run in order: admin, task owner, task edit on the release, then membership of the
     * task's team. A global task-edit grant is not consulted, because hasCiPermission is called
     * directly.
     */
    private boolean hasPermissionToUpdateTask(final Task task, Release release) {
        //Admin has all permissions
        final boolean isAdmin = isCurrentUserAdmin();
        if (isAdmin || owns(task)) {
            return true;
        }
        if (release == null) {
            //only fetch this if you really need it
            release = releaseRepository.findById(Ids.releaseIdFrom(task.getId()));
        }
        //If you have "x permission", you can also do what the task owner can do
        if (hasCiPermission(XLReleasePermissions.EDIT_RELEASE_TASK, release)) {
            return true;
        }
        //If you are a Member of the task team, you are allowed to change the task
        if (task.hasTeam()) {
            // Membership also counts through the "Release Admin" team of the same release; see
            // isMemberOrRoleOf.
            return isMemberOrRoleOf(Ids.releaseIdFrom(task.getId()), task.getTeam());
        }
        return false;
    }

    /**
     * Passes null roles, so they are fetched only if the team check is reached.
     */
    public void checkViewTask(final Task task) {
        final String username = Permissions.getAuthenticatedUserName();
        if (!hasViewTaskPermissions(task, username, null)) {
            throw new PermissionDeniedException(String.format("You are not allowed to view task [%s]", task.getId()));
        }
    }

    /**
     * The root folder is always viewable; any other container needs view folder, globally or on
     * the item.
     */
    public void checkViewFolder(final String containerId) {
        if (!containerId.equals(Ids.ROOT_FOLDER_ID)) {
            check(XLReleasePermissions.VIEW_FOLDER, containerId);
        }
    }

    /**
     * Grants view if any one holds: view permission on the task's release, ownership by the given
     * username, or membership of the task team for the authenticated user. When userRoles is null,
     * roles are fetched only if needed.
     */
    public boolean hasViewTaskPermissions(final Task task, final String username, @Nullable final List<Role> userRoles) {
        String releaseId = Ids.releaseIdFrom(task.getId());
        return hasPermission(getViewPermission(releaseId), releaseId) || task.hasOwner(username) || isMemberOrRoleOf(releaseId, task.getTeam(), userRoles);
    }

    private boolean isMemberOrRoleOf(String releaseId, String teamName) {
        return isMemberOrRoleOf(releaseId, teamName, null);
    }

    /**
     * A null or empty team name gives false. Both the named team and the "Release Admin" team of
     * the release are looked up, so membership of Release Admin counts for every task team. Direct
     * membership is tested first, which avoids a role lookup when it succeeds; roles passed in are
     * reused instead of being fetched.
     */
    private boolean isMemberOrRoleOf(String releaseId, String teamName, List<Role> prefetchedUserRoles) {
        if (StringUtils.isEmpty(teamName)) {
            return false;
        }
        List<Team> teamsToCheck = teamService.findTeamsByNames(releaseId, Arrays.asList(teamName, "Release Admin")).collect(Collectors.toList());
        String currentUser = Permissions.getAuthenticatedUserName();

        // check members
        boolean isMember = teamsToCheck.stream().anyMatch(team -> team.hasMember(currentUser));
        if (isMember) {
            return true;
        }

        // check roles
        List<Role> roles = prefetchedUserRoles == null ? roleService.getRolesFor(Permissions.getAuthentication()) : prefetchedUserRoles;
        return teamsToCheck.stream().anyMatch(team -> team.hasAnyRole(roles));
    }

    private Permission getViewPermission(Release release) {
        return release.isTemplate() ? XLReleasePermissions.VIEW_TEMPLATE : XLReleasePermissions.VIEW_RELEASE;
    }

    private boolean owns(final Task task) {
        return task.hasOwner(Permissions.getAuthenticatedUserName());
    }

    private Permission getViewPermission(String releaseId) {
        return releaseRepository.isTemplate(releaseId) ? XLReleasePermissions.VIEW_TEMPLATE : XLReleasePermissions.VIEW_RELEASE;
    }

    /**
     * Signals a missing authentication context, such as automated tasks running with no user
     * configured.
     */
    private void checkAuthenticated() {
        if (!isAuthenticated()) {
            throw new AuthenticationFailureException("Authentication is missing. Did you specify 'Run automated tasks as user' property of the release?");
        }
    }

    public boolean isAuthenticated() {
        return Permissions.getAuthentication() != null;
    }

    public boolean isCurrentUserAdmin() {
        return permissionEnforcer.isCurrentUserAdmin();
    }

    /**
     * A null permission is never applicable, so callers get false instead of a
     * NullPointerException.
     */
    private boolean isPermissionApplicableTo(Permission permission, String containerId) {
        return permission != null && permission.isApplicableTo(containerId);
    }

    /**
     * An empty list gives a new empty list, and mixed releases throw before any per-id check.
     */
    private List<String> filterTasksSilently(List<String> taskIds, Consumer<String> checker) {
        String releaseId = checkTasksFromSingleRelease(taskIds);
        if (releaseId != null) {
            return filterSilently(taskIds, checker);
        }
        return new ArrayList<>();
    }

    /**
     * Any exception from the checker drops that id, whether it is a denial, a missing item or an
     * invalid argument. Input order is preserved.
     */
    private List<String> filterSilently(List<String> ids, Consumer<String> checker) {
        return ids
                .stream()
                .filter(id -> {
                    try {
                        checker.accept(id);
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                })
                .collect(Collectors.toList());
    }

    /**
     * All three checks must pass, each throwing on failure. For a template, checkEdit and
     * checkEditTask both test template edit.
     */
    public void checkCopyTask(String releaseId) {
        checkView(releaseId);
        checkEdit(releaseId);
        checkEditTask(releaseId);
    }

    /**
     * Needs view and full edit on the release or template.
     */
    public void copyPhase(String releaseId) {
        checkView(releaseId);
        checkEdit(releaseId);
    }

    /**
     * Templates and releases each have their own lock permission.
     */
    public void checkLockTaskPermission(String releaseId) {
        Permission permissionToCheck = releaseRepository.isTemplate(releaseId) ? XLReleasePermissions.LOCK_TEMPLATE_TASK : XLReleasePermissions.LOCK_RELEASE_TASK;
        check(permissionToCheck, releaseId);
    }

    /**
     * Release teams need edit on the release. Folder teams need either folder security edit or
     * folder team edit, and any other id is rejected as an incorrect argument.
     */
    public void checkViewTeams(String teamContainerId) {
        if (Ids.isReleaseId(teamContainerId)) {
            checkEdit(teamContainerId);
        } else if (Ids.isFolderId(teamContainerId)) {
            checkAny(teamContainerId, XLReleasePermissions.EDIT_FOLDER_SECURITY, XLReleasePermissions.EDIT_FOLDER_TEAMS);
        } else {
            throw new Checks.IncorrectArgumentException("[%s] is not a release or a folder", teamContainerId);
        }
    }

    /**
     * For releases, edit on the release is enough. For folders, checkFolderAdmin decides:
     * superusers and holders of folder security edit pass outright. Holders of only team edit must
     * pass per-team checks on the teams that actually changed.
     */
    public void checkEditTeams(String teamContainerId, List<TeamView> teams) {
        checkFolderTeams(teamContainerId, () -> checkFolderAdmin(teamContainerId, () -> {
            // Teams equal to an existing effective team are removed first, so submitting unchanged
            // protected teams does not trigger a denial; this relies on Team equality.
            final List<Team> toUpdate = withoutUnchangedTeams(teamContainerId, teams.stream().map(TeamView::toTeam).collect(Collectors.toList()));
            toUpdate.forEach(team -> canUpdateTeam(teamContainerId, team));
        }));
    }

    public void checkDeleteTeams(String teamContainerId, List<String> teamIds) {
        // Uses the same gate as editing. Team-only admins are denied for owner or admin teams, and
        // ids that match no effective team are ignored.
        checkFolderTeams(teamContainerId, () -> checkFolderAdmin(teamContainerId, () -> teamIds.forEach(teamId -> canDeleteTeam(teamContainerId, teamId))));
    }

    /**
     * Uses the effective teams of the folder and counts membership by user name or role only, not
     * by principal.
     */
    public List<Team> getUserFolderTeams(String folderId) {
        final String username = User.AUTHENTICATED_USER.getName();
        final List<Team> folderTeams = teamService.getEffectiveTeams(folderId);
        final List<Role> userRoles = roleService.getRolesFor(username);
        return folderTeams.stream().filter(team -> team.hasMember(username) || team.hasAnyRole(userRoles)).collect(Collectors.toList());
    }

    public void checkDeleteOwnTeams(String teamContainerId) {
        // For team-only admins, fails if any of their own teams in the folder is an owner or admin
        // team.
        checkFolderTeams(teamContainerId, () -> checkFolderAdmin(teamContainerId, () -> getUserFolderTeams(teamContainerId).forEach(this::canDeleteTeam)));
    }

    /**
     * The folder-specific Runnable runs only for folder ids; release ids get the plain edit check
     * instead.
     */
    private void checkFolderTeams(String teamContainerId, Runnable checkFolder) {
        if (Ids.isReleaseId(teamContainerId)) {
            checkEdit(teamContainerId);
        } else if (Ids.isFolderId(teamContainerId)) {
            checkFolder.run();
        } else {
            throw new Checks.IncorrectArgumentException("[%s] is not a release or a folder", teamContainerId);
        }
    }

    /**
     * A superuser or a holder of folder security edit passes without running the nested checks. A
     * user with only folder team edit runs them. A user with none of these is refused with the
     * shared manage-team denial.
     */
    private void checkFolderAdmin(String containerId, Runnable checkFolderAdmin) {
        final boolean superUser = isCurrentUserAdmin();
        final boolean owner = hasPermission(XLReleasePermissions.EDIT_FOLDER_SECURITY, containerId);
        final boolean admin = hasPermission(XLReleasePermissions.EDIT_FOLDER_TEAMS, containerId);

        if (admin && !owner && !superUser) checkFolderAdmin.run();
        else if (superUser || owner) ;
        else throw userCannotManageTeamException;
    }

    /**
     * A team id that matches no effective team of the container is accepted without error.
     */
    private void canDeleteTeam(String containerId, String teamId) {
        List<Team> folderTeams = teamService.getEffectiveTeams(containerId);
        Optional<Team> maybeTeamToDelete = folderTeams.stream().filter(team -> team.getId().equals(teamId)).findAny();
        maybeTeamToDelete.ifPresent(this::canDeleteTeam);
    }

    private void canDeleteTeam(Team team) {
        // Owner and admin teams are protected from deletion by team-only admins.
        if (team.isFolderOwnerTeam() || team.isFolderAdminTeam()) throw folderAdminCannotDeleteTeamException;
    }

    /**
     * Mutates and returns the list it was given.
     */
    private List<Team> withoutUnchangedTeams(String containerId, List<Team> teams) {
        List<Team> folderTeams = teamService.getEffectiveTeams(containerId);
        teams.removeIf(folderTeams::contains);
        return teams;
    }

    /**
     * The old team is matched by name, so a team whose name changed finds no match. A submitted
     * team may not carry the owner or admin flag. An existing team carrying either flag may not be
     * changed, and since unchanged teams were removed earlier, any team still present counts as a
     * change.
     */
    private void canUpdateTeam(String containerId, Team team) {
        Optional<Team> oldTeam = teamService.getEffectiveTeams(containerId).stream().filter(t -> t.getTeamName().equals(team.getTeamName())).findFirst();
        if (team.isFolderOwnerTeam() || team.isFolderAdminTeam()) throw folderAdminCannotAssignPermissionException;
        else oldTeam.ifPresent(old -> {
            if (!(old.isFolderOwnerTeam() || old.isFolderAdminTeam())) return;
            else throw folderAdminCannotEditTeamException;
        });
    }

    /**
     * Shared static denials thrown by the folder team checks.
     */
    private static final PermissionDeniedException folderAdminCannotAssignPermissionException = new PermissionDeniedException("You cannot assign this permission to a new or existing team.");
    private static final PermissionDeniedException folderAdminCannotEditTeamException = new PermissionDeniedException("You cannot edit a team with this assigned permission.");
    private static final PermissionDeniedException folderAdminCannotDeleteTeamException = new PermissionDeniedException("You cannot delete a team with this assigned permission.");
    private static final PermissionDeniedException userCannotManageTeamException = new PermissionDeniedException("You don't have the permissions required to manage this team.");
}
