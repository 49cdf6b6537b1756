package com.torrotro.xlrelease.calendar;

import com.torrotro.xlrelease.domain.Release;

/**
 * The release as an iCalendar (.ics) text.
 */
public class ReleaseCalendar {

    private final Release release;

    public ReleaseCalendar(Release release) {
        this.release = release;
    }

    @Override
    public String toString() {
        throw new UnsupportedOperationException("issue [files]");
    }
}
