package com.torrotro.xlrelease.export;

import com.google.common.base.Preconditions;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.repository.CiHelper;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.sql.SqlReleaseRepository;
import com.torrotro.xlrelease.repository.sql.SqlRepositoryAdapter;
import com.torrotro.xlrelease.service.CiIdService;
import com.torrotro.xlrelease.service.TeamService;
import com.torrotro.xlrelease.views.ImportResult;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TemplateImporter {
    private SqlRepositoryAdapter repositoryAdapter;
    private SqlReleaseRepository releaseRepository;
    private TeamService teamService;
    private CiIdService ciIdService;

    @Autowired
    public TemplateImporter(SqlRepositoryAdapter repositoryAdapter, SqlReleaseRepository releaseRepository, TeamService teamService, CiIdService ciIdService) {
        this.repositoryAdapter = repositoryAdapter;
        this.releaseRepository = releaseRepository;
        this.teamService = teamService;
        this.ciIdService = ciIdService;
    }

    /**
     * Imports the templates of a zip (.xlr) or json file into the context's folder.
     */
    public List<ImportResult> importTemplate(InputStream inputStream, TemplateImportContext context) throws IOException {
        Preconditions.checkArgument(!context.isDsl(), "Templates in a .zip file (DSL) can not be imported: import a .json or an .xlr file");
        Release template = repositoryAdapter.deserialize(context.isJson() ? read(inputStream) : readTemplateEntry(inputStream));
        String folderId = Ids.isNullId(context.getFolderId()) ? Ids.ROOT_FOLDER_ID : context.getFolderId();
        // The template and its phases, tasks and teams get new ids in the folder.
        CiHelper.rewriteWithNewId(template, ciIdService.getUniqueId(Type.valueOf(Release.class), folderId));
        template.setStatus(ReleaseStatus.TEMPLATE);
        releaseRepository.create(template, folderId);
        teamService.saveTeamsToPlatform(template);
        return List.of(new ImportResult(template.getId(), template.getTitle()));
    }

    private static String readTemplateEntry(InputStream inputStream) throws IOException {
        ZipInputStream zip = new ZipInputStream(inputStream);
        for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
            if (TemplateExporter.TEMPLATE_ENTRY.equals(entry.getName())) {
                return read(zip);
            }
        }
        throw new IllegalArgumentException("No " + TemplateExporter.TEMPLATE_ENTRY + " in the .xlr file");
    }

    private static String read(InputStream inputStream) throws IOException {
        return new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
    }
}
