package com.torrotro.xlrelease.upgrade.liquibase;

import org.springframework.stereotype.Component;

/**
 * Prepares the databases before the Liquibase changelogs run.
 */
@Component
public class BeforeLiquibaseUpgrade {

    public void init() {
        throw new UnsupportedOperationException("issue [server]");
    }
}
