/*
 * Null-safe blank checks: null, empty and whitespace-only strings all count as blank.
 */
package com.torrotro.deployit.booter.local.utils;

public class Strings {

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean isNotBlank(String value) {
        return !isBlank(value);
    }
}
