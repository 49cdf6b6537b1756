package com.torrotro.deployit.plugin.api.reflect;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.lang.reflect.Field;

/**
 * A property of a type: a field of its Java class, or a synthetic property held in the item's
 * synthetic properties.
 */
public class PropertyDescriptor {

    private final String name;
    private final PropertyKind kind;
    private final Field field;
    private final Type referencedType;
    private String category;
    private String label;
    private boolean password;
    private String defaultValue;

    PropertyDescriptor(String name, PropertyKind kind, Field field, Type referencedType) {
        this.name = name;
        this.kind = kind;
        this.field = field;
        this.referencedType = referencedType;
        if (field != null) {
            field.setAccessible(true);
        }
    }

    public String getName() {
        return name;
    }

    public PropertyKind getKind() {
        return kind;
    }

    /**
     * The type of the items that a CI, set or list of CIs property holds.
     */
    public Type getReferencedType() {
        return referencedType;
    }

    public String getCategory() {
        return category;
    }

    public String getLabel() {
        return label;
    }

    public boolean isPassword() {
        return password;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public Object get(ConfigurationItem item) {
        if (field == null) {
            return ((BaseConfigurationItem) item).getSyntheticProperties().get(name);
        }
        try {
            return field.get(item);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public void set(ConfigurationItem item, Object value) {
        if (field == null) {
            ((BaseConfigurationItem) item).getSyntheticProperties().put(name, value);
            return;
        }
        try {
            if (value == null && field.getType().isPrimitive()) {
                value = field.getType() == boolean.class ? Boolean.FALSE : 0;
            }
            field.set(item, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    void setCategory(String category) {
        this.category = category;
    }

    void setLabel(String label) {
        this.label = label;
    }

    void setPassword(boolean password) {
        this.password = password;
    }

    void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public String toString() {
        return name;
    }
}
