/*
 * Fills one NotificationTask through chained setters and returns it from build; the builder is
 * obtained through TaskBuilder.newNotificationTask, since it has no factory method of its own.
 */
package com.torrotro.xlrelease.builder;

import com.torrotro.xlrelease.domain.NotificationTask;
import com.torrotro.xlrelease.domain.notification.MailPriority;

import java.util.Set;

public class NotificationTaskBuilder {

    private final NotificationTask task = new NotificationTask();

    public NotificationTaskBuilder withAddresses(Set<String> addresses) {
        // The set is stored as given, not copied, so later changes to the caller's set show in the
        // task, and passing null replaces the task's empty default set.
        task.setAddresses(addresses);
        return this;
    }

    public NotificationTaskBuilder withCc(Set<String> cc) {
        task.setCc(cc);
        return this;
    }

    public NotificationTaskBuilder withBcc(Set<String> bcc) {
        task.setBcc(bcc);
        return this;
    }

    public NotificationTaskBuilder withReplyTo(String replyTo) {
        task.setReplyTo(replyTo);
        return this;
    }

    public NotificationTaskBuilder withSubject(String subject) {
        task.setSubject(subject);
        return this;
    }

    public NotificationTaskBuilder withBody(String body) {
        task.setBody(body);
        return this;
    }

    public NotificationTaskBuilder withMailPriority(MailPriority priority) {
        task.setPriority(priority);
        return this;
    }

    public NotificationTask build() {
        // Returns the same task every time, so setters called after build still change it.
        return task;
    }
}
