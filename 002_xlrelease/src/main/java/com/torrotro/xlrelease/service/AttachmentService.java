/*
 * Creates, looks up and deletes attachments on releases and their tasks, storing them through
 * AttachmentRepository and publishing created or deleted events. Uploads pass through
 * attachToRelease, which wraps the stream in a size limiter, assigns an id unique under the
 * release and links the attachment to the in-memory release. attach then stores it against the
 * release or the task. Lookups fall back to the archive when the live repository throws
 * NotFoundException. Deletes are refused while other tasks still use the attachment.
 */
package com.torrotro.xlrelease.service;

import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Preconditions;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.io.StreamWrappingOverthereFile;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.domain.Attachment;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.events.AttachmentCreatedEvent;
import com.torrotro.xlrelease.domain.events.AttachmentDeletedEvent;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.repository.AttachmentRepository;
import com.torrotro.xlrelease.repository.AttachmentSizeLimiter;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.ReleaseRepository;

import java.io.InputStream;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.TransientDataAccessResourceException;
import org.springframework.stereotype.Service;

@Service
public class AttachmentService {
    private static final Logger logger = LoggerFactory.getLogger(AttachmentService.class);

    private AttachmentRepository attachmentRepository;
    private ReleaseRepository releaseRepository;
    private ArchivingService archivingService;
    private CiIdService ciIdService;
    private XLReleaseEventBus eventBus;

    @Autowired
    public AttachmentService(AttachmentRepository attachmentRepository, ReleaseRepository releaseRepository, ArchivingService archivingService, CiIdService ciIdService, XLReleaseEventBus eventBus) {
        this.attachmentRepository = attachmentRepository;
        this.releaseRepository = releaseRepository;
        this.archivingService = archivingService;
        this.ciIdService = ciIdService;
        this.eventBus = eventBus;
    }

    @Timed
    public Attachment findById(String attachmentId) {
        return attachmentRepository.findById(attachmentId);
    }

    @Timed
    public Attachment findByIdIncludingArchived(String attachmentId) {
        try {
            return findById(attachmentId);
        } catch (NotFoundException e) {
            if (archivingService.attachmentExists(attachmentId)) {
                return archivingService.getAttachment(attachmentId);
            }
            // Neither store has it, so the new exception wraps the original one.
            throw new NotFoundException(String.format("Attachment [%s] does not exist in the repository or archive", attachmentId), e);
        }
    }

    @Timed
    public Attachment attach(String ciId, String filename, String contentType, InputStream stream) {
        // The release id is derived from ciId, so the same call accepts a release id or a task id.
        Release release = findReleaseById(Ids.releaseIdFrom(ciId));
        Task task = null;
        if (!Ids.isReleaseId(ciId)) { // assume it is task ID and search for a task
            task = release.getTask(ciId);
        }

        return attach(release, task, filename, contentType, stream);
    }

    @Timed
    public Attachment attach(Release release, @Nullable Task task, String filename, String contentType, InputStream bytes) {
        // The attachment is linked to the in-memory release, and to the task below, before the
        // repository create call runs.
        Attachment attachment = attachToRelease(release, filename, contentType, bytes);

        // Events name the release as container unless a task is given, in which case they name the
        // task.
        String attachmentContainerId = release.getId();

        if (task != null) {
            task.getAttachments().add(attachment);
            attachmentContainerId = task.getId();
        }
        try {
            Attachment savedAttachment;
            if (null != task) {
                savedAttachment = attachmentRepository.create(release, task, attachment);
            } else {
                savedAttachment = attachmentRepository.create(release, attachment);
            }
            // Published only after the repository create succeeds.
            eventBus.publish(new AttachmentCreatedEvent(attachmentContainerId, savedAttachment));
            return savedAttachment;
        } catch (TransientDataAccessResourceException e) {
            logger.error(e.getMessage());
            throw new RuntimeException(e.getCause().getMessage());
        }
    }

    public Attachment attachToRelease(Release release, String filename, String contentType, InputStream bytes) {
        // The stream is not read here; the limiter wraps it with the configured maximum upload
        // size.
        AttachmentSizeLimiter limiter = new AttachmentSizeLimiter(XlrConfig.getInstance().server().upload().maxSize(), bytes);
        StreamWrappingOverthereFile file = new StreamWrappingOverthereFile(filename, limiter);
        Attachment attachment = new Attachment(file, contentType);
        // The id is generated under the release id, so it is unique within that release.
        String attachmentId = ciIdService.getUniqueId(Type.valueOf(Attachment.class), release.getId());
        attachment.setId(attachmentId);
        attachment.getExportFilename();

        // Links both directions: release to attachment and attachment to release.
        release.getAttachments().add(attachment);
        attachment.setRelease(release);
        return attachment;
    }

    @Timed
    public void deleteAttachment(String releaseId, String attachmentId) {
        Release release = findReleaseById(releaseId);
        Set<Task> tasksUsingAttachment = release.getTasksUsingAttachment(attachmentId);
        // Preconditions.checkState throws IllegalStateException listing the tasks if any task
        // still uses the attachment, so a release-level delete only removes attachments that no
        // task references.
        Preconditions.checkState(tasksUsingAttachment.isEmpty(), String.format("Attachment '%s' is used by tasks : %s", attachmentId, tasksUsingAttachment.toString()));

        // Looked up in the live repository only, not the archive.
        Attachment attachment = findById(attachmentId);
        attachmentRepository.delete(release, attachment);
        eventBus.publish(new AttachmentDeletedEvent(releaseId, attachment));
    }

    @Timed
    public void deleteAttachmentFromTask(String releaseId, String taskId, String attachmentId) {
        Release release = findReleaseById(releaseId);
        Task task = release.getTask(taskId);
        // The lock check runs first, then a task in progress is refused with
        // IllegalStateException.
        LockedTaskOperationChecks.checkDeleteAttachment(task);
        Preconditions.checkState(!task.isInProgress(), "Can't delete an attachment from a running task.");

        Set<Task> tasksUsingAttachment = release.getTasksUsingAttachment(attachmentId);
        // The task must be among the attachment's users; an attachment that exists only at release
        // level fails here.
        Preconditions.checkState(tasksUsingAttachment.contains(task), String.format("Attachment '%s' found on release, but not found on task '%s'", attachmentId, taskId));

        // Searches the task's own attachment list, throwing NotFoundException if the id is not
        // there.
        Attachment attachment = task.getAttachments().stream()
                .filter(at -> attachmentId.equals(at.getId()))
                .findFirst()
                .orElseThrow(() -> new NotFoundException("Attachment [%s] not found", attachmentId));

        attachmentRepository.delete(task, attachment);
        // This event is keyed by the task id, unlike the release-level delete, which uses the
        // release id.
        eventBus.publish(new AttachmentDeletedEvent(taskId, attachment));
    }

    private Release findReleaseById(String releaseId) {
        return releaseRepository.findById(releaseId);
    }
}
