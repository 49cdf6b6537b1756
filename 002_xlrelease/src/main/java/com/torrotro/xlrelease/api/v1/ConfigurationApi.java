/*
 * Declares searches of configuration items by type name and title; one overload also takes a
 * folder id.
 */
package com.torrotro.xlrelease.api.v1;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.List;

public interface ConfigurationApi {

    List<? extends ConfigurationItem> searchByTypeAndTitle(String configurationType, String title);

    List<? extends ConfigurationItem> searchByTypeAndTitle(String configurationType, String title, String folderId);
}
