package com.torrotro.xlrelease.service;

import com.torrotro.deployit.plugin.api.reflect.Type;

public interface CiIdService {

    /**
     * A new id under the parent for an item of the type, such as "Applications/Release1/Phase123".
     */
    String getUniqueId(Type type, String parentId);
}
