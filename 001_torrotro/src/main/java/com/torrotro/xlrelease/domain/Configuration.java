package com.torrotro.xlrelease.domain;

/**
 * A shared configuration (a server, credentials...), global or of a folder; the types that extend
 * it are defined in synthetic.xml.
 */
public class Configuration extends BaseConfiguration {

    private String title;
    // Null for a global configuration
    private String folderId;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFolderId() {
        return folderId;
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }
}
