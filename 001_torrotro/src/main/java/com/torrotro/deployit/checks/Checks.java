/*
 * Precondition helpers that throw IncorrectArgumentException, whose message is built with
 * String.format from the message and arguments, only when a check fails.
 */
package com.torrotro.deployit.checks;

public class Checks {

    public static void checkArgument(boolean expression, String message, Object... args) {
        if (!expression) {
            throw new IncorrectArgumentException(message, args);
        }
    }

    /**
     * Returns the reference, so the check fits inline in an assignment.
     */
    public static <T> T checkNotNull(T reference, String message, Object... args) {
        checkArgument(reference != null, message, args);
        return reference;
    }

    public static class IncorrectArgumentException extends IllegalArgumentException {
        public IncorrectArgumentException(String message, Object... args) {
            super(String.format(message, args));
        }
    }
}
