package com.torrotro.deployit.repository.core;

import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/**
 * A folder of the repository that only holds other configuration items.
 */
public class Directory extends BaseConfigurationItem {
}
