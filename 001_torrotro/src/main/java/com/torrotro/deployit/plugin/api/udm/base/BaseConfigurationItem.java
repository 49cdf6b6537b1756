/*
 * Base class for items. It keeps the id, an optional explicit type, the $token and a map of
 * synthetic property values. Named property access goes through the type's descriptor, so
 * getProperty and setProperty reach plain fields and synthetic values alike. Equality needs a
 * non-null id and the same type.
 */
package com.torrotro.deployit.plugin.api.udm.base;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A configuration item with its id, its type (a synthetic type shares the Java class of the type
 * that it extends), the token of its stored version, and the values of its synthetic properties.
 */
public abstract class BaseConfigurationItem implements ConfigurationItem {

    /**
     * The fields are transient, so Java serialization skips them.
     */
    private transient String id;
    private transient Type type;
    private transient String $token;
    private transient Map<String, Object> syntheticProperties = new HashMap<>();

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public Type getType() {
        // When no type has been set, the type comes from the class. A synthetic type must be set
        // explicitly, or the item reports its Java class's type.
        return type != null ? type : Type.valueOf(getClass());
    }

    public void setType(Type type) {
        this.type = type;
    }

    @Override
    public String get$token() {
        return $token;
    }

    @Override
    public void set$token(String token) {
        this.$token = token;
    }

    public Map<String, Object> getSyntheticProperties() {
        return syntheticProperties;
    }

    public boolean hasProperty(String name) {
        // This looks at the descriptor of the current type, so it depends on setType having been
        // called for synthetic types.
        return getType().getDescriptor().getPropertyDescriptor(name) != null;
    }

    @SuppressWarnings("unchecked")
    public <T> T getProperty(String name) {
        // The cast is unchecked. A wrong T only fails later, when the caller uses the value.
        return (T) propertyDescriptor(name).get(this);
    }

    public void setProperty(String name, Object value) {
        propertyDescriptor(name).set(this, value);
    }

    private PropertyDescriptor propertyDescriptor(String name) {
        PropertyDescriptor propertyDescriptor = getType().getDescriptor().getPropertyDescriptor(name);
        if (propertyDescriptor == null) {
            // An unknown name fails here, before any field or map is touched.
            throw new IllegalArgumentException(String.format("Type %s has no property %s", getType(), name));
        }
        return propertyDescriptor;
    }

    @Override
    public boolean equals(Object o) {
        // Two distinct objects without an id are never equal. An object is still equal to itself
        // through the identity check.
        return o == this || o instanceof BaseConfigurationItem && id != null && id.equals(((BaseConfigurationItem) o).id)
                && getType().equals(((BaseConfigurationItem) o).getType());
    }

    @Override
    public int hashCode() {
        // The hash uses only the id. Items that are equal share an id, so they also share a hash.
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return getType() + "[" + id + "]";
    }
}
