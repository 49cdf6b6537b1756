/*
 * Keeps facets inside the release that owns their target task. Each change loads the whole
 * release, edits the task's facet list and writes the release back. A facet id is made under its
 * task id, so Ids.getParentId of a facet id gives the task and Ids.releaseIdFrom gives the
 * release. get, update and delete find the facet through findIn, which fails with
 * NotFoundException. search walks either one task or every release, and getFacetTypes reads the
 * type registry.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.api.v1.forms.FacetFilters;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.facet.Facet;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.sql.SqlReleaseRepository;
import com.torrotro.xlrelease.repository.sql.persistence.ReleasePersistence;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static com.torrotro.deployit.checks.Checks.checkArgument;

/**
 * Facets are stored with their target task, in the JSON form of its release.
 */
@Service
public class FacetService {
    private SqlReleaseRepository releaseRepository;
    private ReleasePersistence releasePersistence;
    private CiIdService ciIdService;

    @Autowired
    public FacetService(SqlReleaseRepository releaseRepository, ReleasePersistence releasePersistence, CiIdService ciIdService) {
        this.releaseRepository = releaseRepository;
        this.releasePersistence = releasePersistence;
        this.ciIdService = ciIdService;
    }

    public Facet get(String facetId) {
        return findIn(releaseRepository.findById(Ids.releaseIdFrom(facetId)), facetId);
    }

    public Facet create(Facet facet) {
        // Only task ids are accepted as targets, and the check runs before the release is loaded.
        checkArgument(Ids.isTaskId(facet.getTargetId()), "A facet needs the id of its task as targetId");
        Release release = releaseRepository.findById(Ids.releaseIdFrom(facet.getTargetId()));
        // Any id already on the incoming facet is replaced by a new one under the task id, so
        // Ids.getParentId of it later leads back to that task.
        facet.setId(ciIdService.getUniqueId(Type.valueOf(Facet.class), facet.getTargetId()));
        release.getTask(facet.getTargetId()).getFacets().add(facet);
        // The facet is stored only when the whole release is written back; until then it exists
        // only in the loaded object.
        releaseRepository.update(release);
        return facet;
    }

    public Facet update(Facet facet) {
        Release release = releaseRepository.findById(Ids.releaseIdFrom(facet.getId()));
        // The task is taken from the facet's id, not from its targetId, and targetId is then reset
        // to that task, so an update keeps the facet on the same task.
        List<Facet> facets = release.getTask(Ids.getParentId(facet.getId())).getFacets();
        facet.setTargetId(Ids.getParentId(facet.getId()));
        // findIn throws when the id is not on the task, so indexOf never returns -1 here. The new
        // object takes the old one's place in the list and keeps its position.
        facets.set(facets.indexOf(findIn(release, facet.getId())), facet);
        releaseRepository.update(release);
        return facet;
    }

    public void delete(String facetId) {
        Release release = releaseRepository.findById(Ids.releaseIdFrom(facetId));
        // If no facet matches, findIn throws and nothing is written; otherwise the found object is
        // removed and the release saved.
        release.getTask(Ids.getParentId(facetId)).getFacets().remove(findIn(release, facetId));
        releaseRepository.update(release);
    }

    public List<Facet> search(FacetFilters facetFilters) {
        // parentId takes priority over targetId in choosing the task. With neither set, every
        // release is loaded and all of its tasks are scanned.
        String taskId = facetFilters.getParentId() != null ? facetFilters.getParentId() : facetFilters.getTargetId();
        Stream<Task> tasks = taskId != null ? Stream.of(releaseRepository.findById(Ids.releaseIdFrom(taskId)).getTask(taskId))
                : releasePersistence.findIds().stream().flatMap(releaseId -> releaseRepository.findById(releaseId).getAllTasks().stream());
        // targetId is applied again after the task is chosen, so a parentId combined with a
        // different targetId gives no facets. A null or empty type list keeps every type;
        // otherwise the type's string form must be in the list.
        return tasks.flatMap(task -> task.getFacets().stream())
                .filter(facet -> facetFilters.getTargetId() == null || facetFilters.getTargetId().equals(facet.getTargetId()))
                .filter(facet -> facetFilters.getTypes() == null || facetFilters.getTypes().isEmpty() || facetFilters.getTypes().contains(facet.getType().toString()))
                .collect(Collectors.toList());
    }

    /**
     * Descriptors of the concrete facet types that extend the base type.
     */
    public List<Descriptor> getFacetTypes(String baseType) {
        // Without a base type, Facet itself is the base. Virtual descriptors are dropped, so only
        // concrete types are offered.
        return DescriptorRegistry.getSubtypes(baseType != null ? Type.valueOf(baseType) : Type.valueOf(Facet.class)).stream()
                .map(Type::getDescriptor)
                .filter(descriptor -> !descriptor.isVirtual())
                .collect(Collectors.toList());
    }

    private static Facet findIn(Release release, String facetId) {
        // Searches only the facets of the task that the id's parent names, and returns the first
        // one with an equal id.
        return release.getTask(Ids.getParentId(facetId)).getFacets().stream()
                .filter(facet -> facetId.equals(facet.getId()))
                .findFirst()
                .orElseThrow(() -> new NotFoundException("Facet [%s] not found", facetId));
    }
}
