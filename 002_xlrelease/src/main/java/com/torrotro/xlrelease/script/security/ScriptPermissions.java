package com.torrotro.xlrelease.script.security;

import java.security.Permission;

public class ScriptPermissions {

    /**
     * Lets sandboxed scripts use the classes of a package ("java.util", "java.util.*") or a class.
     */
    public static Permission grantedClassAccess(String name) {
        return new RuntimePermission("accessClass." + name, null);
    }
}
