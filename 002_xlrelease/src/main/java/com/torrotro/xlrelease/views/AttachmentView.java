/*
 * Holds the id, title and content type of an attachment, copied once in the constructor; the view
 * has only getters, so those three fields never change afterwards.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.domain.Attachment;

public class AttachmentView {

    private final String id;
    private final String title;
    private final String contentType;

    public AttachmentView(Attachment attachment) {
        this.id = attachment.getId();
        this.title = attachment.getTitle();
        this.contentType = attachment.getContentType();
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContentType() {
        return contentType;
    }
}
