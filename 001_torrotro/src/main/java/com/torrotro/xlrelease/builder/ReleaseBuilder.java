/*
 * Fills one Release through chained setters, copying varargs for tags and phases into growable
 * lists, and returns it from build.
 */
package com.torrotro.xlrelease.builder;

import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;

import java.util.ArrayList;
import java.util.Date;

import static java.util.Arrays.asList;

public class ReleaseBuilder {

    private final Release release = new Release();

    public static ReleaseBuilder newRelease() {
        return new ReleaseBuilder();
    }

    public ReleaseBuilder withId(String id) {
        release.setId(id);
        return this;
    }

    public ReleaseBuilder withTitle(String title) {
        release.setTitle(title);
        return this;
    }

    public ReleaseBuilder withTags(String... tags) {
        // The varargs array is copied into an ArrayList so tags can be added later; with no
        // arguments the release gets an empty list, not null.
        release.setTags(new ArrayList<>(asList(tags)));
        return this;
    }

    public ReleaseBuilder withStartDate(Date startDate) {
        release.setStartDate(startDate);
        return this;
    }

    public ReleaseBuilder withEndDate(Date endDate) {
        release.setEndDate(endDate);
        return this;
    }

    public ReleaseBuilder withStatus(ReleaseStatus status) {
        release.setStatus(status);
        return this;
    }

    public ReleaseBuilder withPhases(Phase... phases) {
        // Copied the same way as tags, so it is a modifiable list. The phases keep whatever
        // release reference they already had; this builder does not set it.
        release.setPhases(new ArrayList<>(asList(phases)));
        return this;
    }

    public Release build() {
        // Returns the same release on each call.
        return release;
    }
}
