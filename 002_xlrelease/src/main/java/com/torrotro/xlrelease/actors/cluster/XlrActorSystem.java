package com.torrotro.xlrelease.actors.cluster;

import org.springframework.stereotype.Component;

/**
 * Starts what the release operations need (executor, scheduler).
 */
@Component
public class XlrActorSystem {

    public void boot() {
        throw new UnsupportedOperationException("issue [server]");
    }
}
