package com.torrotro.xlrelease.export;

import com.torrotro.deployit.core.xml.PasswordEncryptingCiConverter;
import com.torrotro.xlrelease.TestServer;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.repository.AttachmentRepository;
import com.torrotro.xlrelease.repository.sql.SqlReleaseRepository;
import com.torrotro.xlrelease.repository.sql.persistence.FolderPersistence;
import com.torrotro.xlrelease.service.UploadService;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import static com.torrotro.xlrelease.builder.PhaseBuilder.newPhase;
import static com.torrotro.xlrelease.builder.ReleaseBuilder.newRelease;
import static com.torrotro.xlrelease.builder.TaskBuilder.newTask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class TemplateImporterTest {

    @Test
    public void S11_templateJsonImportedExportedAsXlrAndImportedAgain() throws Exception {
        String folderId = "Applications/Folder" + UUID.randomUUID().toString().replace("-", "");
        TestServer.bean(FolderPersistence.class).insert(folderId, "Applications", "{}");
        String json = new PasswordEncryptingCiConverter().toJson(newRelease().withId("Applications/Release1").withTitle("S11 template")
                .withStatus(ReleaseStatus.TEMPLATE).withPhases(newPhase().withId("Applications/Release1/Phase1")
                        .withTasks(newTask().withId("Applications/Release1/Phase1/Task1").withTitle("Deploy").build()).build()).build());
        String path = "/upload/templates/zip?folderId=" + folderId;

        HttpResponse<byte[]> imported = send(upload(path, "template.json", json.getBytes(StandardCharsets.UTF_8)));
        assertEquals(200, imported.statusCode(), new String(imported.body()));
        String id = new String(imported.body()).replaceAll(".*\"id\":\"([^\"]+)\".*", "$1");
        assertTrue(id.startsWith(folderId + "/Release"), id);
        TestServer.bean(UploadService.class).addAttachment(id, "notes.txt", "hello".getBytes(StandardCharsets.UTF_8));

        HttpResponse<byte[]> exported = send(HttpRequest.newBuilder(TestServer.uri("/export/zip/" + id.replace('/', '-'))));
        assertEquals("attachment; filename=\"S11 template.xlr\"", exported.headers().firstValue("Content-Disposition").orElse(null));

        HttpResponse<byte[]> again = send(upload(path, "S11 template.xlr", exported.body()));
        String secondId = new String(again.body()).replaceAll(".*\"id\":\"([^\"]+)\".*", "$1");
        assertNotEquals(id, secondId);
        Release second = TestServer.bean(SqlReleaseRepository.class).findById(secondId);
        assertEquals(secondId + "/Phase1/Task1", second.getAllTasks().get(0).getId());
        assertTrue(second.isTemplate());
        assertEquals("hello", new String(TestServer.bean(AttachmentRepository.class).getContent(second.getAttachments().get(0).getId())));

        HttpResponse<byte[]> dsl = send(upload(path, "template.zip", exported.body()));
        assertEquals(400, dsl.statusCode());
        assertTrue(new String(dsl.body()).contains("DSL"));
        HttpResponse<byte[]> noFile = send(upload(path, null, new byte[0]));
        assertEquals(400, noFile.statusCode());
        assertEquals("Missing file", new String(noFile.body()));
    }

    /**
     * A multipart request with one part: a file, or a form field when there is no file name.
     */
    private static HttpRequest.Builder upload(String path, String fileName, byte[] content) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String disposition = fileName == null ? "name=\"field\"" : "name=\"file\"; filename=\"" + fileName + "\"";
        body.writeBytes(("--b\r\nContent-Disposition: form-data; " + disposition + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.writeBytes(content);
        body.writeBytes("\r\n--b--\r\n".getBytes(StandardCharsets.UTF_8));
        return HttpRequest.newBuilder(TestServer.uri(path)).header("Content-Type", "multipart/form-data; boundary=b")
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()));
    }

    private static HttpResponse<byte[]> send(HttpRequest.Builder request) throws Exception {
        request.header("Authorization", "Basic YWRtaW46YWRtaW4=");
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }
}
