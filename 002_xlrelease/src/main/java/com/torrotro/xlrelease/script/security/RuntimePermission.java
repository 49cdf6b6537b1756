package com.torrotro.xlrelease.script.security;

import java.security.BasicPermission;

/**
 * A runtime permission that a script policy file can grant to sandboxed scripts.
 */
public final class RuntimePermission extends BasicPermission {

    public RuntimePermission(String name, String actions) {
        super(name, actions);
    }
}
