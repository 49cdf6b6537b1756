package com.torrotro.xlrelease.repository;

import com.torrotro.xlrelease.domain.Attachment;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;

import org.springframework.stereotype.Repository;

@Repository
public class AttachmentRepository {

    public Attachment findById(String attachmentId) {
        throw new UnsupportedOperationException("issue [files]");
    }

    public Attachment create(Release release, Attachment attachment) {
        throw new UnsupportedOperationException("issue [files]");
    }

    public Attachment create(Release release, Task task, Attachment attachment) {
        throw new UnsupportedOperationException("issue [files]");
    }

    public void delete(Release release, Attachment attachment) {
        throw new UnsupportedOperationException("issue [files]");
    }

    public void delete(Task task, Attachment attachment) {
        throw new UnsupportedOperationException("issue [files]");
    }
}
