package com.torrotro.xlrelease.events;

import java.util.Collection;

public class XLReleaseOperations {

    /**
     * Lets the interceptors of the operations' actions run (and veto by throwing) before anything
     * is applied.
     */
    public static void runActionInterceptors(Collection<? extends XLReleaseOperation> operations, XLReleaseEventBus eventBus) {
        throw new UnsupportedOperationException("issue [scripts]");
    }

    public static void publishEvents(Collection<? extends XLReleaseOperation> operations, XLReleaseEventBus eventBus) {
        throw new UnsupportedOperationException("issue [scripts]");
    }
}
