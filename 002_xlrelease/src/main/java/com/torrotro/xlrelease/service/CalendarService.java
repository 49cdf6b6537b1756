/*
 * Stores special days and blackouts through the SQL calendar repository, and answers whether a
 * date falls in a blackout. Blackouts get their ids under the calendar root from CiIdService,
 * while special days take the id the caller gives.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.calendar.Blackout;
import com.torrotro.xlrelease.domain.calendar.SpecialDay;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.sql.SqlCalendarEntryRepository;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Special days and blackout periods of the calendar.
 */
@Service
public class CalendarService {
    private static final String CALENDAR_ROOT = "Configuration/Calendar";

    private SqlCalendarEntryRepository calendarEntryRepository;
    private CiIdService ciIdService;
    private XLReleaseEventBus eventBus;

    @Autowired
    public CalendarService(SqlCalendarEntryRepository calendarEntryRepository, CiIdService ciIdService, XLReleaseEventBus eventBus) {
        this.calendarEntryRepository = calendarEntryRepository;
        this.ciIdService = ciIdService;
        this.eventBus = eventBus;
    }

    public void setSpecialDay(String id, SpecialDay specialDay) {
        // The given id replaces any id the special day already had, so the entry is saved under
        // the caller's id.
        specialDay.setId(id);
        calendarEntryRepository.save(specialDay);
    }

    /**
     * A blackout without an id gets one in the calendar.
     */
    public void addBlackout(Blackout blackout) {
        // Blackouts that Ids.isNullId counts as having no id get a fresh id under
        // Configuration/Calendar. Any other blackout keeps its id and is saved as given.
        if (Ids.isNullId(blackout.getId())) {
            blackout.setId(ciIdService.getUniqueId(Type.valueOf(Blackout.class), CALENDAR_ROOT));
        }
        calendarEntryRepository.save(blackout);
    }

    public boolean isInBlackout(Date date) {
        // Loads every blackout on each call and returns true as soon as one of them contains the
        // date. With no blackouts it returns false.
        return calendarEntryRepository.<Blackout>findAllByType(Type.valueOf(Blackout.class)).stream().anyMatch(blackout -> blackout.isIn(date));
    }
}
