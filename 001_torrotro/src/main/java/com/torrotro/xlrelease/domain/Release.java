package com.torrotro.xlrelease.domain;

import com.torrotro.xlrelease.domain.status.ReleaseStatus;

import java.util.ArrayList;
import java.util.List;

public class Release extends PlanItem {

    private ReleaseStatus status = ReleaseStatus.PLANNED;
    private List<String> tags = new ArrayList<>();
    private List<Phase> phases = new ArrayList<>();
    private List<Team> teams = new ArrayList<>();
    // Set on releases read from the archive; not stored with the release.
    private transient boolean archived;

    public ReleaseStatus getStatus() {
        return status;
    }

    public void setStatus(ReleaseStatus status) {
        this.status = status;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public List<Phase> getPhases() {
        return phases;
    }

    public void setPhases(List<Phase> phases) {
        this.phases = phases;
    }

    public List<Team> getTeams() {
        return teams;
    }

    public void setTeams(List<Team> teams) {
        this.teams = teams;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }
}
