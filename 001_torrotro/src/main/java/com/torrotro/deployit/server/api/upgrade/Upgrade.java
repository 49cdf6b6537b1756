package com.torrotro.deployit.server.api.upgrade;

/**
 * A change of stored data that brings it to the upgrade's version.
 */
public interface Upgrade {

    Version upgradeVersion();

    boolean doUpgrade();
}
