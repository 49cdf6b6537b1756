/*
 * Serves an attachment's stored file as a download, after checking that the caller may view the
 * release the attachment id belongs to.
 */
package com.torrotro.xlrelease.api.v1;

import com.torrotro.xlrelease.api.utils.ResponseHelper;
import com.torrotro.xlrelease.domain.Attachment;
import com.torrotro.xlrelease.repository.AttachmentRepository;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.service.AttachmentService;

import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class ReleaseApi {

    private PermissionChecker permissions;
    private AttachmentService attachmentService;
    private AttachmentRepository attachmentRepository;

    @Autowired
    public ReleaseApi(PermissionChecker permissions, AttachmentService attachmentService, AttachmentRepository attachmentRepository) {
        this.permissions = permissions;
        this.attachmentService = attachmentService;
        this.attachmentRepository = attachmentRepository;
    }

    /**
     * The file of an attachment of a release, archived or not, with its name and content type.
     */
    public Response downloadAttachment(String attachmentId) {
        // The view check comes before any attachment lookup or content read, and the release id is
        // derived from the attachment id alone.
        permissions.checkView(Ids.releaseIdFrom(attachmentId));
        Attachment attachment = attachmentService.findByIdIncludingArchived(attachmentId);
        // The whole content is read into memory here, and the streaming lambda only writes this
        // array when JAX-RS sends the response body.
        byte[] content = attachmentRepository.getContent(attachmentId);
        return ResponseHelper.streamFile(attachment.getTitle(), outputStream -> outputStream.write(content), attachment.getContentType());
    }
}
