/*
 * Base of the typed variables: each subclass stores a value of its own type and converts untyped
 * input, while this class holds the shared settings, the emptiness check and the parsing of ${key}
 * placeholders. setValueProvider links a provider back to its variable, so the two point at each
 * other.
 */
package com.torrotro.xlrelease.domain.variables;

import com.torrotro.xlrelease.domain.BaseConfiguration;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A variable of a release or a global one, named ${key} where it is used. Each kind holds a value
 * of its own type.
 */
public abstract class Variable extends BaseConfiguration {

    /**
     * Matches ${...} that contains one or more characters other than $, { or }; group 1 is the
     * key. In "${a${b}}" the match at the start fails at the inner $, so only "b" is found.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^${}]+)}");

    private String key;
    private String label;
    private String description;
    /**
     * A new variable requires a value and is shown at release start unless these are switched off.
     */
    private boolean requiresValue = true;
    private boolean showOnReleaseStart = true;
    private ScriptValueProviderConfiguration valueProvider;

    public abstract Object getValue();

    /**
     * Sets the value from an object of another type, e.g. a script result.
     */
    public abstract void setUntypedValue(Object value);

    public boolean isValueEmpty() {
        Object value = getValue();
        // Counts as empty when null, an empty string, an empty collection or an empty map; false
        // or 0 are never empty.
        return value == null || value instanceof String && ((String) value).isEmpty()
                || value instanceof Collection && ((Collection<?>) value).isEmpty()
                || value instanceof Map && ((Map<?, ?>) value).isEmpty();
    }

    public boolean isPassword() {
        return false;
    }

    /**
     * The keys of the ${key} placeholders in a text.
     */
    public static Set<String> keysIn(String text) {
        // A LinkedHashSet keeps first-seen order and drops repeats: "${a} ${b} ${a}" gives [a, b].
        Set<String> keys = new LinkedHashSet<>();
        Matcher matcher = PLACEHOLDER.matcher(text);
        while (matcher.find()) {
            keys.add(matcher.group(1));
        }
        return keys;
    }

    /**
     * "${key}" and "key" both give "key".
     */
    public static String keyOf(String keyOrPlaceholder) {
        Matcher matcher = PLACEHOLDER.matcher(keyOrPlaceholder);
        // matches() needs the whole text to be a single placeholder, so "x${a}" is returned
        // unchanged.
        return matcher.matches() ? matcher.group(1) : keyOrPlaceholder;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean getRequiresValue() {
        return requiresValue;
    }

    public void setRequiresValue(boolean requiresValue) {
        this.requiresValue = requiresValue;
    }

    public boolean getShowOnReleaseStart() {
        return showOnReleaseStart;
    }

    public void setShowOnReleaseStart(boolean showOnReleaseStart) {
        this.showOnReleaseStart = showOnReleaseStart;
    }

    public ScriptValueProviderConfiguration getValueProvider() {
        return valueProvider;
    }

    public void setValueProvider(ScriptValueProviderConfiguration valueProvider) {
        this.valueProvider = valueProvider;
        // Only a non-null provider gets the back link to this variable.
        if (valueProvider != null) {
            valueProvider.setVariable(this);
        }
    }
}
