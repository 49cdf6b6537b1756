package com.torrotro.deployit.plugin.api.reflect;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A property of a type: a field of its Java class, or a synthetic property held in the item's
 * synthetic properties. A field is set through its public setter where it has one, so that the
 * setter can link the value to the item.
 */
public class PropertyDescriptor {

    private final String name;
    private final PropertyKind kind;
    private final Field field;
    private final Method setter;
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
        this.setter = field == null ? null : setterOf(field);
        if (field != null) {
            field.setAccessible(true);
            // A String field named "password" or "...Password" holds a password
            this.password = field.getType() == String.class && name.toLowerCase().endsWith("password");
        }
    }

    private static Method setterOf(Field field) {
        try {
            return field.getDeclaringClass().getMethod("set" + Character.toUpperCase(field.getName().charAt(0)) + field.getName().substring(1), field.getType());
        } catch (NoSuchMethodException e) {
            return null;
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

    /**
     * The Java class of the values of a field property; null for a synthetic property.
     */
    public Class<?> getPropertyClass() {
        return field != null ? field.getType() : null;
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
            if (setter != null) {
                setter.invoke(item, value);
            } else {
                field.set(item, value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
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
