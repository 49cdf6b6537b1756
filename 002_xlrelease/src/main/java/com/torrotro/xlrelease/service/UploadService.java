package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.domain.Attachment;

import java.io.IOException;
import java.util.List;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileUploadException;
import org.springframework.stereotype.Service;

/**
 * Attaches uploaded files to a release or a task.
 */
@Service
public class UploadService {

    /**
     * One attachment per file part of the request; form fields are skipped.
     */
    public List<Attachment> addAttachment(String ciId, FileItemIterator fileItems) throws IOException, FileUploadException {
        throw new UnsupportedOperationException("issue [files]");
    }

    public Attachment addAttachment(String ciId, String fileName, byte[] content) {
        throw new UnsupportedOperationException("issue [files]");
    }
}
