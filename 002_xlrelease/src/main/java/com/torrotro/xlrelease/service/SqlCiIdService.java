package com.torrotro.xlrelease.service;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.Task;
import org.springframework.stereotype.Service;

import java.util.UUID;

/**
 * New ids under a parent, named after the type ("Task" for every kind of task) with a random
 * unique part, e.g. "Applications/Release1/Phase3f2a...".
 */
@Service
public class SqlCiIdService implements CiIdService {

    @Override
    public String getUniqueId(Type type, String parentId) {
        String name = type.instanceOf(Type.valueOf(Task.class)) ? "Task" : type.getName();
        return parentId + "/" + name + UUID.randomUUID().toString().replace("-", "");
    }
}
