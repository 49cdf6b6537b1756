/*
 * Turns uploaded content into attachments through AttachmentService. The multipart variant walks
 * the request's parts one by one. The byte-array variant wraps the content in a stream and derives
 * a content type from the file name.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.domain.Attachment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Attaches uploaded files to a release or a task.
 */
@Service
public class UploadService {
    private AttachmentService attachmentService;

    @Autowired
    public UploadService(AttachmentService attachmentService) {
        this.attachmentService = attachmentService;
    }

    /**
     * One attachment per file part of the request; form fields are skipped.
     */
    public List<Attachment> addAttachment(String ciId, FileItemIterator fileItems) throws IOException, FileUploadException {
        List<Attachment> attachments = new ArrayList<>();
        while (fileItems.hasNext()) {
            FileItemStream item = fileItems.next();
            if (!item.isFormField()) {
                // Each part's stream is consumed by attach and closed before next() is called; the
                // streaming iterator needs this to move on to the next part. If attach throws, the
                // loop stops, and parts attached before that stay attached.
                try (InputStream stream = item.openStream()) {
                    attachments.add(attachmentService.attach(ciId, item.getName(), item.getContentType(), stream));
                }
            }
        }
        return attachments;
    }

    /**
     * The content type is guessed from the file name.
     */
    public Attachment addAttachment(String ciId, String fileName, byte[] content) {
        // guessContentTypeFromName returns null for an unknown extension, for example "notes.xyz",
        // and that null is passed on as the content type.
        return attachmentService.attach(ciId, fileName, URLConnection.guessContentTypeFromName(fileName), new ByteArrayInputStream(content));
    }
}
