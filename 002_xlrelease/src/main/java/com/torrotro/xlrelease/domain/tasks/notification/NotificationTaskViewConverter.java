/*
 * Maps notification tasks to and from the full task view. toFullView lets the base converter fill
 * the common fields and then copies the mail fields (addresses, subject, body, reply-to, cc, bcc
 * and priority) onto that view. fromView rebuilds a NotificationTask from the same fields through
 * the task builder. Priority is stored in the view as a lowercase string and turned back into a
 * MailPriority on the way in.
 */
package com.torrotro.xlrelease.domain.tasks.notification;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.builder.NotificationTaskBuilder;
import com.torrotro.xlrelease.builder.TaskBuilder;
import com.torrotro.xlrelease.domain.NotificationTask;
import com.torrotro.xlrelease.domain.notification.MailPriority;
import com.torrotro.xlrelease.views.TaskFullView;
import com.torrotro.xlrelease.views.converters.BaseTaskViewConverter;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class NotificationTaskViewConverter extends BaseTaskViewConverter<NotificationTask> {

    @Override
    public TaskFullView toFullView(NotificationTask task, List<Type> allowedTaskTypesForAuthenticatedUser) {
        // The base converter fills the common task fields first; the setters below only add the
        // mail fields to that view.
        TaskFullView view = super.toFullView(task, allowedTaskTypesForAuthenticatedUser);
        view.setAddresses(task.getAddresses());
        view.setSubject(task.getSubject());
        view.setBody(task.getBody());
        view.setReplyTo(task.getReplyTo());
        view.setBcc(task.getBcc());
        view.setCc(task.getCc());
        // A task without a priority leaves the view's mail priority unset rather than failing on
        // the dereference. Otherwise the view gets the lowercase form of getImportance().
        if (task.getPriority() != null) {
            view.setMailPriority(task.getPriority().getImportance().toLowerCase());
        }
        return view;
    }

    @Override
    protected NotificationTask fromView(TaskFullView view) {
        NotificationTaskBuilder builder = TaskBuilder.newNotificationTask()
                .withAddresses(view.getAddresses())
                .withSubject(view.getSubject())
                .withBody(view.getBody())
                .withReplyTo(view.getReplyTo())
                .withMailPriority(MailPriority.fromString(view.getMailPriority()));
        // Cc and bcc go to the builder only when present, so a view without them leaves the
        // builder's own values in place.
        if (view.getBcc() != null) {
            builder.withBcc(view.getBcc());
        }
        if (view.getCc() != null) {
            builder.withCc(view.getCc());
        }
        return builder.build();
    }


    @Override
    protected Class<NotificationTask> getTaskClass() {
        return NotificationTask.class;
    }
}
