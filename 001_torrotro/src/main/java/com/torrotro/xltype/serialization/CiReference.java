package com.torrotro.xltype.serialization;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.List;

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

    public void set(List<ConfigurationItem> resolvedCIs) {
        throw new UnsupportedOperationException("issue [json]");
    }
}
