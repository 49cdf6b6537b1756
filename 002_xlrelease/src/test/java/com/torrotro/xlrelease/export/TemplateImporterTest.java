/*
 * Round-trips a template through import and export. It uploads a JSON template into a new folder,
 * attaches a file, exports the template as an .xlr archive and imports that again. It then checks
 * that the second import is a separate template with its ids rebased and the attachment content
 * intact. It also checks two refusals: the same bytes named .zip give 400 with a DSL message, and
 * a form with no file gives "Missing file". upload builds the multipart body by hand, send adds a
 * fixed Basic Authorization header, and idOf pulls the id out of the response.
 */
package com.torrotro.xlrelease.export;

import com.torrotro.deployit.core.xml.PasswordEncryptingCiConverter;
import com.torrotro.xlrelease.TestServer;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.repository.AttachmentRepository;
import com.torrotro.xlrelease.repository.sql.SqlReleaseRepository;
import com.torrotro.xlrelease.repository.sql.persistence.FolderPersistence;
import com.torrotro.xlrelease.service.UploadService;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.UUID;

import static com.torrotro.xlrelease.builder.PhaseBuilder.newPhase;
import static com.torrotro.xlrelease.builder.ReleaseBuilder.newRelease;
import static com.torrotro.xlrelease.builder.TaskBuilder.newTask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class TemplateImporterTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own folder id.
     */
    private final String folderId = "Applications/Folder" + UUID.randomUUID().toString().replace("-", "");

    @Test
    public void S11_templateJsonImportedExportedAsXlrAndImportedAgain() throws Exception {
        TestServer.bean(FolderPersistence.class).insert(folderId, "Applications", "{}");
        // The template's own ids sit under "Applications/Release1", but the import places it under
        // folderId with a new release id.
        String json = new PasswordEncryptingCiConverter().toJson(newRelease().withId("Applications/Release1").withTitle("S11").withPhases(
                newPhase().withId("Applications/Release1/Phase1").withTasks(newTask().withId("Applications/Release1/Phase1/Task1").build()).build()).build());
        String id = idOf(upload("template.json", json.getBytes()));
        assertTrue(id.startsWith(folderId + "/Release"), id);
        TestServer.bean(UploadService.class).addAttachment(id, "notes.txt", "hello".getBytes());

        // The export path takes the template id with its slashes replaced by hyphens.
        HttpResponse<byte[]> xlr = send(HttpRequest.newBuilder(TestServer.uri("/export/zip/" + id.replace('/', '-'))));
        // The download name is built from the template title "S11".
        assertEquals("attachment; filename=\"S11.xlr\"", xlr.headers().firstValue("Content-Disposition").get());
        Release second = TestServer.bean(SqlReleaseRepository.class).findById(idOf(upload("S11.xlr", xlr.body())));
        assertTrue(second.isTemplate() && !second.getId().equals(id));
        // The task id is rebased under the new release id, keeping its Phase1/Task1 suffix.
        assertEquals(second.getId() + "/Phase1/Task1", second.getAllTasks().get(0).getId());
        assertEquals("hello", new String(TestServer.bean(AttachmentRepository.class).getContent(second.getAttachments().get(0).getId())));

        HttpResponse<byte[]> dsl = upload("template.zip", xlr.body());
        assertEquals(400, dsl.statusCode());
        assertTrue(new String(dsl.body()).contains("DSL"));
        // With a null file name the part has no filename parameter, and the server answers with
        // the plain text "Missing file".
        assertEquals("Missing file", new String(upload(null, new byte[0]).body()));
    }

    /**
     * Uploads a file, or only a form field when there is no file name.
     */
    private HttpResponse<byte[]> upload(String fileName, byte[] content) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The boundary "b" here must match the one declared in the Content-Type header below. The
        // filename parameter is added only when a file name is given.
        body.writeBytes(("--b\r\nContent-Disposition: form-data; name=\"f\"" + (fileName == null ? "" : "; filename=\"" + fileName + "\"") + "\r\n\r\n").getBytes());
        body.writeBytes(content);
        body.writeBytes("\r\n--b--\r\n".getBytes());
        return send(HttpRequest.newBuilder(TestServer.uri("/upload/templates/zip?folderId=" + folderId))
                .header("Content-Type", "multipart/form-data; boundary=b").POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())));
    }

    private static HttpResponse<byte[]> send(HttpRequest.Builder request) throws Exception {
        // Bodies are read as bytes because the exported archive is binary.
        return HttpClient.newHttpClient().send(request.header("Authorization", "Basic YWRtaW46YWRtaW4=").build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    private static String idOf(HttpResponse<byte[]> imported) {
        assertEquals(200, imported.statusCode());
        // The leading greedy ".*" makes the match take the last "id" field. Because "." does not
        // cross line breaks, this assumes a single-line body, and a body with no id is returned
        // unchanged.
        return new String(imported.body()).replaceAll(".*\"id\":\"([^\"]+)\".*", "$1");
    }
}
