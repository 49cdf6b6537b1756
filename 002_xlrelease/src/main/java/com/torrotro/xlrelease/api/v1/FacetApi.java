/*
 * Serves REST endpoints for facets attached to tasks. Create, update and delete derive the release
 * id from the task or facet id and check edit rights on that release before calling FacetService.
 * Get, search and the type list go straight to the service with no check here. newFacet has no
 * HTTP mapping and builds an unsaved instance from a type name.
 */
package com.torrotro.xlrelease.api.v1;

import com.codahale.metrics.annotation.Timed;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlplatform.documentation.PublicApiMember;
import com.torrotro.xlrelease.api.ApiService;
import com.torrotro.xlrelease.api.v1.forms.FacetFilters;
import com.torrotro.xlrelease.domain.facet.Facet;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.service.FacetService;

import java.util.List;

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

@Path("/api/v1/facets/")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Controller
public class FacetApi implements ApiService {
    private final FacetService facetService;
    private final PermissionChecker permissions;

    @Autowired
    public FacetApi(FacetService facetService, PermissionChecker permissions) {
        this.facetService = facetService;
        this.permissions = permissions;
    }

    /**
     * This pattern excludes "-" after "Facet", while the PUT and DELETE patterns allow it. For
     * example, "Facet3-x" matches updateFacet and deleteFacet but not getFacet.
     */
    @GET
    @Path("{facetId:.*Facet[^/-]*}")
    @PublicApiMember
    @Timed
    public Facet getFacet(@PathParam("facetId") String facetId) {
        return facetService.get(facetId);
    }

    @POST
    @PublicApiMember
    @Timed
    public Facet createFacet(Facet facet) {
        // Only a task id is accepted as the target, and edit rights are checked on the release
        // that contains that task.
        checkArgument(Ids.isTaskId(facet.getTargetId()), "A facet needs the id of its task as targetId");
        permissions.checkEditTask(Ids.releaseIdFrom(facet.getTargetId()));
        return facetService.create(facet);
    }

    @PublicApiMember
    public Facet newFacet(String type) {
        // Builds an instance with an empty id string; nothing is stored.
        return Type.valueOf(type).getDescriptor().newInstance("");
    }

    @PUT
    @Path("{facetId:.*Facet[^/]*}")
    @PublicApiMember
    @Timed
    public Facet updateFacet(@PathParam("facetId") String facetId, Facet facet) {
        // The permission check runs first. The path id then overwrites any id in the body, so the
        // update always applies to the facet named in the URL.
        permissions.checkEditTask(Ids.releaseIdFrom(facetId));
        facet.setId(facetId);
        return facetService.update(facet);
    }

    @DELETE
    @Path("{facetId:.*Facet[^/]*}")
    @PublicApiMember
    @Timed
    public void deleteFacet(@PathParam("facetId") String facetId) {
        // The release, and so the permission, is derived from the facet id in the path.
        permissions.checkEditTask(Ids.releaseIdFrom(facetId));
        facetService.delete(facetId);
    }

    @POST
    @Path("search")
    @PublicApiMember
    @Timed
    public List<Facet> searchFacets(FacetFilters facetFilters) {
        // Takes the filters from the JSON request body, which is why this search is a POST.
        return facetService.search(facetFilters);
    }

    @GET
    @Path("types")
    @PublicApiMember
    @Timed
    public List<Descriptor> getFacetTypes(@QueryParam("baseType") String baseType) {
        // baseType is passed on unchanged, null included when the query parameter is absent.
        return facetService.getFacetTypes(baseType);
    }

    @Override
    public String serviceName() {
        // Returns a fixed name for this service as required by the ApiService contract.
        return "facetApi";
    }
}
