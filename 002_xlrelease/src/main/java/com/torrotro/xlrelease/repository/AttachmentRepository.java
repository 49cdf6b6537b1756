/*
 * Keeps attachment metadata inside the release object and the file bytes in a separate table,
 * reached through AttachmentPersistence. Lookups load the whole release, using the release id
 * taken from the attachment id. Writes store or delete the bytes and save the release through
 * SqlReleaseRepository.update, so the release must already be stored. The task variants delegate
 * to the release variants.
 */
package com.torrotro.xlrelease.repository;

import com.google.common.io.ByteStreams;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.xlrelease.domain.Attachment;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.repository.sql.SqlReleaseRepository;
import com.torrotro.xlrelease.repository.sql.persistence.AttachmentPersistence;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Attachments are stored with their release; their files are kept apart, by attachment id.
 */
@Repository
public class AttachmentRepository {
    private SqlReleaseRepository releaseRepository;
    private AttachmentPersistence attachmentPersistence;

    @Autowired
    public AttachmentRepository(SqlReleaseRepository releaseRepository, JdbcTemplate jdbcTemplate) {
        this.releaseRepository = releaseRepository;
        // The persistence helper is built here on the same JdbcTemplate rather than injected.
        this.attachmentPersistence = new AttachmentPersistence(jdbcTemplate);
    }

    public Attachment findById(String attachmentId) {
        // Scans the release's attachments for an exact id match; an id that is not among them
        // gives a NotFoundException.
        return releaseRepository.findById(Ids.releaseIdFrom(attachmentId)).getAttachments().stream()
                .filter(attachment -> attachmentId.equals(attachment.getId()))
                .findFirst()
                .orElseThrow(() -> new NotFoundException("Attachment [%s] not found", attachmentId));
    }

    /**
     * The file of the attachment, also of an archived release.
     */
    public byte[] getContent(String attachmentId) {
        byte[] content = attachmentPersistence.findContent(attachmentId);
        // A null result from the persistence is reported as a NotFoundException naming the
        // attachment.
        if (content == null) {
            throw new NotFoundException("The file of attachment [%s] not found", attachmentId);
        }
        return content;
    }

    /**
     * Stores the file of an attachment that the release already holds, and the release.
     */
    public Attachment create(Release release, Attachment attachment) {
        try {
            // The whole file is read into memory. A read failure becomes an
            // IllegalArgumentException, and the release is then not updated.
            attachmentPersistence.insert(attachment.getId(), ByteStreams.toByteArray(attachment.getFile().getInputStream()));
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        releaseRepository.update(release);
        return attachment;
    }

    /**
     * Stores the file and saves the release in the same way as the variant without a task.
     */
    public Attachment create(Release release, Task task, Attachment attachment) {
        return create(release, attachment);
    }

    public void delete(Release release, Attachment attachment) {
        // Removes by id, so a different object with the same id also matches. The release is saved
        // before the bytes are deleted.
        release.getAttachments().removeIf(releaseAttachment -> attachment.getId().equals(releaseAttachment.getId()));
        releaseRepository.update(release);
        attachmentPersistence.delete(attachment.getId());
    }

    /**
     * Removes the attachment from the task and from its release.
     */
    public void delete(Task task, Attachment attachment) {
        // The task's list removes by List.remove, that is by equals, while the release's list is
        // matched by id.
        task.getAttachments().remove(attachment);
        delete(task.getRelease(), attachment);
    }
}
