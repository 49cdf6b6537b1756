package com.torrotro.xlrelease.events;

/**
 * A listener of release events that is not a bean of its own; the "eventFactoryBean" lists them.
 */
public interface XLReleaseEventListener {
}
