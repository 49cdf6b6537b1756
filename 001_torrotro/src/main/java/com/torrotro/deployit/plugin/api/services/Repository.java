package com.torrotro.deployit.plugin.api.services;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

/**
 * Where configuration items that are referenced by id are read from.
 */
public interface Repository {

    <T extends ConfigurationItem> T read(String id);
}
