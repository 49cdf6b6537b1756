package com.torrotro.deployit.core.xml;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xltype.serialization.CiReader;
import com.torrotro.xltype.serialization.CiReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts configuration items to and from their serialized form, with password properties
 * encrypted. The items that it reads and their references to other items are kept until the
 * references are resolved.
 */
public class PasswordEncryptingCiConverter {

    private final List<CiReference> references = new ArrayList<>();
    private final Map<String, ConfigurationItem> readCIs = new HashMap<>();

    protected void readStringProperty(ConfigurationItem configurationItem, PropertyDescriptor propertyDescriptor, CiReader reader) {
        throw new UnsupportedOperationException("issue [json]");
    }

    public void resolveReferences(Repository repository) {
        throw new UnsupportedOperationException("issue [json]");
    }

    protected List<CiReference> getReferences() {
        return references;
    }

    protected Map<String, ConfigurationItem> getReadCIs() {
        return readCIs;
    }
}
