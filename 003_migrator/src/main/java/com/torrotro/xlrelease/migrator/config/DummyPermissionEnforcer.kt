/*
 * Permission enforcer whose overridden checks all return true. This covers the logged-in user with
 * or without a configuration item, an explicit authentication, and admin status.
 */
package com.torrotro.xlrelease.migrator.config

import com.torrotro.deployit.security.PermissionEnforcer
import com.torrotro.deployit.security.permission.Permission
import org.springframework.security.core.Authentication

@Suppress("UNUSED")
class DummyPermissionEnforcer : PermissionEnforcer(null, null) {
    override fun hasLoggedInUserPermission(vararg permissions: Permission?) = true
    override fun hasLoggedInUserPermission(permission: Permission?, onConfigurationItem: String?) = true
    override fun hasLoggedInUserPermission(permissions: MutableList<Permission>?, onConfigurationItem: String?) = true
    /**
     * The admin check answers true for any authentication, including null.
     */
    override fun isAdmin(auth: Authentication?) = true
    override fun isCurrentUserAdmin() = true
    override fun hasPermission(authentication: Authentication?, vararg permissions: Permission?) = true
}
