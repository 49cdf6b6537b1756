/*
 * Holds a query string and its bind map as given, plus the mutable paging state that QueryTemplate
 * exposes.
 */
package com.torrotro.deployit.jcr;

import com.torrotro.deployit.repository.QueryTemplate;

import java.util.Map;

/**
 * A JCR-SQL2 query with its bind values, by bind variable name.
 */
public class JcrQueryTemplate implements QueryTemplate {

    private final String query;
    private final Map<String, Object> parameters;
    /**
     * Zero until setPage is called.
     */
    private long page;
    /**
     * Starts at -1. Neither setter checks or limits the value it is given; the code that runs the
     * query decides how to use both paging values.
     */
    private long resultsPerPage = -1;

    public JcrQueryTemplate(String query, Map<String, Object> parameters) {
        this.query = query;
        this.parameters = parameters;
    }

    public String getQuery() {
        return query;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    @Override
    public long getPage() {
        return page;
    }

    @Override
    public void setPage(long page) {
        this.page = page;
    }

    @Override
    public long getResultsPerPage() {
        return resultsPerPage;
    }

    @Override
    public void setResultsPerPage(long resultsPerPage) {
        this.resultsPerPage = resultsPerPage;
    }
}
