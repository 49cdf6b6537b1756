package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.io.StreamWrappingOverthereFile;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.xlrelease.repository.Ids;

/**
 * A file attached to a release, and possibly used by some of its tasks.
 */
public class Attachment extends BaseConfigurationItem {

    private String title;
    private String contentType;
    private String exportFilename;
    // The content, while the attachment is being created
    private transient StreamWrappingOverthereFile file;
    private transient Release release;

    public Attachment() {
    }

    public Attachment(StreamWrappingOverthereFile file, String contentType) {
        this.file = file;
        this.contentType = contentType;
        this.title = file.getName();
    }

    /**
     * The name of the attachment's file in exports, unique within its release: "Attachment1/report.txt".
     * It is fixed the first time it is asked for once the attachment has an id.
     */
    public String getExportFilename() {
        if (exportFilename == null && getId() != null) {
            exportFilename = Ids.getName(getId()) + "/" + title;
        }
        return exportFilename;
    }

    public void setExportFilename(String exportFilename) {
        this.exportFilename = exportFilename;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public StreamWrappingOverthereFile getFile() {
        return file;
    }

    public void setFile(StreamWrappingOverthereFile file) {
        this.file = file;
    }

    public Release getRelease() {
        return release;
    }

    public void setRelease(Release release) {
        this.release = release;
    }
}
