/*
 * Variable holding a string-to-string map that keeps insertion order, starting empty.
 */
package com.torrotro.xlrelease.domain.variables;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapStringStringVariable extends Variable {

    private Map<String, String> value = new LinkedHashMap<>();

    @Override
    public Map<String, String> getValue() {
        return value;
    }

    public void setValue(Map<String, String> value) {
        this.value = value;
    }

    @Override
    public void setUntypedValue(Object value) {
        // A fresh map each time, so null or any value that is not a map leaves the variable empty.
        this.value = new LinkedHashMap<>();
        if (value instanceof Map) {
            ((Map<?, ?>) value).forEach((k, v) -> this.value.put(String.valueOf(k), v == null ? null : v.toString()));
        }
    }
}
