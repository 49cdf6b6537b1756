package com.torrotro.xlrelease.repository.sql;

import com.torrotro.xlrelease.repository.sql.persistence.CalendarEntryPersistence;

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
}
