/*
 * Serves release data as downloadable files: an attachment passthrough, an iCalendar file, an
 * Excel workbook and a zipped template archive. Each release export loads the release and checks
 * view permission. It then wraps its content in a JAX-RS StreamingOutput and hands that to
 * ResponseHelper.streamFile, with a file name made of the release title plus an extension. The
 * calendar text and the workbook are built before the response is returned, but the template
 * archive is produced only when the container writes the body.
 */
package com.torrotro.xlrelease.api.internal;

import com.google.common.base.Preconditions;
import com.torrotro.deployit.core.rest.resteasy.Workdir;
import com.torrotro.deployit.plumbing.id.IdParam;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.repository.WorkDirContext;
import com.torrotro.xlrelease.api.utils.ResponseHelper;
import com.torrotro.xlrelease.api.v1.ReleaseApi;
import com.torrotro.xlrelease.calendar.ReleaseCalendar;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.excel.ReleaseExcel;
import com.torrotro.xlrelease.export.TemplateExporter;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.service.TeamService;
import com.torrotro.xlrelease.service.UserInfoResolver;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Path("/export")
@Controller
public class ExportResource {

    /**
     * Content types and extensions are paired by export format. Each of the three release exports
     * names its file as the title followed by one of these extensions, so a release titled Sprint
     * 5 exported to Excel downloads as Sprint 5.xlsx.
     */
    private static final String ICS_CONTENT_TYPE = "text/calendar";
    private static final String ICS_EXTENSION = ".ics";
    private static final String EXCEL_CONTENT_TYPE = "application/vnd.ms-excel";
    private static final String EXCEL_EXTENSION = ".xlsx";
    private static final String XLR_EXTENSION = ".xlr";
    private static final String APPLICATION_ZIP_MEDIA_TYPE = "application/zip";

    private PermissionChecker permissions;
    private UserInfoResolver userInfoResolver;
    private ReleaseService releaseService;
    private TeamService teamService;
    private ReleaseApi releaseApi;
    private TemplateExporter templateExporter;

    @Autowired
    public ExportResource(PermissionChecker permissions, TemplateExporter templateExporter,
                          UserInfoResolver userInfoResolver, ReleaseService releaseService,
                          TeamService teamService, ReleaseApi releaseApi) {
        this.permissions = permissions;
        this.templateExporter = templateExporter;
        this.userInfoResolver = userInfoResolver;
        this.releaseService = releaseService;
        this.teamService = teamService;
        this.releaseApi = releaseApi;
    }

    @GET
    @Workdir(prefix = "download")
    @Path("attachments/{attachmentId}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response downloadAttachment(@PathParam("attachmentId") @IdParam String attachmentId) {
        // Delegates entirely to the public release API; this method makes no check of its own.
        return releaseApi.downloadAttachment(attachmentId);
    }

    @GET
    @Path("calendar/{releaseId}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response exportReleaseToCalendar(@PathParam("releaseId") @IdParam String releaseId) {
        // This lookup also finds archived releases. The view check needs the loaded release
        // object, so it runs after the lookup.
        Release release = releaseService.findByIdIncludingArchived(releaseId);
        permissions.checkView(release);
        final String calendarContent = new ReleaseCalendar(release).toString();
        // The text is encoded as UTF-8 when written, whatever the platform default charset is.
        StreamingOutput output = outputStream -> outputStream.write(calendarContent.getBytes("UTF-8"));
        String fileName = release.getTitle() + ICS_EXTENSION;
        return ResponseHelper.streamFile(fileName, output, ICS_CONTENT_TYPE);
    }

    @GET
    @Path("excel/{releaseId}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response exportReleaseToExcel(@PathParam("releaseId") @IdParam String releaseId) {
        Release release = releaseService.findByIdIncludingArchived(releaseId);
        permissions.checkView(release);
        // The whole workbook is built in memory before the response is returned. The method
        // reference makes Workbook.write the body writer.
        Workbook workBook = new ReleaseExcel(release, userInfoResolver).getWorkBook();
        StreamingOutput output = workBook::write;
        String fileName = release.getTitle() + EXCEL_EXTENSION;
        return ResponseHelper.streamFile(fileName, output, EXCEL_CONTENT_TYPE);
    }

    @GET
    @Workdir(prefix = "export")
    @Path("zip/{releaseId}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response exportTemplateToZip(@PathParam("releaseId") @IdParam String releaseId) {
        // Unlike the other exports, this one checks view permission by id before anything is
        // loaded.
        permissions.checkView(releaseId);
        // The work directory is read while the request is still being handled and kept in a local.
        // The streaming callback below runs later and needs it for cleanup.
        final WorkDir workDir = WorkDirContext.get();
        Release release = releaseService.findById(releaseId, workDir);
        // A release that is not a template is rejected with IllegalArgumentException before any
        // body is streamed.
        Preconditions.checkArgument(release.isTemplate(), "Only templates can be exported.");
        teamService.decorateWithEffectiveTeams(release);
        StreamingOutput output = outputStream -> {
            try {
                templateExporter.exportTemplate(release, outputStream);
            } finally {
                workDir.delete();
            }
        };
        String fileName = release.getTitle() + XLR_EXTENSION;
        return ResponseHelper.streamFile(fileName, output, APPLICATION_ZIP_MEDIA_TYPE);
    }

}
