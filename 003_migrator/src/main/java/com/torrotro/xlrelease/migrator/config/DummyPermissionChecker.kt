/*
 * Permission checker that answers every global permission check with true, with all eight
 * constructor arguments passed as null.
 */
package com.torrotro.xlrelease.migrator.config

import com.torrotro.deployit.security.permission.Permission
import com.torrotro.xlrelease.security.PermissionChecker

@Suppress("UNUSED")
class DummyPermissionChecker : PermissionChecker(null, null, null, null, null, null, null, null) {
    override fun hasGlobalPermission(permission: Permission?) = true
}
