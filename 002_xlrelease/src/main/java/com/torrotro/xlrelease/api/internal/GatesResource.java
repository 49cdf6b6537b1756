/*
 * Exposes JSON endpoints for gate tasks: editing, adding and removing gate conditions, adding
 * dependencies on other releases, and listing or loading candidate target releases. Path templates
 * use regular expressions so that ids containing slashes bind to the right parameter. Each
 * mutating endpoint checks permissions on the release id derived from the gate or condition id
 * before delegating to the release actor service. Results are wrapped in view objects for the
 * response.
 */
package com.torrotro.xlrelease.api.internal;

import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Objects;
import com.torrotro.deployit.plumbing.id.IdParam;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.domain.Dependency;
import com.torrotro.xlrelease.domain.GateCondition;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.service.DependencyService;
import com.torrotro.xlrelease.service.GateConditionService;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.views.DependencyView;
import com.torrotro.xlrelease.views.GateConditionView;
import com.torrotro.xlrelease.views.PlanItemView;
import com.torrotro.xlrelease.views.ReleaseView;

import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Path("/gates")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Controller
public class GatesResource {

    private ReleaseActorService releaseActorService;
    private GateConditionService conditions;
    private ReleaseService releaseService;
    private PermissionChecker permissions;
    private DependencyService dependencyService;

    @Autowired
    public GatesResource(ReleaseActorService releaseActorService, GateConditionService conditions, ReleaseService releaseService, PermissionChecker permissions, DependencyService dependencyService) {
        this.releaseActorService = releaseActorService;
        this.conditions = conditions;
        this.releaseService = releaseService;
        this.permissions = permissions;
        this.dependencyService = dependencyService;
    }

    /**
     * Templates need only the edit template permission. For a release that is not a template, the
     * caller must be allowed to work on the parent task. The edit release task permission is added
     * only when the new title differs from the stored one. Objects.equal treats two null titles as
     * equal, so a title that is null both times needs no extra check.
     */
    @PUT
    @Timed
    @Path("conditions/{conditionId:.*Condition[^/-]*}")
    public GateConditionView updateCondition(@PathParam("conditionId") @IdParam String conditionId, GateConditionView conditionView) {
        Release release = releaseService.findById(Ids.releaseIdFrom(conditionId));
        if (release.isTemplate()) {
            permissions.check(XLReleasePermissions.EDIT_TEMPLATE, release);
        } else {
            permissions.checkIsAllowedToWorkOnTask(Ids.getParentId(conditionId));
            // changing the condition's title additionally requires the edit task permission on the release
            GateCondition previousCondition = conditions.findById(conditionId);
            if (!Objects.equal(previousCondition.getTitle(), conditionView.toCondition().getTitle())) {
                permissions.check(XLReleasePermissions.EDIT_RELEASE_TASK, release);
            }
        }

        // The view is converted again here. The response is built from the condition the actor
        // service returns, not from the request.
        return new GateConditionView(releaseActorService.updateGateCondition(conditionId, conditionView.toCondition()));
    }

    /**
     * The pattern needs Task followed only by characters other than slash or hyphen up to the end.
     * For a request path Release1/Phase1/Task2/conditions, the gate id binds to
     * Release1/Phase1/Task2. No request body is read; the new condition is created from the gate
     * id alone.
     */
    @POST
    @Timed
    @Path("{gateId:.*Task[^/-]*}/conditions")
    public GateConditionView createCondition(@PathParam("gateId") @IdParam final String gateId) {
        permissions.checkEditTask(Ids.releaseIdFrom(gateId));
        GateCondition gateCondition = releaseActorService.createGateCondition(gateId);
        return new GateConditionView(gateCondition);
    }

    @DELETE
    @Timed
    @Path("conditions/{conditionId:.*Condition[^/-]*}")
    public void deleteCondition(@PathParam("conditionId") @IdParam String conditionId) {
        permissions.checkEditTask(Ids.releaseIdFrom(conditionId));
        releaseActorService.deleteGateCondition(conditionId);
    }

    @POST
    @Timed
    @Path("{gateId:.*Task[^/-]*}/dependencies")
    public DependencyView addDependency(@PathParam("gateId") @IdParam String gateId, DependencyView dependencyView) {
        permissions.checkEditTask(Ids.releaseIdFrom(gateId));
        // Only a fixed target release is checked for view access. When the target is given as a
        // variable, there is no release id to check, and the actor service receives the variable
        // through toTargetIdOrVariable.
        if (dependencyView.hasFixedTarget()) {
            permissions.checkView(Ids.releaseIdFrom(dependencyView.toTargetId()));
        }
        Dependency dependency = releaseActorService.createDependency(gateId, dependencyView.toTargetIdOrVariable());
        return new DependencyView(dependency);
    }

    @GET
    @Timed
    @Path("{gateId:.*Task[^/-]*}/dependency-target-candidates")
    public List<PlanItemView> getDependencyTargetCandidates(@PathParam("gateId") @IdParam String gateId) {
        List<Release> dependencyTargetCandidates = dependencyService.findAllDependencyCandidates(gateId);
        // Each candidate release becomes one PlanItemView, and the order from the service is kept.
        return dependencyTargetCandidates.stream().map(PlanItemView::new).collect(Collectors.toList());
    }

    @GET
    @Timed
    @Path("{gateId:.*Task[^/-]*}/dependency-target-candidates/{releaseId:.*Release[^/-]*}")
    public ReleaseView loadDependencyTargetCandidate(@PathParam("gateId") @IdParam String gateId, @PathParam("releaseId") @IdParam String releaseId) {
        // The view check on the requested release runs before the service loads it as a candidate
        // for this gate.
        permissions.checkView(releaseId);
        return new ReleaseView(dependencyService.getDependencyCandidate(gateId, releaseId));
    }

}
