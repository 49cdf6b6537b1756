package com.torrotro.xlrelease.upgrade;

/**
 * Names of the components whose data versions the repository keeps.
 */
public class Components {
    public static final String XL_RELEASE_COMPONENT = "xl-release";
}
