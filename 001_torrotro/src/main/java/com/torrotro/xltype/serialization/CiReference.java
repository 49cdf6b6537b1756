package com.torrotro.xltype.serialization;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * A property of a read configuration item that refers to other items by id, set once they are
 * resolved.
 */
public class CiReference {

    private final ConfigurationItem ci;
    private final PropertyDescriptor property;
    private final List<String> ids;

    public CiReference(ConfigurationItem ci, PropertyDescriptor property, List<String> ids) {
        this.ci = ci;
        this.property = property;
        this.ids = ids;
    }

    public ConfigurationItem getCi() {
        return ci;
    }

    public PropertyDescriptor getProperty() {
        return property;
    }

    public List<String> getIds() {
        return ids;
    }

    /**
     * Sets the resolved items, in the form of the property: one item, a list or a set. Items that
     * could not be resolved (null) are left out.
     */
    public void set(List<ConfigurationItem> resolvedCIs) {
        List<ConfigurationItem> items = resolvedCIs.stream().filter(Objects::nonNull).collect(Collectors.toList());
        switch (property.getKind()) {
            case CI:
                property.set(ci, items.isEmpty() ? null : items.get(0));
                break;
            case SET_OF_CI:
                property.set(ci, new LinkedHashSet<>(items));
                break;
            default:
                property.set(ci, items);
        }
    }
}
