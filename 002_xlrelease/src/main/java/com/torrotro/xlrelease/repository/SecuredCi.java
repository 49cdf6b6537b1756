package com.torrotro.xlrelease.repository;

/**
 * A release or folder that holds permissions, with the uid that its permissions are stored under.
 */
public class SecuredCi {
    private final String id;
    private final String securityUid;

    public SecuredCi(String id, String securityUid) {
        this.id = id;
        this.securityUid = securityUid;
    }

    public String getId() {
        return id;
    }

    public String getSecurityUid() {
        return securityUid;
    }
}
