package com.torrotro.xlrelease.planner;

import org.joda.time.DateTime;

public class Planner {

    /**
     * Computes the planned dates and durations of every item of the tree, as seen at the given
     * moment.
     */
    public static void makePlan(PlannerReleaseTree tree, DateTime now) {
        throw new UnsupportedOperationException("issue [files]");
    }
}
