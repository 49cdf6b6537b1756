/*
 * Holds the id and title of the template an import created; the constructor sets both, and there
 * are no setters.
 */
package com.torrotro.xlrelease.views;

/**
 * A template created by an import.
 */
public class ImportResult {

    private String id;
    private String title;

    public ImportResult(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
