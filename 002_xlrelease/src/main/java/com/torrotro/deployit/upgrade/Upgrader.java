package com.torrotro.deployit.upgrade;

import com.torrotro.deployit.server.api.upgrade.Upgrade;
import com.torrotro.deployit.server.api.upgrade.Version;
import com.torrotro.xlplatform.upgrade.UpgraderHelper;
import com.torrotro.xlplatform.upgrade.sql.SqlRepositoryVersionService;
import com.torrotro.xlrelease.upgrade.Components;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Finds and runs the upgrades of the stored data: the Upgrade beans, by the component of their
 * version.
 */
@Component
public class Upgrader {
    private static final Logger logger = LoggerFactory.getLogger(Upgrader.class);

    private final SqlRepositoryVersionService versionService;
    private List<Upgrade> upgrades = new ArrayList<>();

    @Autowired
    public Upgrader(SqlRepositoryVersionService versionService) {
        this.versionService = versionService;
    }

    @Autowired(required = false)
    public void setUpgrades(List<Upgrade> upgrades) {
        this.upgrades = upgrades;
    }

    public Version getComponentVersion(String component) {
        return versionService.readVersionOfComponent(component);
    }

    /**
     * The upgrades by component. Every component has a list, empty when it has no upgrades, and
     * callers may change it.
     */
    public Map<String, List<Upgrade>> findUpgrades() {
        Map<String, List<Upgrade>> byComponent = new HashMap<>();
        byComponent.put(Components.XL_RELEASE_COMPONENT, new ArrayList<>());
        upgrades.forEach(upgrade -> byComponent.computeIfAbsent(upgrade.upgradeVersion().getComponent(), c -> new ArrayList<>()).add(upgrade));
        return byComponent;
    }

    /**
     * @throws UpgradeRejectedException when the user does not want the upgrades
     */
    public void askForUpgrade() {
        System.out.println("The stored data must be upgraded. Have you made a backup of the repository and do you want to upgrade now? [yes/no]");
        String answer;
        try {
            answer = new BufferedReader(new InputStreamReader(System.in)).readLine();
        } catch (IOException e) {
            answer = null;
        }
        if (answer == null || !answer.trim().equalsIgnoreCase("yes")) {
            throw new UpgradeRejectedException("The upgrade was not accepted");
        }
    }

    /**
     * Runs the upgrades that are newer than each component's stored version and stores the
     * version of the last one. A component without a stored version gets the newest version
     * without upgrades: its data is new.
     */
    public void autoUpgrade() {
        findUpgrades().forEach((component, componentUpgrades) -> {
            Version stored = getComponentVersion(component);
            List<Upgrade> applicable = stored == null ? new ArrayList<>() : UpgraderHelper.filterApplicable(componentUpgrades, stored);
            for (Upgrade upgrade : applicable) {
                logger.info("Upgrading {} to {}", component, upgrade.upgradeVersion().getVersion());
                if (!upgrade.doUpgrade()) {
                    throw new IllegalStateException("The upgrade of " + component + " to " + upgrade.upgradeVersion().getVersion() + " failed");
                }
                versionService.storeVersionOfComponent(upgrade.upgradeVersion());
            }
            if (stored == null) {
                componentUpgrades.stream().map(Upgrade::upgradeVersion).max(Version::compareTo).ifPresent(versionService::storeVersionOfComponent);
            }
        });
    }
}
