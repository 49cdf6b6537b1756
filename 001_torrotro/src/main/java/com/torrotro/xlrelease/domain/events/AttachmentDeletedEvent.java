/*
 * Signals a deleted attachment, passing only the container id and the attachment to
 * AttachmentEvent.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Attachment;

public class AttachmentDeletedEvent extends AttachmentEvent {

    public AttachmentDeletedEvent(String containerId, Attachment attachment) {
        super(containerId, attachment);
    }
}
