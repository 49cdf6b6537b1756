package com.torrotro.xlrelease.events;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.stereotype.Component;

/**
 * The event listeners that EventListenerRegister autowires and subscribes: those that the jars on
 * the classpath declare as services of XLReleaseEventListener.
 */
@Component("eventFactoryBean")
public class EventFactoryBean implements FactoryBean<List<XLReleaseEventListener>> {

    @Override
    public List<XLReleaseEventListener> getObject() {
        List<XLReleaseEventListener> listeners = new ArrayList<>();
        ServiceLoader.load(XLReleaseEventListener.class).forEach(listeners::add);
        return listeners;
    }

    @Override
    public Class<?> getObjectType() {
        return List.class;
    }
}
