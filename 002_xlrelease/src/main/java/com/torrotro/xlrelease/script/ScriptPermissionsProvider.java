package com.torrotro.xlrelease.script;

import com.torrotro.xlrelease.script.security.ScriptCodeSource;

import java.net.URISyntaxException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.security.URIParameter;

import org.springframework.stereotype.Component;

/**
 * The permissions that the configured script policy grants to sandboxed scripts.
 */
@Component
public class ScriptPermissionsProvider {

    /**
     * A Java policy file on the classpath (the home's conf/); without it scripts get no more than
     * the minimal permissions.
     */
    public static final String SCRIPT_POLICY = "script.policy";

    public PermissionCollection getScriptPermissions() {
        URL policyUrl = Thread.currentThread().getContextClassLoader().getResource(SCRIPT_POLICY);
        if (policyUrl == null) {
            return new Permissions();
        }
        try {
            return Policy.getInstance("JavaPolicy", new URIParameter(policyUrl.toURI())).getPermissions(new ScriptCodeSource());
        } catch (NoSuchAlgorithmException | URISyntaxException e) {
            throw new IllegalStateException("Cannot read " + policyUrl, e);
        }
    }
}
