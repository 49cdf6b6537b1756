/*
 * Keeps calendar entries as JSON content keyed by id and type string. findAllByType deserializes
 * each stored content with its references resolved.
 */
package com.torrotro.xlrelease.repository.sql;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.repository.sql.persistence.CalendarEntryPersistence;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Special days and blackouts of the calendar in SQL.
 */
public class SqlCalendarEntryRepository {
    private CalendarEntryPersistence calendarEntryPersistence;
    private SqlRepositoryAdapter repositoryAdapter;

    public SqlCalendarEntryRepository(CalendarEntryPersistence calendarEntryPersistence, SqlRepositoryAdapter repositoryAdapter) {
        this.calendarEntryPersistence = calendarEntryPersistence;
        this.repositoryAdapter = repositoryAdapter;
    }

    /**
     * Stores the entry, replacing the one stored with the same id.
     */
    public void save(ConfigurationItem entry) {
        // The type is stored as its string form, the same form findAllByType queries with.
        calendarEntryPersistence.save(entry.getId(), entry.getType().toString(), repositoryAdapter.serialize(entry));
    }

    public <T extends ConfigurationItem> List<T> findAllByType(Type type) {
        // Only the given type's string is passed, with no subtypes added. T is chosen by the
        // caller, and a mismatch surfaces as a ClassCastException where an element is used.
        return calendarEntryPersistence.findContentsByType(type.toString()).stream()
                .map(content -> repositoryAdapter.<T>deserialize(content)).collect(Collectors.toList());
    }
}
