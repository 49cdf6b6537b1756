package com.torrotro.xlplatform.upgrade;

import com.torrotro.deployit.server.api.upgrade.Upgrade;
import com.torrotro.deployit.server.api.upgrade.Version;

import java.util.List;

public class UpgraderHelper {

    /**
     * The upgrades that are newer than the data version, in the order of their versions.
     */
    public static List<Upgrade> filterApplicable(List<Upgrade> upgrades, Version dataVersion) {
        throw new UnsupportedOperationException("issue [server]");
    }
}
