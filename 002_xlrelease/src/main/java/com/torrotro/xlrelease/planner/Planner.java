package com.torrotro.xlrelease.planner;

import com.torrotro.xlrelease.domain.PlanItem;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

public class Planner {

    /**
     * Computes the planned dates and durations of every item of the tree, as seen at the given
     * moment.
     */
    public static void makePlan(PlannerReleaseTree tree, DateTime now) {
        plan(tree.root(), null, now.toDate());
    }

    /**
     * An item starts when it started, else at its scheduled start but not before the end of the
     * item before it; it ends when it ended, else after its planned duration (or at its due date)
     * but not before its children end. What has not happened yet is not planned before now.
     * Returns the planned end.
     */
    private static Date plan(PlannerReleaseItem planned, Date earliest, Date now) {
        PlanItem item = planned.getItem();
        Date start = item.getStartDate() != null ? item.getStartDate() : latest(earliest, item.getScheduledStartDate());
        if (item.getStartDate() == null && item.getEndDate() == null) {
            start = latest(start, now);
        }
        Date childrenEnd = start;
        for (PlannerReleaseItem child : planned.children) {
            childrenEnd = plan(child, childrenEnd, now);
        }
        Date end = item.getEndDate();
        if (end == null) {
            Date ownEnd = item.getPlannedDuration() != null && start != null
                    ? new Date(start.getTime() + TimeUnit.SECONDS.toMillis(item.getPlannedDuration())) : item.getDueDate();
            end = latest(latest(ownEnd, childrenEnd), now);
        }
        planned.startDate = start;
        planned.endDate = end;
        planned.scheduledStartDate = item.getScheduledStartDate() != null ? item.getScheduledStartDate() : start;
        planned.dueDate = item.getDueDate() != null ? item.getDueDate() : end;
        return end;
    }

    private static Date latest(Date date, Date other) {
        return date == null || other != null && other.after(date) ? other : date;
    }
}
