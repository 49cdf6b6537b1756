package com.torrotro.xlrelease.upgrade.liquibase;

import org.springframework.stereotype.Component;

/**
 * Prepares the databases before the Liquibase changelogs run.
 */
@Component
public class BeforeLiquibaseUpgrade {

    /**
     * The changelogs are the first ones of their databases: nothing comes before them yet.
     */
    public void init() {
    }
}
