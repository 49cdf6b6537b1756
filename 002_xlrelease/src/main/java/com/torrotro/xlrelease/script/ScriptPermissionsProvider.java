package com.torrotro.xlrelease.script;

import java.security.PermissionCollection;

import org.springframework.stereotype.Component;

/**
 * The permissions that the configured script policy grants to sandboxed scripts.
 */
@Component
public class ScriptPermissionsProvider {

    public PermissionCollection getScriptPermissions() {
        throw new UnsupportedOperationException("issue [scripts]");
    }
}
