/*
 * Checks that the notification task converter maps a task to its full view and back without losing
 * the recipients, subject, body, reply-to or priority. The priority enum is shown in the view as
 * the lowercase string "high", and a null priority stays null in both directions.
 */
package com.torrotro.xlrelease.domain.tasks.notification;

import com.torrotro.xlrelease.TestServer;
import com.torrotro.xlrelease.domain.NotificationTask;
import com.torrotro.xlrelease.domain.notification.MailPriority;
import com.torrotro.xlrelease.views.TaskFullView;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Set;

import static com.torrotro.xlrelease.builder.TaskBuilder.newNotificationTask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

public class NotificationTaskViewConverterTest {

    @Test
    public void S24_notificationTaskToItsFullViewAndBack() {
        NotificationTaskViewConverter converter = TestServer.bean(NotificationTaskViewConverter.class);
        NotificationTask task = newNotificationTask().withAddresses(Set.of("a@b")).withCc(Set.of("c@b")).withSubject("S").withBody("B")
                .withReplyTo("r@b").withMailPriority(MailPriority.HIGH).build();

        // The second argument is an empty list, so nothing beyond the task itself feeds the view.
        TaskFullView view = converter.toFullView(task, List.of());
        assertEquals("high", view.getMailPriority());
        NotificationTask back = converter.fromView(view);
        // The six fields are compared as a single list, so one assertion shows every mismatch at
        // once.
        assertEquals(List.of(Set.of("a@b"), Set.of("c@b"), "S", "B", "r@b", MailPriority.HIGH),
                List.of(back.getAddresses(), back.getCc(), back.getSubject(), back.getBody(), back.getReplyTo(), back.getPriority()));

        // The same task is reused after clearing only its priority, so the second pass tests the
        // null case on its own.
        task.setPriority(null);
        view = converter.toFullView(task, List.of());
        assertNull(view.getMailPriority());
        assertNull(converter.fromView(view).getPriority());
    }
}
