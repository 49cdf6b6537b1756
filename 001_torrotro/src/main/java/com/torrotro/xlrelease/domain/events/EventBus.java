/*
 * Contract for registering listener objects and publishing release events to them.
 */
package com.torrotro.xlrelease.domain.events;

public interface EventBus {

    void register(Object listener);

    void deregister(Object listener);

    void publish(XLReleaseEvent event);
}
