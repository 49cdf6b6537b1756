/*
 * Subscribes listeners to the application event bus once the Spring context has refreshed. Beans
 * carrying this package's own EventListener annotation are registered as they are. Listeners from
 * the "eventFactoryBean" list are first given their dependencies through the context's bean
 * factory and then registered.
 */
package com.torrotro.xlrelease.events;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

@Component
public class EventListenerRegister {
    private static final Logger logger = LoggerFactory.getLogger(EventListenerRegister.class);

    @Resource(name = "eventFactoryBean")
    private List<XLReleaseEventListener> eventListeners;

    @Autowired
    private XLReleaseEventBus eventBus;

    /**
     * The fully qualified name separates Spring's annotation from the package's EventListener
     * annotation used below.
     */
    @org.springframework.context.event.EventListener(ContextRefreshedEvent.class)
    public void registerEventListeners(final ContextRefreshedEvent event) {
        logger.info("Start registering event listeners...");
        ApplicationContext ctx = event.getApplicationContext();
        Map<String, Object> listeners = ctx.getBeansWithAnnotation(EventListener.class);
        listeners.forEach((name, listener) -> eventBus.register(listener));
        eventListeners.forEach(listener -> {
            // Autowiring comes before registration, so a listener already has its dependencies
            // when the bus first delivers an event to it.
            ctx.getAutowireCapableBeanFactory().autowireBean(listener);
            eventBus.register(listener);
        });
        logger.info("Event listeners successfully registered");
    }

}
