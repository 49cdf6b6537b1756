/*
 * Holds the filter and paging for a repository listing as a mutable bean whose setters return the
 * same instance, so a query can be built in one chained expression. Unset, the type and parent are
 * null, the page is 0 and the results per page are -1.
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.plugin.api.reflect.Type;

/**
 * What to list: items of a type (and its subtypes) directly under a parent, a page at a time.
 */
public class SearchParameters {

    private Type type;
    private String parent;
    private long page;
    private long resultsPerPage = -1;

    public Type getType() {
        return type;
    }

    public SearchParameters setType(Type type) {
        this.type = type;
        return this;
    }

    public String getParent() {
        return parent;
    }

    public SearchParameters setParent(String parent) {
        this.parent = parent;
        return this;
    }

    public long getPage() {
        return page;
    }

    public SearchParameters setPage(long page) {
        this.page = page;
        return this;
    }

    public long getResultsPerPage() {
        return resultsPerPage;
    }

    public SearchParameters setResultsPerPage(long resultsPerPage) {
        this.resultsPerPage = resultsPerPage;
        return this;
    }
}
