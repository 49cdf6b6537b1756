package com.torrotro.xlrelease.repository;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.function.BiConsumer;
import java.util.function.Predicate;

public class CiHelper {

    /**
     * Applies the action to each property of the CI that the filter accepts.
     */
    public static void forFields(ConfigurationItem ci, Predicate<PropertyDescriptor> filter, BiConsumer<ConfigurationItem, PropertyDescriptor> action) {
        throw new UnsupportedOperationException("issue [json]");
    }

    /**
     * Clears the $token of the CI and of its child CIs.
     */
    public static void eraseTokens(ConfigurationItem ci) {
        throw new UnsupportedOperationException("issue [json]");
    }

    /**
     * Gives the CI the new id, and its child CIs ids under it.
     */
    public static void rewriteWithNewId(ConfigurationItem ci, String newId) {
        throw new UnsupportedOperationException("issue [json]");
    }

    public static void fixUpInternalReferences(ConfigurationItem ci) {
        throw new UnsupportedOperationException("issue [json]");
    }
}
