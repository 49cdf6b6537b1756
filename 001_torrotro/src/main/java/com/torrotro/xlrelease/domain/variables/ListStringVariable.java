/*
 * Variable holding a list of strings, starting as an empty list.
 */
package com.torrotro.xlrelease.domain.variables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ListStringVariable extends Variable {

    private List<String> value = new ArrayList<>();

    @Override
    public List<String> getValue() {
        return value;
    }

    public void setValue(List<String> value) {
        this.value = value;
    }

    @Override
    public void setUntypedValue(Object value) {
        // Always starts from a fresh list, so null gives an empty list and the previous list is
        // left untouched.
        this.value = new ArrayList<>();
        // Each element of a collection becomes its text, and a null element becomes "null"; any
        // other non-null object becomes a one-item list.
        if (value instanceof Collection) {
            ((Collection<?>) value).forEach(element -> this.value.add(String.valueOf(element)));
        } else if (value != null) {
            this.value.add(value.toString());
        }
    }
}
