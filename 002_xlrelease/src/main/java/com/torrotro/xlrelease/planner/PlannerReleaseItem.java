package com.torrotro.xlrelease.planner;

import com.torrotro.xlrelease.domain.PlanItem;
import com.torrotro.xlrelease.domain.Release;

import java.util.Date;
import java.util.List;

import org.joda.time.Duration;

/**
 * A release, phase or task with its planned dates.
 */
public class PlannerReleaseItem {

    public static PlannerReleaseItem transform(Release release) {
        throw new UnsupportedOperationException("issue [files]");
    }

    public PlanItem getItem() {
        throw new UnsupportedOperationException("issue [files]");
    }

    public List<PlannerReleaseItem> getPhases() {
        throw new UnsupportedOperationException("issue [files]");
    }

    public List<PlannerReleaseItem> getAllTasks() {
        throw new UnsupportedOperationException("issue [files]");
    }

    public Date getScheduledStartDate() {
        throw new UnsupportedOperationException("issue [files]");
    }

    public Date getDueDate() {
        throw new UnsupportedOperationException("issue [files]");
    }

    public Date getStartDate() {
        throw new UnsupportedOperationException("issue [files]");
    }

    public Date getEndDate() {
        throw new UnsupportedOperationException("issue [files]");
    }

    public Duration getDuration() {
        throw new UnsupportedOperationException("issue [files]");
    }
}
