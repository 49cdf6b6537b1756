/*
 * Renders a release as iCalendar text. toString writes the calendar header, then a VEVENT for the
 * release, then one for each phase followed by that phase's tasks, and then the footer. Every line
 * ends with CRLF. Items with no start date at all are left out. Each call builds the text afresh,
 * so DTSTAMP carries the time of rendering.
 */
package com.torrotro.xlrelease.calendar;

import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.PlanItem;
import com.torrotro.xlrelease.domain.Release;

import java.util.Date;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * The release as an iCalendar (.ics) text.
 */
public class ReleaseCalendar {

    /**
     * Formats in UTC whatever the server's zone is, so a time of 14:05:09 UTC always ends in
     * T140509Z.
     */
    private static final DateTimeFormatter UTC_DATE_TIME = DateTimeFormat.forPattern("yyyyMMdd'T'HHmmss'Z'").withZoneUTC();

    private final Release release;

    public ReleaseCalendar(Release release) {
        this.release = release;
    }

    /**
     * One event for the release and for each phase and task that has a start (actual or
     * scheduled), ending at its end or due date.
     */
    @Override
    public String toString() {
        StringBuilder ics = new StringBuilder();
        line(ics, "BEGIN:VCALENDAR");
        line(ics, "VERSION:2.0");
        line(ics, "PRODID:-//Release calendar//EN");
        addEvent(ics, release);
        for (Phase phase : release.getPhases()) {
            addEvent(ics, phase);
            phase.getAllTasks().forEach(task -> addEvent(ics, task));
        }
        line(ics, "END:VCALENDAR");
        return ics.toString();
    }

    private static void addEvent(StringBuilder ics, PlanItem item) {
        // Actual dates take precedence over planned ones: the start falls back to the scheduled
        // start, and the end falls back to the due date.
        Date start = item.getStartDate() != null ? item.getStartDate() : item.getScheduledStartDate();
        Date end = item.getEndDate() != null ? item.getEndDate() : item.getDueDate();
        if (start == null) {
            return;
        }
        line(ics, "BEGIN:VEVENT");
        line(ics, "UID:" + item.getId());
        line(ics, "DTSTAMP:" + UTC_DATE_TIME.print(System.currentTimeMillis()));
        line(ics, "DTSTART:" + UTC_DATE_TIME.print(start.getTime()));
        // DTEND is left out when there is no end or it lies before the start, so no event ends
        // before it begins; an end equal to the start is kept.
        if (end != null && !end.before(start)) {
            line(ics, "DTEND:" + UTC_DATE_TIME.print(end.getTime()));
        }
        line(ics, "SUMMARY:" + text(item.getTitle()));
        if (item.getDescription() != null) {
            line(ics, "DESCRIPTION:" + text(item.getDescription()));
        }
        line(ics, "END:VEVENT");
    }

    private static String text(String value) {
        // Backslash is escaped first so the backslashes added for ; and , are not doubled, and
        // CRLF is replaced before a lone LF so a Windows line break becomes one \n escape with no
        // stray carriage return.
        return value.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\r\n", "\\n").replace("\n", "\\n");
    }

    private static void line(StringBuilder ics, String line) {
        ics.append(line).append("\r\n");
    }
}
