package com.torrotro.xlrelease.service;

import com.torrotro.deployit.plugin.api.reflect.Type;

import org.springframework.stereotype.Service;

@Service
public class SqlCiIdService implements CiIdService {

    @Override
    public String getUniqueId(Type type, String parentId) {
        throw new UnsupportedOperationException("issue [sql]");
    }
}
