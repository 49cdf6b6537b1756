package com.torrotro.xlrelease.repository;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Works on a CI and its child CIs: the CIs in its properties that have no id or an id under its
 * own, as in its JSON form. Other CIs in its properties are references and are left alone.
 */
public class CiHelper {

    /**
     * Applies the action to each property of the CI that the filter accepts.
     */
    public static void forFields(ConfigurationItem ci, Predicate<PropertyDescriptor> filter, BiConsumer<ConfigurationItem, PropertyDescriptor> action) {
        ci.getType().getDescriptor().getPropertyDescriptors().stream().filter(filter).forEach(pd -> action.accept(ci, pd));
    }

    /**
     * Clears the $token of the CI and of its child CIs.
     */
    public static void eraseTokens(ConfigurationItem ci) {
        visit(ci, item -> item.set$token(null));
    }

    /**
     * Gives the CI the new id, and its child CIs ids under it.
     */
    public static void rewriteWithNewId(ConfigurationItem ci, String newId) {
        String oldId = ci.getId();
        List<ConfigurationItem> items = new ArrayList<>();
        visit(ci, items::add);
        for (ConfigurationItem item : items) {
            if (item == ci) {
                item.setId(newId);
            } else if (item.getId() != null && item.getId().startsWith(oldId + "/")) {
                item.setId(newId + item.getId().substring(oldId.length()));
            }
        }
    }

    /**
     * Gives the child CIs that have no id yet an id under the CI, e.g. "Configuration/Custom/Configuration1/HttpHeader2".
     */
    public static void fixUpInternalReferences(ConfigurationItem ci) {
        List<ConfigurationItem> children = children(ci);
        for (int i = 0; i < children.size(); i++) {
            ConfigurationItem child = children.get(i);
            if (child.getId() == null) {
                child.setId(ci.getId() + "/" + child.getType().getName() + (i + 1));
            }
            fixUpInternalReferences(child);
        }
    }

    public static void visit(ConfigurationItem ci, Consumer<ConfigurationItem> action) {
        action.accept(ci);
        children(ci).forEach(child -> visit(child, action));
    }

    private static List<ConfigurationItem> children(ConfigurationItem ci) {
        List<ConfigurationItem> children = new ArrayList<>();
        for (ConfigurationItem item : itemsIn(ci)) {
            if (item.getId() == null || ci.getId() != null && item.getId().startsWith(ci.getId() + "/")) {
                children.add(item);
            }
        }
        return children;
    }

    /**
     * The CIs in the properties of the CI, children and references.
     */
    static List<ConfigurationItem> itemsIn(ConfigurationItem ci) {
        List<ConfigurationItem> items = new ArrayList<>();
        for (PropertyDescriptor property : ci.getType().getDescriptor().getPropertyDescriptors()) {
            Object value = property.get(ci);
            if (value != null && (property.getKind() == PropertyKind.CI || property.getKind() == PropertyKind.LIST_OF_CI || property.getKind() == PropertyKind.SET_OF_CI)) {
                for (Object item : value instanceof Collection ? (Collection<?>) value : List.of(value)) {
                    items.add((ConfigurationItem) item);
                }
            }
        }
        return items;
    }
}
