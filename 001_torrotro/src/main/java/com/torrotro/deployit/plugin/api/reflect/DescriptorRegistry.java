/*
 * Static registry mapping each Type to its Descriptor. register builds descriptors for Java
 * classes, from the topmost registered superclass down. registerSynthetic builds one from an XML
 * element on top of a supertype that must already be registered. getDescriptor, exists and
 * getSubtypes only read the map. Each put replaces any earlier descriptor for the same type.
 */
package com.torrotro.deployit.plugin.api.reflect;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The descriptors of every registered type, filled by LocalBooter.
 */
public final class DescriptorRegistry {

    private static final Map<Type, Descriptor> DESCRIPTORS = new ConcurrentHashMap<>();

    private DescriptorRegistry() {
    }

    public static Descriptor getDescriptor(Type type) {
        Descriptor descriptor = DESCRIPTORS.get(type);
        if (descriptor == null) {
            // An unknown type throws rather than returning null; use exists to test first.
            throw new IllegalArgumentException("Unknown type " + type);
        }
        return descriptor;
    }

    public static boolean exists(Type type) {
        return DESCRIPTORS.containsKey(type);
    }

    /**
     * Every type that extends the given one, directly or not; the type itself is not listed.
     */
    public static Collection<Type> getSubtypes(Type type) {
        // The set drops duplicates; its order follows the map's iteration, which ConcurrentHashMap
        // does not fix.
        Set<Type> subtypes = new LinkedHashSet<>();
        for (Descriptor descriptor : DESCRIPTORS.values()) {
            Type superType = descriptor.getSuperType();
            // Walks up the supertype chain until it meets the given type or runs out. Example:
            // with C extends B extends A, getSubtypes(A) lists B and C. An unregistered supertype
            // ends the walk.
            while (superType != null && !superType.equals(type)) {
                superType = DESCRIPTORS.containsKey(superType) ? DESCRIPTORS.get(superType).getSuperType() : null;
            }
            if (superType != null) {
                subtypes.add(descriptor.getType());
            }
        }
        return subtypes;
    }

    /**
     * Registers a Java class of configuration items, and its superclasses first.
     */
    public static Descriptor register(Class<?> clazz) {
        Type type = Type.valueOf(clazz);
        // Returning the existing descriptor lets the recursive call and LocalBooter's list overlap
        // without rebuilding anything.
        if (DESCRIPTORS.containsKey(type)) {
            return DESCRIPTORS.get(type);
        }
        Class<?> superclass = clazz.getSuperclass();
        Descriptor superDescriptor = null;
        // Only configuration-item superclasses become supertypes, and those in a package ending
        // ".udm.base" are skipped. A class extending BaseConfigurationItem directly therefore gets
        // no supertype.
        if (superclass != null && ConfigurationItem.class.isAssignableFrom(superclass) && !superclass.getPackage().getName().endsWith(".udm.base")) {
            superDescriptor = register(superclass);
        }
        // The superclass is registered first because the constructor copies its properties.
        Descriptor descriptor = Descriptor.forClass(clazz, superDescriptor);
        DESCRIPTORS.put(type, descriptor);
        return descriptor;
    }

    /**
     * Registers a synthetic type from its synthetic.xml element, for example
     * {@code <type type="xlrelease.MyTask" extends="xlrelease.CustomScriptTask"><property name="url" category="input"/></type>}.
     */
    public static Descriptor registerSynthetic(Element element) {
        Type type = Type.valueOf(element.getAttribute("type"));
        // Throws for an unregistered supertype; LocalBooter calls this only after exists holds.
        Descriptor superDescriptor = getDescriptor(Type.valueOf(element.getAttribute("extends")));
        // A synthetic type reuses its supertype's Java class; newInstance later sets the synthetic
        // type on each item.
        Descriptor descriptor = new Descriptor(type, superDescriptor.getClazz(), superDescriptor,
                Boolean.parseBoolean(element.getAttribute("virtual")), attribute(element, "label"));
        // Finds property elements at any depth below the type element.
        NodeList properties = element.getElementsByTagName("property");
        for (int i = 0; i < properties.getLength(); i++) {
            Element property = (Element) properties.item(i);
            // A property without a kind is a STRING. The kind is upper-cased, so "list_of_string"
            // maps to LIST_OF_STRING; an unknown name throws IllegalArgumentException.
            String kind = attribute(property, "kind");
            String referencedType = attribute(property, "referenced-type");
            // The field is null because synthetic properties have no Java field behind them.
            PropertyDescriptor propertyDescriptor = new PropertyDescriptor(property.getAttribute("name"),
                    kind == null ? PropertyKind.STRING : PropertyKind.valueOf(kind.toUpperCase()), null,
                    referencedType == null ? null : Type.valueOf(referencedType));
            propertyDescriptor.setCategory(attribute(property, "category"));
            propertyDescriptor.setLabel(attribute(property, "label"));
            // Any value other than "true", ignoring case, gives false; an absent attribute does
            // too.
            propertyDescriptor.setPassword(Boolean.parseBoolean(property.getAttribute("password")));
            propertyDescriptor.setDefaultValue(attribute(property, "default"));
            descriptor.add(propertyDescriptor);
        }
        DESCRIPTORS.put(type, descriptor);
        return descriptor;
    }

    private static String attribute(Element element, String name) {
        // Gives null for an absent attribute, so callers can apply their own fallback.
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }
}
