package com.torrotro.xlrelease.repository;

public interface SecuredCis {

    /**
     * The release or folder whose permissions apply to the given id: the nearest one, going up
     * from the id, that holds permissions of its own.
     */
    SecuredCi getEffectiveSecuredCi(String id);

    /**
     * Marks whether the release or folder holds permissions of its own.
     */
    void setSecured(String containerId, boolean secured);
}
