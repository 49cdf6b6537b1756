package com.torrotro.xlplatform.upgrade;

import com.torrotro.deployit.server.api.upgrade.Upgrade;
import com.torrotro.deployit.server.api.upgrade.Version;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class UpgraderHelper {

    /**
     * The upgrades that are newer than the data version, in the order of their versions.
     */
    public static List<Upgrade> filterApplicable(List<Upgrade> upgrades, Version dataVersion) {
        return upgrades.stream().filter(upgrade -> upgrade.upgradeVersion().compareTo(dataVersion) > 0)
                .sorted(Comparator.comparing(Upgrade::upgradeVersion)).collect(Collectors.toList());
    }
}
