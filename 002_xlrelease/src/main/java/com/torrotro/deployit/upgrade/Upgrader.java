package com.torrotro.deployit.upgrade;

import com.torrotro.deployit.server.api.upgrade.Upgrade;
import com.torrotro.deployit.server.api.upgrade.Version;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Finds and runs the upgrades of the stored data.
 */
@Component
public class Upgrader {

    public Version getComponentVersion(String component) {
        throw new UnsupportedOperationException("issue [server]");
    }

    /**
     * The upgrades by component. Every component has a list, empty when it has no upgrades, and
     * callers may change it.
     */
    public Map<String, List<Upgrade>> findUpgrades() {
        throw new UnsupportedOperationException("issue [server]");
    }

    /**
     * @throws UpgradeRejectedException when the user does not want the upgrades
     */
    public void askForUpgrade() {
        throw new UnsupportedOperationException("issue [server]");
    }

    public void autoUpgrade() {
        throw new UnsupportedOperationException("issue [server]");
    }
}
