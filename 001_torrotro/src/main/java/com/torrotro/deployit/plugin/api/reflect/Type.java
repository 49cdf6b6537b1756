/*
 * Interned names of configuration item types, split at the last dot into a prefix and a simple
 * name. Both valueOf factories go through one cache, so asking twice for the same name returns the
 * same object. Descriptor and subtype lookups are handed to DescriptorRegistry.
 */
package com.torrotro.deployit.plugin.api.reflect;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The name of a configuration item type, "prefix.SimpleName". A Java class has the prefix "core"
 * in the platform's packages and "xlrelease" elsewhere.
 */
public final class Type {

    /**
     * Holds one Type per full name string. Entries are only ever added, never removed.
     */
    private static final Map<String, Type> TYPES = new ConcurrentHashMap<>();

    private final String prefix;
    private final String name;

    private Type(String prefix, String name) {
        this.prefix = prefix;
        this.name = name;
    }

    public static Type valueOf(String typeName) {
        int dot = typeName.lastIndexOf('.');
        // The split uses the last dot, so "a.b.C" gives prefix "a.b" and name "C". A name with no
        // dot, or one that starts or ends with the dot, is rejected.
        if (dot <= 0 || dot == typeName.length() - 1) {
            throw new IllegalArgumentException("Type name must be of the form prefix.Name: " + typeName);
        }
        return TYPES.computeIfAbsent(typeName, n -> new Type(n.substring(0, dot), n.substring(dot + 1)));
    }

    public static Type valueOf(Class<?> clazz) {
        // The check is on the fully qualified class name, but the type uses only the simple name.
        // Two classes with the same simple name under one prefix therefore map to the same type.
        String prefix = clazz.getName().startsWith("com.torrotro.deployit.") ? "core" : "xlrelease";
        return valueOf(prefix + "." + clazz.getSimpleName());
    }

    public String getPrefix() {
        return prefix;
    }

    public String getName() {
        return name;
    }

    public Descriptor getDescriptor() {
        return DescriptorRegistry.getDescriptor(this);
    }

    /**
     * True for this type and for every type that extends it.
     */
    public boolean instanceOf(Type other) {
        // Subtypes come from the registry, so this gives the right answer only for types the
        // registry knows.
        return equals(other) || DescriptorRegistry.getSubtypes(other).contains(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Type && ((Type) o).prefix.equals(prefix) && ((Type) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(prefix, name);
    }

    @Override
    @JsonValue
    public String toString() {
        // @JsonValue makes Jackson write a Type as this single string.
        return prefix + "." + name;
    }
}
