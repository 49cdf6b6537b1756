/*
 * Checks that replaceAll swaps in the variables found in the map and leaves the other variables in
 * the text. It also checks that replaceAll adds the names of those unresolved variables to the
 * given set, and that it throws IllegalArgumentException for an unresolved variable when its last
 * argument is true. Lastly, it checks that containsOnlyVariable holds only for text that is a
 * single variable.
 */
package com.torrotro.xlrelease.variable;

import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class VariableHelperTest {

    @Test
    public void replacesKnownVariablesAndCollectsTheOthers() {
        Set<String> unresolved = new HashSet<>();
        assertEquals("deploy app to ${env}", VariableHelper.replaceAll("deploy ${name} to ${env}", Map.of("${name}", "app"), unresolved, false));
        // The map key carries the full ${name} form, but the set gets the bare name env, without
        // dollar sign or braces.
        assertEquals(Set.of("env"), unresolved);
        assertThrows(IllegalArgumentException.class, () -> VariableHelper.replaceAll("${env}", Map.of(), new HashSet<>(), true));
        assertTrue(VariableHelper.containsOnlyVariable("${env}"));
        assertFalse(VariableHelper.containsOnlyVariable("to ${env}"));
    }
}
