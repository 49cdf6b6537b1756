/*
 * Reads a configuration item by id and optionally resolves the references it holds.
 */
package com.torrotro.xlrelease.repository;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

public interface ResolvingRepository {

    <T extends ConfigurationItem> T read(String id, boolean resolveReferences);
}
