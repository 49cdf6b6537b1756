/*
 * Declares each permission once as a static constant whose name has the form scope#action, with
 * folder, template, release, global and security scopes. The constants are built when the class
 * initializes, and init has an empty body, so calling it does nothing beyond causing that
 * initialization. Code compares against these shared instances instead of building its own.
 */
package com.torrotro.xlrelease.security;

import com.torrotro.deployit.security.permission.Permission;

/**
 * The permissions of releases, templates and folders. DUMMY stands in a team's otherwise empty
 * permission list.
 */
public class XLReleasePermissions {

    /**
     * The only constant whose name has no scope and no '#'.
     */
    public static final Permission DUMMY = new Permission("dummy");
    /**
     * The folder permissions cover viewing a folder and editing its security, teams and
     * configuration.
     */
    public static final Permission VIEW_FOLDER = new Permission("folder#view");
    public static final Permission EDIT_FOLDER_SECURITY = new Permission("folder#edit_security");
    public static final Permission EDIT_FOLDER_TEAMS = new Permission("folder#edit_teams");
    public static final Permission EDIT_FOLDER_CONFIGURATION = new Permission("folder#edit_configuration");
    /**
     * Template permissions mirror the release ones for editing, security, preconditions, failure
     * handlers and task locking.
     */
    public static final Permission CREATE_TEMPLATE = new Permission("template#create");
    public static final Permission VIEW_TEMPLATE = new Permission("template#view");
    public static final Permission EDIT_TEMPLATE = new Permission("template#edit");
    public static final Permission EDIT_TEMPLATE_SECURITY = new Permission("template#edit_security");
    public static final Permission EDIT_TEMPLATE_PRECONDITION = new Permission("template#edit_precondition");
    public static final Permission EDIT_TEMPLATE_FAILURE_HANDLER = new Permission("template#edit_failure_handler");
    public static final Permission LOCK_TEMPLATE_TASK = new Permission("template#lock_task");
    /**
     * Creating a release from a template falls under the template scope, apart from release#create
     * below.
     */
    public static final Permission CREATE_RELEASE_FROM_TEMPLATE = new Permission("template#create_release");
    public static final Permission CREATE_RELEASE = new Permission("release#create");
    public static final Permission VIEW_RELEASE = new Permission("release#view");
    public static final Permission EDIT_RELEASE = new Permission("release#edit");
    public static final Permission EDIT_RELEASE_SECURITY = new Permission("release#edit_security");
    public static final Permission EDIT_RELEASE_PRECONDITION = new Permission("release#edit_precondition");
    public static final Permission EDIT_RELEASE_FAILURE_HANDLER = new Permission("release#edit_failure_handler");
    /**
     * Starting and aborting are separate permissions from editing a release.
     */
    public static final Permission START_RELEASE = new Permission("release#start");
    public static final Permission ABORT_RELEASE = new Permission("release#abort");
    public static final Permission EDIT_RELEASE_TASK = new Permission("release#edit_task");
    public static final Permission REASSIGN_RELEASE_TASK = new Permission("release#reassign_task");
    public static final Permission LOCK_RELEASE_TASK = new Permission("release#lock_task");
    /**
     * Editing blackouts is grouped under the release scope.
     */
    public static final Permission EDIT_BLACKOUT = new Permission("release#edit_blackout");
    /**
     * The only permission in the global scope.
     */
    public static final Permission EDIT_GLOBAL_VARIABLES = new Permission("global#edit_variables");
    /**
     * A scope of its own, distinct from the edit_security permissions of folders, templates and
     * releases.
     */
    public static final Permission EDIT_SECURITY = new Permission("security#edit");

    /**
     * Loads the class, so that every permission of it can be found by its name.
     */
    public static void init() {
    }
}
