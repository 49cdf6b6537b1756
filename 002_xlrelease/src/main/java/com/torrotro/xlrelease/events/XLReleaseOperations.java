package com.torrotro.xlrelease.events;

import com.torrotro.xlrelease.domain.events.XLReleaseEvent;

import java.util.Collection;

public class XLReleaseOperations {

    /**
     * Lets the interceptors of the operations' actions run (and veto by throwing) before anything
     * is applied.
     */
    public static void runActionInterceptors(Collection<? extends XLReleaseOperation> operations, XLReleaseEventBus eventBus) {
        operations.forEach(operation -> eventBus.publishAndFailOnError(new OperationEvent(operation, false)));
    }

    public static void publishEvents(Collection<? extends XLReleaseOperation> operations, XLReleaseEventBus eventBus) {
        operations.forEach(operation -> eventBus.publish(new OperationEvent(operation, true)));
    }

    /**
     * An operation on the event bus, before it is applied or once it is.
     */
    public static class OperationEvent extends XLReleaseEvent {

        private final XLReleaseOperation operation;
        private final boolean applied;

        public OperationEvent(XLReleaseOperation operation, boolean applied) {
            this.operation = operation;
            this.applied = applied;
        }

        public XLReleaseOperation getOperation() {
            return operation;
        }

        public boolean isApplied() {
            return applied;
        }
    }
}
