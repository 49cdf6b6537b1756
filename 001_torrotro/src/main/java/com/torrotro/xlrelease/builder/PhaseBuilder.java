package com.torrotro.xlrelease.builder;

import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Task;

import java.util.ArrayList;

import static java.util.Arrays.asList;

public class PhaseBuilder {

    private final Phase phase = new Phase();

    public static PhaseBuilder newPhase() {
        return new PhaseBuilder();
    }

    public PhaseBuilder withId(String id) {
        phase.setId(id);
        return this;
    }

    public PhaseBuilder withTitle(String title) {
        phase.setTitle(title);
        return this;
    }

    public PhaseBuilder withDescription(String description) {
        phase.setDescription(description);
        return this;
    }

    public PhaseBuilder withTasks(Task... tasks) {
        phase.setTasks(new ArrayList<>(asList(tasks)));
        return this;
    }

    public Phase build() {
        return phase;
    }
}
