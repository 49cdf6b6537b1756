/*
 * Serves REST endpoints for global variables and shared configuration items. Variable calls go to
 * VariableService and configuration calls go to SharedConfigurationService. Writes are checked
 * through PermissionChecker, while the read and search methods here make no check of their own.
 * Global variable writes need the edit-global-variables permission. Configuration writes need
 * admin when the item has no folder, and folder-configuration edit rights otherwise; update and
 * delete load the stored item first to find that folder. Overloads with no HTTP annotation serve
 * the Java interface and delegate to the HTTP methods, filling in default arguments.
 */
package com.torrotro.xlrelease.api.v1;

import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Strings;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.repository.ItemConflictException;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.xlplatform.documentation.PublicApi;
import com.torrotro.xlplatform.documentation.PublicApiMember;
import com.torrotro.xlplatform.documentation.ShowOnlyPublicApiMembers;
import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.rest.AllCILevels;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.service.SharedConfigurationService;
import com.torrotro.xlrelease.service.VariableService;

import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

import static com.torrotro.deployit.checks.Checks.checkArgument;
import static com.torrotro.xlrelease.repository.CiHelper.forFields;
import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_GLOBAL_VARIABLES;
import static com.torrotro.xlrelease.variable.VariableHelper.checkVariableIdsAreTheSame;
import static com.torrotro.xlrelease.variable.VariableHelper.getStringVariableValues;
import static com.torrotro.xlrelease.variable.VariableHelper.isGlobalVariableId;

@Path("/api/v1/config")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Controller
@PublicApi
@ShowOnlyPublicApiMembers
@AllCILevels
public class ConfigurationApiImpl implements ConfigurationApi {

    private SharedConfigurationService sharedConfigurationService;
    private PermissionChecker permissions;
    private VariableService variableService;

    @Autowired
    public ConfigurationApiImpl(PermissionChecker permissions, VariableService variableService, SharedConfigurationService sharedConfigurationService) {
        this.permissions = permissions;
        this.variableService = variableService;
        this.sharedConfigurationService = sharedConfigurationService;
    }

    /**
     * Leaves every collaborator null, so the endpoints work only on instances built through the
     * autowired constructor.
     */
    public ConfigurationApiImpl() {
    }

    @GET
    @Path("/Configuration/variables/global")
    @PublicApiMember
    @Timed
    public List<Variable> getGlobalVariables() {
        return variableService.findGlobalVariablesOrEmpty().getVariables();
    }

    @GET
    @Path("/Configuration/variableValues/global")
    @PublicApiMember
    @Timed
    public Map<String, String> getGlobalVariableValues() {
        // Runs the same lookup as the method above, then the variable helper reduces the list to a
        // map of strings.
        return getStringVariableValues(variableService.findGlobalVariablesOrEmpty().getVariables());
    }

    /**
     * The pattern accepts any path whose last segment begins with "Variable", such as
     * "a/b/Variable12", so an id containing slashes binds whole to variableId.
     */
    @GET
    @Path("/{variableId:.*/Variable[^/]*}")
    @PublicApiMember
    @Timed
    public Variable getGlobalVariable(@PathParam("variableId") String variableId) {
        // No permission check is made here before the lookup.
        return variableService.findById(variableId);
    }

    @POST
    @Path("/Configuration/variables/global")
    @PublicApiMember
    @Timed
    public Variable addGlobalVariable(com.torrotro.xlrelease.api.v1.forms.Variable variable) {
        // The permission is checked before the key. A null or empty key then fails through
        // checkArgument before any lookup runs.
        permissions.check(EDIT_GLOBAL_VARIABLES);
        checkArgument(!Strings.isNullOrEmpty(variable.getKey()), "Variable must have a 'key' field");
        // A key already present among the current global variables is rejected as a conflict, so
        // keys stay unique.
        if (variableService.findGlobalVariablesOrEmpty().getVariablesByKeys().containsKey(variable.getKey())) {
            throw new ItemConflictException("A global variable already exists by key [%s]", variable.getKey());
        }
        // The submitted form object is converted to a release variable before it is stored.
        return variableService.addGlobalVariable(variable.toReleaseVariable());
    }

    @PUT
    @Path("/{variableId:.*/Variable[^/]*}")
    @Timed
    public Variable updateGlobalVariable(@PathParam("variableId") String variableId, Variable variable) {
        // The path id and the body id must match, and the body id must be a global variable id.
        // Both checks run before the permission check, so a malformed request is rejected whatever
        // the caller's rights.
        checkVariableIdsAreTheSame(variableId, variable.getId());
        if (!isGlobalVariableId(variable.getId())) {
            throw new ItemConflictException("Variable id [%s] doesn't belong to the global variable", variable.getId());
        }
        permissions.check(EDIT_GLOBAL_VARIABLES);
        return variableService.updateGlobalVariable(variable);
    }

    @PublicApiMember
    @Timed
    public Variable updateGlobalVariable(Variable variable) {
        // Passes the body's own id as the path id, so both id arguments hold the same value.
        return updateGlobalVariable(variable.getId(), variable);
    }

    @DELETE
    @Path("/{variableId:.*/Variable[^/]*}")
    @PublicApiMember
    @Timed
    public void deleteGlobalVariable(@PathParam("variableId") String variableId) {
        permissions.check(EDIT_GLOBAL_VARIABLES);
        variableService.findById(variableId);
        variableService.deleteGlobalVariable(variableId);
    }

    @Override
    public List<? extends ConfigurationItem> searchByTypeAndTitle(String configurationType, String title) {
        // Searches with no folder and with folderOnly false.
        return searchByTypeAndTitle(configurationType, title, null, false);
    }

    @Override
    public List<? extends ConfigurationItem> searchByTypeAndTitle(String configurationType, String title, String folderId) {
        // Keeps the given folder and sets folderOnly to false.
        return searchByTypeAndTitle(configurationType, title, folderId, false);
    }

    @GET
    @Path("byTypeAndTitle")
    @PublicApiMember
    @Timed
    public List<Configuration> searchByTypeAndTitle(@QueryParam("configurationType") String configurationType, @QueryParam("title") String title, @QueryParam("folderId") String folderId, @QueryParam("folderOnly") boolean folderOnly) {
        // Type.valueOf turns the type name into a type, while title and folderId are passed on
        // unchanged, null included.
        List<Configuration> items = sharedConfigurationService.searchByTypeAndTitle(Type.valueOf(configurationType), title, folderId, folderOnly);
        // password values are blanked out before returning the results
        items.forEach(item -> forFields(item, pd -> pd.isPassword(), (ci, pd) -> pd.set(ci, null)));
        // Returns the same list the service produced, with its items changed in place by the
        // blanking above.
        return items;
    }

    @GET
    @Path("/{configurationId:.*/Configuration[^/]*}")
    @PublicApiMember
    @Timed
    public Configuration getConfiguration(@PathParam("configurationId") String configurationId) {
        // Unlike the search above, this lookup does not blank password fields before returning the
        // item.
        return sharedConfigurationService.findById(configurationId);
    }

    @POST
    @PublicApiMember
    @Timed
    public Configuration addConfiguration(Configuration configuration) {
        // Permission is judged from the folder id of the submitted item, before anything is
        // created.
        checkEditConfigurationPermissions(configuration);
        return sharedConfigurationService.create(configuration);
    }

    @PUT
    @Path("{configurationId:.*/Configuration[^/]*}")
    @Timed
    public Configuration updateConfiguration(@PathParam("configurationId") String configurationId, Configuration configuration) {
        // Permission is judged from the stored item fetched by id, so it reflects the folder that
        // item is in now, not any folder id in the request body.
        checkEditConfigurationPermissions(configurationId);
        return sharedConfigurationService.update(configurationId, configuration);
    }

    @PublicApiMember
    @Timed
    public Configuration updateConfiguration(Configuration configuration) {
        // Uses the body's own id as the path id.
        return updateConfiguration(configuration.getId(), configuration);
    }

    @DELETE
    @Path("{configurationId:.*/Configuration[^/]*}")
    @PublicApiMember
    @Timed
    public void deleteConfiguration(@PathParam("configurationId") String configurationId) {
        checkEditConfigurationPermissions(configurationId);
        sharedConfigurationService.delete(configurationId);
    }

    private void checkEditConfigurationPermissions(String configurationId) {
        final Configuration configuration = sharedConfigurationService.findById(configurationId);
        checkEditConfigurationPermissions(configuration);
    }

    private void checkEditConfigurationPermissions(Configuration configuration) {
        // A null folder id marks a global item, which only admins may change. Otherwise the
        // folder-configuration edit right is checked on that folder.
        if (configuration.getFolderId() == null) {
            permissions.check(PlatformPermissions.ADMIN);
        } else {
            permissions.check(XLReleasePermissions.EDIT_FOLDER_CONFIGURATION, configuration.getFolderId());
        }
    }
}
