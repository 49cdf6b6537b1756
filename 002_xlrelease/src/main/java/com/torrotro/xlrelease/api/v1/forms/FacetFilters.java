package com.torrotro.xlrelease.api.v1.forms;

import java.util.List;

/**
 * Which facets a search returns: those of a parent (a task), of a target, of some types; an
 * empty filter matches all.
 */
public class FacetFilters {

    private String parentId;
    private String targetId;
    private List<String> types;

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public List<String> getTypes() {
        return types;
    }

    public void setTypes(List<String> types) {
        this.types = types;
    }
}
