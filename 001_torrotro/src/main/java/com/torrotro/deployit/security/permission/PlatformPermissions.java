/*
 * Loading this class registers "admin", after which Permission.find("admin") returns ADMIN.
 */
package com.torrotro.deployit.security.permission;

public class PlatformPermissions {

    public static final Permission ADMIN = new Permission("admin");
}
