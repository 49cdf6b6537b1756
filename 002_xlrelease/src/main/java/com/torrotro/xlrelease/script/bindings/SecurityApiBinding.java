package com.torrotro.xlrelease.script.bindings;

/**
 * The security API that scripts see under NAME.
 */
public class SecurityApiBinding {

    public static final String NAME = "securityApi";
}
