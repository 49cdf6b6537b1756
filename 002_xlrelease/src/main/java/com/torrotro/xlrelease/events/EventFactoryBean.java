package com.torrotro.xlrelease.events;

import java.util.List;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.stereotype.Component;

/**
 * The event listeners that EventListenerRegister autowires and subscribes.
 */
@Component("eventFactoryBean")
public class EventFactoryBean implements FactoryBean<List<XLReleaseEventListener>> {

    @Override
    public List<XLReleaseEventListener> getObject() {
        throw new UnsupportedOperationException("issue [server]");
    }

    @Override
    public Class<?> getObjectType() {
        return List.class;
    }
}
