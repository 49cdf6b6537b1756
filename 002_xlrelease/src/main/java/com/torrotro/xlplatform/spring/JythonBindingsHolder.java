package com.torrotro.xlplatform.spring;

import java.util.Map;

/**
 * The objects that every Jython script of the server gets bound by name.
 */
public class JythonBindingsHolder {

    public static void setBindings(Map<String, Object> bindings) {
        throw new UnsupportedOperationException("issue [server]");
    }

    public static Map<String, Object> getBindings() {
        throw new UnsupportedOperationException("issue [server]");
    }
}
