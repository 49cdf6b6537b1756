/*
 * Orders the data versions of a component by the numbers of their dotted parts; the component name
 * plays no part in the comparison.
 */
package com.torrotro.deployit.server.api.upgrade;

/**
 * The version of a component's data, e.g. "8.5.0"; versions compare by their numbers.
 */
public class Version implements Comparable<Version> {

    private final String component;
    private final String version;

    private Version(String component, String version) {
        this.component = component;
        this.version = version;
    }

    public static Version valueOf(String component, String version) {
        return new Version(component, version);
    }

    public String getComponent() {
        return component;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public int compareTo(Version other) {
        // Parts compare in pairs up to the longer version, and a missing part counts as 0: "8.5"
        // equals "8.5.0", and "8.10" is above "8.9.3".
        String[] these = version.split("\\.");
        String[] those = other.version.split("\\.");
        for (int i = 0; i < Math.max(these.length, those.length); i++) {
            int difference = Integer.compare(number(these, i), number(those, i));
            if (difference != 0) {
                return difference;
            }
        }
        return 0;
    }

    private static int number(String[] parts, int i) {
        // Keeps the leading digits of a part: both "0-rc1" and "x2" give 0, and more digits than
        // an int holds make parseInt throw NumberFormatException.
        String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
