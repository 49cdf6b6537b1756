package com.torrotro.xlrelease.repository;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.List;

/**
 * Deep copies of configuration items, with their children.
 */
public class CiCloneHelper {

    public static <T extends ConfigurationItem> T cloneCi(T ci) {
        throw new UnsupportedOperationException("issue [json]");
    }

    public static <T extends ConfigurationItem> List<T> cloneCis(List<T> cis) {
        throw new UnsupportedOperationException("issue [json]");
    }
}
