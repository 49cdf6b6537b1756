/*
 * Unchanging settings that TemplateImporter reads. A folder id that counts as a null id falls back
 * to the root folder. With json set, the whole stream is taken as the template entry, and with dsl
 * set the import is rejected.
 */
package com.torrotro.xlrelease.export;

/**
 * How an uploaded file is imported: into which folder, and from which format.
 */
public class TemplateImportContext {

    private final String folderId;
    private final boolean json;
    private final boolean fromApi;
    private final boolean dsl;

    public TemplateImportContext(String folderId, boolean json, boolean fromApi, boolean dsl) {
        this.folderId = folderId;
        this.json = json;
        this.fromApi = fromApi;
        this.dsl = dsl;
    }

    public String getFolderId() {
        return folderId;
    }

    public boolean isJson() {
        return json;
    }

    public boolean isFromApi() {
        return fromApi;
    }

    public boolean isDsl() {
        return dsl;
    }
}
