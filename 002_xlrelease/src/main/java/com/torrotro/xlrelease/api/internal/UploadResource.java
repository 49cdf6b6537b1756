/*
 * Accepts multipart uploads over HTTP. One endpoint imports templates from the first uploaded
 * file, either at top level or into a folder. The other stores every uploaded file as an
 * attachment on a task or another plan item. Each handler checks permissions first, then reads the
 * request parts through the streaming iterator of Commons FileUpload, and returns a list of
 * ImportResult or AttachmentView with a text/html content type.
 */
package com.torrotro.xlrelease.api.internal;

import com.codahale.metrics.annotation.Timed;
import com.torrotro.deployit.plumbing.id.IdParam;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.export.TemplateImportContext;
import com.torrotro.xlrelease.export.TemplateImporter;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.service.UploadService;
import com.torrotro.xlrelease.views.AttachmentView;
import com.torrotro.xlrelease.views.ImportResult;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.jboss.resteasy.spi.BadRequestException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Path("/upload")
@Consumes(MediaType.MULTIPART_FORM_DATA)
@Produces(MediaType.TEXT_HTML + "; charset=utf-8")
@Controller
public class UploadResource {

    /**
     * File names that end in this suffix after lower-casing are imported as JSON; all other names,
     * ".zip" included, are imported with the JSON flag off.
     */
    private static final String JSON_SUFFIX = ".json";
    private PermissionChecker permissionChecker;
    private TemplateImporter templateImporter;
    private UploadService uploadService;

    @Autowired
    public UploadResource(PermissionChecker permissionChecker, TemplateImporter templateImporter, UploadService uploadService) {
        this.permissionChecker = permissionChecker;
        this.templateImporter = templateImporter;
        this.uploadService = uploadService;
    }

    /**
     * Leaves every collaborator null, so the endpoints work only on instances built through the
     * autowired constructor.
     */
    public UploadResource() {
    }

    @POST
    @Timed
    @Path("templates/zip")
    public List<ImportResult> importTemplates(@Context HttpServletRequest request, @QueryParam("folderId") String folderId) throws IOException, FileUploadException {
        // With no folder id the import goes to top level and needs the global create-template
        // permission. With a folder id, edit-template on that folder is checked instead. Both
        // checks run before any part of the body is read.
        if (Ids.isNullId(folderId)) {
            permissionChecker.check(XLReleasePermissions.CREATE_TEMPLATE);
        }
        else {
            permissionChecker.check(XLReleasePermissions.EDIT_TEMPLATE, folderId);
        }

        // No size limit is set on this parser, unlike the attachment endpoint below.
        ServletFileUpload upload = new ServletFileUpload();

        FileItemIterator fileItems = upload.getItemIterator(request);
        while (fileItems.hasNext()) {
            FileItemStream item = fileItems.next();
            // Form fields are skipped. The method returns from inside the loop, so only the first
            // file part is imported and any later parts are never read.
            if (!item.isFormField()) {
                // return first file
                try (InputStream stream = item.openStream()) {
                    // Matching ignores case: "Export.JSON" sets isJson, "bundle.ZIP" sets isDsl,
                    // and "t.xlr" sets neither. The third context flag is always false on this
                    // path.
                    boolean isJson = item.getName().toLowerCase().endsWith(JSON_SUFFIX);
                    final boolean isDsl = item.getName().toLowerCase().endsWith(".zip");
                    return templateImporter.importTemplate(stream, new TemplateImportContext(folderId, isJson, false, isDsl));
                }
            }
        }
        // Reached when the request holds no file part at all, for example when it contains only
        // form fields.
        throw new IllegalArgumentException("Missing file");
    }

    @POST
    @Timed
    @Path("attachment/{ciId}")
    public List<AttachmentView> addAttachment(@PathParam("ciId") @IdParam String ciId, @Context HttpServletRequest request) throws IOException, FileUploadException {
        // Task ids need the upload-attachments-on-task permission. Any other id must pass the
        // plan-item edit check.
        if (Ids.isTaskId(ciId)) {
            permissionChecker.checkIsAllowedToUploadAttachmentsOnTask(ciId);
        } else {
            permissionChecker.checkEditPlanItem(ciId);
        }

        // Non-multipart requests are rejected as bad requests before any parsing starts.
        if (!ServletFileUpload.isMultipartContent(request)) {
            throw new BadRequestException("Expected multipart content");
        }

        ServletFileUpload upload = new ServletFileUpload();

        // setSizeMax caps the size of the whole request, not of each file.
        final long maxSizeBytes = XlrConfig.getInstance().server().upload().maxSizeBytes();
        upload.setSizeMax(maxSizeBytes);

        try {
            FileItemIterator fileItems = upload.getItemIterator(request);
            // The upload service consumes the part iterator itself, and each attachment it returns
            // is wrapped in an AttachmentView.
            List<AttachmentView> returnedViews = uploadService.addAttachment(ciId, fileItems).stream().map(AttachmentView::new).collect(Collectors.toList());
            // An empty result means no attachment came back, for example from a request with only
            // form fields, and it is reported as a bad request.
            if (returnedViews.isEmpty()) {
                throw new BadRequestException("Expected file upload");
            }
            return returnedViews;
        } catch (FileUploadException e) {
            throw new BadRequestException(e);
        }
    }
}
