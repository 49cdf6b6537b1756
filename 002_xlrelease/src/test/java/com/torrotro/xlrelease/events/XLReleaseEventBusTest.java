/*
 * Checks that the event bus delivers events to a Spring component marked as a listener. Each event
 * carries the username of the current security context, or "SYSTEM" when no one is logged in.
 * publishAndFailOnError passes a listener's exception back to the caller.
 */
package com.torrotro.xlrelease.events;

import com.torrotro.xlrelease.TestServer;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.events.PhaseCreatedEvent;
import com.torrotro.xlrelease.domain.events.PhaseDeletedEvent;
import com.torrotro.xlrelease.domain.events.XLReleaseEvent;

import java.util.ArrayList;
import java.util.List;

import net.engio.mbassy.listener.Handler;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class XLReleaseEventBusTest {

    @Component
    @EventListener
    static class RecordingListener {
        /**
         * The listener is a bean taken from the context, so this list persists between tests and
         * must be cleared before recording.
         */
        final List<XLReleaseEvent> events = new ArrayList<>();

        @Handler
        public void onEvent(XLReleaseEvent event) {
            events.add(event);
            // Only deleted-phase events throw, so the two create events are recorded normally and
            // the failure is triggered on purpose at the end.
            if (event instanceof PhaseDeletedEvent) {
                throw new IllegalStateException("refused");
            }
        }
    }

    @AfterEach
    void logout() {
        // The context is cleared after each test so that the login made here does not carry over
        // to other tests on the thread.
        SecurityContextHolder.clearContext();
    }

    @Test
    void S23_eventsReachTheRegisteredListenersWithTheUserWhoCausedThem() {
        XLReleaseEventBus eventBus = TestServer.bean(XLReleaseEventBus.class);
        RecordingListener listener = TestServer.bean(RecordingListener.class);
        listener.events.clear();
        // The context is cleared before the first publish so that the first event has no user and
        // is stamped "SYSTEM".
        SecurityContextHolder.clearContext();

        eventBus.publish(new PhaseCreatedEvent(new Phase()));
        TestServer.loginAs("alice");
        eventBus.publish(new PhaseCreatedEvent(new Phase()));

        assertEquals(List.of("SYSTEM", "alice"), listener.events.stream().map(XLReleaseEvent::username).collect(java.util.stream.Collectors.toList()));
        assertEquals("refused", assertThrows(IllegalStateException.class, () -> eventBus.publishAndFailOnError(new PhaseDeletedEvent(new Phase()))).getMessage());
    }
}
