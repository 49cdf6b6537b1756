/*
 * Turns an uploaded template export back into a stored template. The input is read into a map from
 * entry name to bytes: either the whole JSON stream under the template entry name, or every entry
 * of a zip. The template JSON is deserialized, rewritten under a fresh id in the target folder,
 * marked as a template and created. Then its teams are saved to the platform, and each attachment
 * whose file is in the map has that file stored. The single result names the new template.
 */
package com.torrotro.xlrelease.export;

import com.google.common.base.Preconditions;
import com.torrotro.deployit.io.StreamWrappingOverthereFile;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.Attachment;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.repository.AttachmentRepository;
import com.torrotro.xlrelease.repository.CiHelper;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.sql.SqlReleaseRepository;
import com.torrotro.xlrelease.repository.sql.SqlRepositoryAdapter;
import com.torrotro.xlrelease.service.CiIdService;
import com.torrotro.xlrelease.service.TeamService;
import com.torrotro.xlrelease.views.ImportResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TemplateImporter {
    private SqlRepositoryAdapter repositoryAdapter;
    private SqlReleaseRepository releaseRepository;
    private AttachmentRepository attachmentRepository;
    private TeamService teamService;
    private CiIdService ciIdService;

    @Autowired
    public TemplateImporter(SqlRepositoryAdapter repositoryAdapter, SqlReleaseRepository releaseRepository, AttachmentRepository attachmentRepository,
                            TeamService teamService, CiIdService ciIdService) {
        this.repositoryAdapter = repositoryAdapter;
        this.releaseRepository = releaseRepository;
        this.attachmentRepository = attachmentRepository;
        this.teamService = teamService;
        this.ciIdService = ciIdService;
    }

    /**
     * Imports the templates of a zip (.xlr) or json file into the context's folder.
     */
    public List<ImportResult> importTemplate(InputStream inputStream, TemplateImportContext context) throws IOException {
        // Checked first, so a DSL upload fails with an IllegalArgumentException before the stream
        // is read.
        Preconditions.checkArgument(!context.isDsl(), "Templates in a .zip file (DSL) can not be imported: import a .json or an .xlr file");
        // For JSON, the whole stream becomes the template entry. Map.of gives an unmodifiable map,
        // which is only read below.
        Map<String, byte[]> files = context.isJson() ? Map.of(TemplateExporter.TEMPLATE_ENTRY, inputStream.readAllBytes()) : unzip(inputStream);
        // A zip without the template entry fails here, with the entry name in the message.
        Preconditions.checkArgument(files.containsKey(TemplateExporter.TEMPLATE_ENTRY), "No %s in the .xlr file", TemplateExporter.TEMPLATE_ENTRY);
        Release template = repositoryAdapter.deserialize(new String(files.get(TemplateExporter.TEMPLATE_ENTRY), StandardCharsets.UTF_8));
        // When the context's folder id counts as a null id, the template goes into the root
        // folder.
        String folderId = Ids.isNullId(context.getFolderId()) ? Ids.ROOT_FOLDER_ID : context.getFolderId();
        // The template and its phases, tasks and teams get new ids in the folder.
        CiHelper.rewriteWithNewId(template, ciIdService.getUniqueId(Type.valueOf(Release.class), folderId));
        // Set whatever status the JSON held.
        template.setStatus(ReleaseStatus.TEMPLATE);
        // Created before teams and attachments, because attachment creation saves the release
        // again through an update, which needs the stored template.
        releaseRepository.create(template, folderId);
        teamService.saveTeamsToPlatform(template);
        for (Attachment attachment : template.getAttachments()) {
            // An attachment whose file is not in the upload, as with a JSON upload, stays in the
            // template without a stored file.
            if (files.containsKey(attachment.getExportFilename())) {
                attachment.setFile(new StreamWrappingOverthereFile(attachment.getTitle(), new ByteArrayInputStream(files.get(attachment.getExportFilename()))));
                attachmentRepository.create(template, attachment);
            }
        }
        return List.of(new ImportResult(template.getId(), template.getTitle()));
    }

    private static Map<String, byte[]> unzip(InputStream inputStream) throws IOException {
        Map<String, byte[]> files = new HashMap<>();
        ZipInputStream zip = new ZipInputStream(inputStream);
        // Entries are read in order, and readAllBytes stops at the end of the current entry. A
        // repeated name keeps the bytes of the last entry with that name.
        for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
            files.put(entry.getName(), zip.readAllBytes());
        }
        return files;
    }
}
