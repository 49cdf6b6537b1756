/*
 * Holds release counts per status plus their sum, which is computed once when the object is built.
 */
package com.torrotro.xlrelease.search;

import com.torrotro.xlrelease.domain.status.ReleaseStatus;

import java.util.Map;

@SuppressWarnings("unused")
public class ReleaseCountResult {

    int total;

    Map<ReleaseStatus, Integer> byStatus;

    public ReleaseCountResult(Map<ReleaseStatus, Integer> byStatus) {
        this.byStatus = byStatus;
        // Sums the map values starting from 0, so an empty map gives 0 and {A:3, B:2} gives 5;
        // later changes to the stored map do not change total.
        this.total = byStatus.values().stream().reduce(0, (a, b) -> a + b);
    }

    public int getTotal() {
        return total;
    }

    public Map<ReleaseStatus, Integer> getByStatus() {
        return byStatus;
    }
}
