/*
 * Signals an added attachment, passing only the container id and the attachment to
 * AttachmentEvent.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Attachment;

public class AttachmentCreatedEvent extends AttachmentEvent {

    public AttachmentCreatedEvent(String containerId, Attachment attachment) {
        super(containerId, attachment);
    }
}
