package com.torrotro.xlplatform.spring;

import java.util.Map;

/**
 * The objects that every Jython script of the server gets bound by name.
 */
public class JythonBindingsHolder {

    private static Map<String, Object> bindings;

    public static void setBindings(Map<String, Object> bindings) {
        JythonBindingsHolder.bindings = bindings;
    }

    public static Map<String, Object> getBindings() {
        return bindings;
    }
}
