package com.torrotro.xlrelease.export;

import com.torrotro.xlrelease.domain.Attachment;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.repository.AttachmentRepository;
import com.torrotro.xlrelease.repository.sql.SqlRepositoryAdapter;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TemplateExporter {

    /**
     * The zip entry that holds the JSON form of the template.
     */
    public static final String TEMPLATE_ENTRY = "release-template.json";

    private SqlRepositoryAdapter repositoryAdapter;
    private AttachmentRepository attachmentRepository;

    @Autowired
    public TemplateExporter(SqlRepositoryAdapter repositoryAdapter, AttachmentRepository attachmentRepository) {
        this.repositoryAdapter = repositoryAdapter;
        this.attachmentRepository = attachmentRepository;
    }

    /**
     * Writes the template as a zip (.xlr) to the stream.
     */
    public void exportTemplate(Release template, OutputStream outputStream) throws IOException {
        // The teams, inherited ones too, go as the template's own: the importer gives them ids.
        template.getTeams().forEach(team -> team.setId(null));
        ZipOutputStream zip = new ZipOutputStream(outputStream);
        // The files of the attachments go first, under their export file names.
        for (Attachment attachment : template.getAttachments()) {
            zip.putNextEntry(new ZipEntry(attachment.getExportFilename()));
            zip.write(attachmentRepository.getContent(attachment.getId()));
            zip.closeEntry();
        }
        zip.putNextEntry(new ZipEntry(TEMPLATE_ENTRY));
        zip.write(repositoryAdapter.serialize(template).getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
        zip.finish();
    }
}
