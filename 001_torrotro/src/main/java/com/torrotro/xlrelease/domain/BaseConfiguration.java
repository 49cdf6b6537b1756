package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/**
 * What is kept under "Configuration": settings, shared configurations, variables and the like.
 */
public class BaseConfiguration extends BaseConfigurationItem {
}
