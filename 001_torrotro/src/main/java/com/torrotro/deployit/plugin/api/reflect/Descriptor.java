/*
 * Describes one type: its name, Java class, supertype name, whether it is virtual, and its ordered
 * properties. forClass builds a descriptor by reflecting over a class's declared fields and
 * mapping each field's Java type to a PropertyKind. DescriptorRegistry.registerSynthetic builds
 * one directly and adds properties through add. Supertype properties are copied in at
 * construction, so a property of the same name added later replaces the inherited one. newInstance
 * creates items of the type and applies default values.
 */
package com.torrotro.deployit.plugin.api.reflect;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the type system knows of a type: its Java class, its supertype and its properties. A
 * synthetic type uses the Java class of the type that it extends and adds properties to it.
 */
public class Descriptor {

    private final Type type;
    private final Class<?> javaClass;
    private final Type superType;
    private final boolean virtual;
    private final String label;
    /**
     * Inherited properties come first, in supertype order, then the type's own. Redeclaring a name
     * keeps its original position but swaps in the new descriptor.
     */
    private final Map<String, PropertyDescriptor> properties = new LinkedHashMap<>();

    Descriptor(Type type, Class<?> javaClass, Descriptor superDescriptor, boolean virtual, String label) {
        this.type = type;
        this.javaClass = javaClass;
        // Only the supertype's Type is kept; DescriptorRegistry.getSubtypes walks chains by
        // looking each one up again.
        this.superType = superDescriptor != null ? superDescriptor.getType() : null;
        this.virtual = virtual;
        this.label = label;
        if (superDescriptor != null) {
            // The copy happens once, so properties added to the supertype afterward do not reach
            // this descriptor.
            properties.putAll(superDescriptor.properties);
        }
    }

    static Descriptor forClass(Class<?> clazz, Descriptor superDescriptor) {
        // An abstract class becomes virtual, so newInstance refuses it. Java-class descriptors get
        // no label.
        Descriptor descriptor = new Descriptor(Type.valueOf(clazz), clazz, superDescriptor, Modifier.isAbstract(clazz.getModifiers()), null);
        // getDeclaredFields covers only this class; inherited fields arrive through the copied
        // supertype properties.
        for (Field field : clazz.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            PropertyKind kind = kindOf(field);
            // Static fields, transient fields and fields with no mapped kind are not properties.
            if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && kind != null) {
                descriptor.add(new PropertyDescriptor(field.getName(), kind, field, referencedType(field, kind)));
            }
        }
        return descriptor;
    }

    void add(PropertyDescriptor propertyDescriptor) {
        properties.put(propertyDescriptor.getName(), propertyDescriptor);
    }

    public Type getType() {
        return type;
    }

    public Type getSuperType() {
        return superType;
    }

    public Class<?> getClazz() {
        return javaClass;
    }

    public boolean isVirtual() {
        return virtual;
    }

    public String getLabel() {
        return label;
    }

    public Collection<PropertyDescriptor> getPropertyDescriptors() {
        return properties.values();
    }

    public PropertyDescriptor getPropertyDescriptor(String name) {
        return properties.get(name);
    }

    @SuppressWarnings("unchecked")
    public <T extends ConfigurationItem> T newInstance(String id) {
        if (virtual) {
            throw new IllegalArgumentException("Cannot instantiate virtual type " + type);
        }
        try {
            // Needs an accessible no-argument constructor; otherwise the reflective failure
            // becomes an IllegalStateException.
            T item = (T) javaClass.getDeclaredConstructor().newInstance();
            item.setId(id);
            // Needed because synthetic types share their supertype's Java class; only a
            // BaseConfigurationItem carries a settable type.
            if (item instanceof BaseConfigurationItem) {
                ((BaseConfigurationItem) item).setType(type);
            }
            for (PropertyDescriptor property : properties.values()) {
                // Defaults are strings. "true" on a BOOLEAN becomes Boolean.TRUE and "3" on an
                // INTEGER becomes 3. A non-numeric INTEGER default throws NumberFormatException,
                // which the catch below does not cover.
                if (property.getDefaultValue() != null) {
                    property.set(item, defaultValue(property));
                }
            }
            return item;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot instantiate " + type, e);
        }
    }

    private static Object defaultValue(PropertyDescriptor property) {
        switch (property.getKind()) {
            case BOOLEAN:
                return Boolean.valueOf(property.getDefaultValue());
            case INTEGER:
                return Integer.valueOf(property.getDefaultValue());
            default:
                return property.getDefaultValue();
        }
    }

    /**
     * The checks run in order, and the first match wins. Any Map becomes MAP_STRING_STRING
     * whatever its type arguments. Examples: List<String> gives LIST_OF_STRING, and Set<Task>
     * gives SET_OF_CI when Task is a configuration item. List<Integer>, a raw List, or
     * Collection<String> gives null, so such a field is not a property.
     */
    private static PropertyKind kindOf(Field field) {
        Class<?> fieldType = field.getType();
        if (fieldType == boolean.class || fieldType == Boolean.class) {
            return PropertyKind.BOOLEAN;
        } else if (fieldType == int.class || fieldType == Integer.class) {
            return PropertyKind.INTEGER;
        } else if (fieldType == String.class) {
            return PropertyKind.STRING;
        } else if (fieldType.isEnum()) {
            return PropertyKind.ENUM;
        } else if (Date.class.isAssignableFrom(fieldType)) {
            return PropertyKind.DATE;
        } else if (ConfigurationItem.class.isAssignableFrom(fieldType)) {
            return PropertyKind.CI;
        } else if (Map.class.isAssignableFrom(fieldType)) {
            return PropertyKind.MAP_STRING_STRING;
        }
        Class<?> element = elementClass(field);
        boolean ofCis = element != null && ConfigurationItem.class.isAssignableFrom(element);
        if (element != String.class && !ofCis) {
            return null;
        } else if (List.class.isAssignableFrom(fieldType)) {
            return ofCis ? PropertyKind.LIST_OF_CI : PropertyKind.LIST_OF_STRING;
        } else if (Set.class.isAssignableFrom(fieldType)) {
            return ofCis ? PropertyKind.SET_OF_CI : PropertyKind.SET_OF_STRING;
        }
        return null;
    }

    /**
     * Only the first type argument counts, and only when it is a plain class; List<? extends X> or
     * List<T> give null.
     */
    private static Class<?> elementClass(Field field) {
        if (field.getGenericType() instanceof ParameterizedType) {
            java.lang.reflect.Type argument = ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
            if (argument instanceof Class) {
                return (Class<?>) argument;
            }
        }
        return null;
    }

    /**
     * For CI kinds, this is the field's own class, or the element class for lists and sets.
     */
    private static Type referencedType(Field field, PropertyKind kind) {
        if (kind == PropertyKind.CI) {
            return Type.valueOf(field.getType());
        } else if (kind == PropertyKind.LIST_OF_CI || kind == PropertyKind.SET_OF_CI) {
            return Type.valueOf(elementClass(field));
        }
        return null;
    }

    @Override
    public String toString() {
        return "Descriptor[" + type + "]";
    }
}
