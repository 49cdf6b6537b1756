package com.torrotro.deployit.repository;

/**
 * A query of the repository with the page of its results to return.
 */
public interface QueryTemplate {

    long getPage();

    void setPage(long page);

    long getResultsPerPage();

    void setResultsPerPage(long resultsPerPage);
}
