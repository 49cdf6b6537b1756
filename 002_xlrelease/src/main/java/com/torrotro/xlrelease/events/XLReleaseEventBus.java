/*
 * Wraps an MBassador bus behind the EventBus interface. register and deregister subscribe and
 * unsubscribe listener objects. Both publish paths stamp the event with the current user name
 * before handing it to the bus. publishAndFailOnError also checks the publication afterwards and
 * rethrows a handler's runtime exception to the caller.
 */
package com.torrotro.xlrelease.events;

import com.torrotro.xlrelease.domain.events.EventBus;
import com.torrotro.xlrelease.domain.events.XLReleaseEvent;
import com.torrotro.xlrelease.user.User;

import java.lang.reflect.InvocationTargetException;

import net.engio.mbassy.bus.IMessagePublication;
import net.engio.mbassy.bus.MBassador;
import net.engio.mbassy.bus.error.IPublicationErrorHandler;

import org.springframework.stereotype.Component;

@Component
public class XLReleaseEventBus implements EventBus {
    /**
     * Publication errors that no caller inspects are reported through MBassador's console logger
     * handler.
     */
    private MBassador bus = new MBassador(new IPublicationErrorHandler.ConsoleLogger());

    @Override
    public void register(Object listener) {
        bus.subscribe(listener);
    }

    @Override
    public void deregister(Object listener) {
        bus.unsubscribe(listener);
    }

    @Override
    public void publish(XLReleaseEvent event) {
        fillUsername(event);
        bus.publish(event);
    }

    public void publishAndFailOnError(XLReleaseEvent event) {
        fillUsername(event);
        IMessagePublication pub = bus.publish(event);
        // The handler's exception can arrive wrapped in an InvocationTargetException from the
        // reflective call, so it is unwrapped to rethrow the handler's own RuntimeException.
        // Checked exceptions and errors are not rethrown, and the method then returns normally.
        if (pub.hasError()) {
            Throwable cause = pub.getError().getCause();
            if (cause instanceof InvocationTargetException) {
                Throwable target = ((InvocationTargetException) cause).getTargetException();
                if (target instanceof  RuntimeException) {
                    throw (RuntimeException) target;
                }

            }
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
        }
    }

    private void fillUsername(XLReleaseEvent event) {
        String userName = User.AUTHENTICATED_USER.getName();
        // Events published with no authenticated user are attributed to "SYSTEM".
        event.username_$eq(userName != null ? userName : "SYSTEM");
    }
}
