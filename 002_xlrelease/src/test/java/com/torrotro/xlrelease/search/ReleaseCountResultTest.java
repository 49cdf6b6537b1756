/*
 * Checks that ReleaseCountResult totals its per-status counts: 2 plus 5 gives 7, an empty map
 * gives 0, and a null count is expected to throw.
 */
package com.torrotro.xlrelease.search;

import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

public class ReleaseCountResultTest {

    @Test
    public void S26_totalsTheCountsByStatus() {
        assertEquals(7, new ReleaseCountResult(Map.of(ReleaseStatus.PLANNED, 2, ReleaseStatus.IN_PROGRESS, 5)).getTotal());
        assertEquals(0, new ReleaseCountResult(Map.of()).getTotal());
        // Map.of rejects null values, so a HashMap is used to hold the null count.
        Map<ReleaseStatus, Integer> withNull = new HashMap<>();
        withNull.put(ReleaseStatus.FAILED, null);
        assertThrows(NullPointerException.class, () -> new ReleaseCountResult(withNull));
    }
}
