/*
 * Abstract base for events about an attachment, carrying the id of the item that holds it and the
 * attachment itself; a subclass constructor sets both once, and they never change.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Attachment;

public abstract class AttachmentEvent extends XLReleaseEvent {

    // The release or task that has the attachment
    private final String containerId;
    private final Attachment attachment;

    protected AttachmentEvent(String containerId, Attachment attachment) {
        this.containerId = containerId;
        this.attachment = attachment;
    }

    public String getContainerId() {
        return containerId;
    }

    public Attachment getAttachment() {
        return attachment;
    }
}
