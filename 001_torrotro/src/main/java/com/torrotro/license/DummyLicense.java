package com.torrotro.license;

/**
 * The licence of a service that checks none.
 */
public class DummyLicense implements License {

    public static DummyLicense create() {
        return new DummyLicense();
    }
}
