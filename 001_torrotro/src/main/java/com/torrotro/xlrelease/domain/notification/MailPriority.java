package com.torrotro.xlrelease.domain.notification;

public enum MailPriority {
    HIGH("High"), NORMAL("Normal"), LOW("Low");

    private final String importance;

    MailPriority(String importance) {
        this.importance = importance;
    }

    /**
     * The value of the mail's Importance header.
     */
    public String getImportance() {
        return importance;
    }

    /**
     * Null or an empty string means no priority; otherwise the name or importance, in any case.
     */
    public static MailPriority fromString(String priority) {
        if (priority == null || priority.isEmpty()) {
            return null;
        }
        for (MailPriority mailPriority : values()) {
            if (mailPriority.importance.equalsIgnoreCase(priority)) {
                return mailPriority;
            }
        }
        throw new IllegalArgumentException("Unknown mail priority " + priority);
    }
}
