package com.torrotro.xlrelease.api.internal;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.xlrelease.TestServer;
import com.torrotro.xlrelease.api.v1.TaskApi;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.configuration.UserProfile;
import com.torrotro.xlrelease.db.ArchivedReleases;
import com.torrotro.xlrelease.domain.Attachment;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.TaskGroup;
import com.torrotro.xlrelease.domain.status.FlagStatus;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.domain.variables.StringVariable;
import com.torrotro.xlrelease.repository.sql.SqlReleaseRepository;
import com.torrotro.xlrelease.repository.sql.SqlRepositoryAdapter;
import com.torrotro.xlrelease.repository.sql.persistence.AttachmentPersistence;
import com.torrotro.xlrelease.service.AttachmentService;
import com.torrotro.xlrelease.service.UserProfileService;

import java.io.ByteArrayInputStream;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.core.context.SecurityContextHolder;

import static com.torrotro.xlrelease.builder.PhaseBuilder.newPhase;
import static com.torrotro.xlrelease.builder.ReleaseBuilder.newRelease;
import static com.torrotro.xlrelease.builder.TaskBuilder.newTask;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FilesTest {

    private static final DateTime START = new DateTime(2026, 5, 4, 9, 0, DateTimeZone.UTC);

    @AfterEach
    void logout() {
        SecurityContextHolder.clearContext();
    }

    @Test
    void S05_attachmentsAreUploadedDownloadedAndDeleted() throws Exception {
        Release release = release();
        Task task = release.getPhase(0).getAllTasks().get(1);
        Task running = release.getPhase(0).getAllTasks().get(2);
        byte[] file = new byte[5000];
        new Random().nextBytes(file);

        HttpResponse<byte[]> toTask = send("POST", "/api/v1/tasks/" + task.getId() + "/attachments", "file", "report.bin", file);
        assertEquals(200, toTask.statusCode(), new String(toTask.body()));
        String taskAttachment = new ObjectMapper().readTree(toTask.body()).get(0).get("id").asText();
        TestServer.loginAs("admin");
        String onRunning = TestServer.bean(TaskApi.class).addAttachment(running.getId(), "notes.txt", "notes".getBytes()).getId();
        HttpResponse<byte[]> toRelease = send("POST", "/upload/attachment/" + dashed(release.getId()), "file", "plan.txt", "plan".getBytes());
        assertEquals(200, toRelease.statusCode(), new String(toRelease.body()));
        String releaseAttachment = new ObjectMapper().readTree(toRelease.body()).get(0).get("id").asText();

        HttpResponse<byte[]> download = get("/export/attachments/" + dashed(taskAttachment));
        assertArrayEquals(file, download.body());
        assertTrue(download.headers().firstValue("Content-Disposition").orElseThrow().contains("report.bin"));
        assertEquals(400, send("POST", "/api/v1/tasks/" + task.getId() + "/attachments", "comment", null, "x".getBytes()).statusCode());
        Release archived = newRelease().withId("Applications/Release" + uuid()).build();
        Attachment old = new Attachment();
        old.setId(archived.getId() + "/Attachment1");
        archived.getAttachments().add(old);
        TestServer.bean(ArchivedReleases.class).insertRelease(archived.getId(), TestServer.bean(SqlRepositoryAdapter.class).serialize(archived));
        new AttachmentPersistence(TestServer.bean(JdbcTemplate.class)).insert(old.getId(), "old".getBytes());
        assertEquals("old", new String(get("/export/attachments/" + dashed(old.getId())).body()));

        AttachmentService attachments = TestServer.bean(AttachmentService.class);
        assertThrows(IllegalStateException.class, () -> attachments.deleteAttachment(release.getId(), taskAttachment));
        attachments.deleteAttachment(release.getId(), releaseAttachment);
        assertEquals(404, get("/export/attachments/" + dashed(releaseAttachment)).statusCode());
        XlrConfig.bootConfig("upload-limit.conf");
        try {
            byte[] tooLarge = new byte[1024 * 1024 + 1];
            assertEquals(400, send("POST", "/api/v1/tasks/" + task.getId() + "/attachments", "file", "big.bin", tooLarge).statusCode());
            assertThrows(IllegalArgumentException.class, () -> attachments.attach(task.getId(), "big.bin", null, new ByteArrayInputStream(tooLarge)));
        } finally {
            XlrConfig.bootConfig("xl-release.conf");
        }

        assertTrue(send("DELETE", "/api/v1/tasks/" + running.getId() + "/attachments/" + onRunning, null, null, null).statusCode() >= 400);
        assertEquals(204, send("DELETE", "/api/v1/tasks/" + task.getId() + "/attachments/" + taskAttachment, null, null, null).statusCode());
        assertEquals(404, get("/export/attachments/" + dashed(taskAttachment)).statusCode());
    }

    @Test
    void S09_aReleaseIsExportedToCalendar() throws Exception {
        Release release = release();
        String ics = new String(get("/export/calendar/" + dashed(release.getId())).body(), StandardCharsets.UTF_8);

        assertTrue(ics.startsWith("BEGIN:VCALENDAR\r\nVERSION:2.0\r\n"), ics);
        assertTrue(ics.contains("SUMMARY:Rollout ${env}\r\nEND:VEVENT"), ics);
        assertTrue(ics.contains("DTSTART:20260504T090000Z\r\nSUMMARY:Build"), ics);
        assertTrue(ics.contains("DTSTART:20260504T100000Z\r\nDTEND:20260504T120000Z\r\nSUMMARY:Test\\, then ship"), ics);
    }

    @Test
    void S10_aReleaseIsExportedToExcel() throws Exception {
        Release release = release();
        UserProfileService profiles = TestServer.bean(UserProfileService.class);
        UserProfile profile = profiles.findByUsername(release.getPhase(0).getAllTasks().get(1).getOwner());
        profile.setFullName("Ann Smith");
        profiles.updateProfile(profile);

        HttpResponse<byte[]> excel = get("/export/excel/" + dashed(release.getId()));
        assertEquals(200, excel.statusCode(), new String(excel.body()));
        Sheet sheet = new XSSFWorkbook(new ByteArrayInputStream(excel.body())).getSheetAt(0);

        assertEquals("Scheduled start date", sheet.getRow(0).getCell(3).getStringCellValue());
        assertEquals("Rollout prod", sheet.getRow(2).getCell(0).getStringCellValue());
        assertEquals(START.toDate(), sheet.getRow(2).getCell(3).getDateCellValue());
        assertEquals("Build", sheet.getRow(4).getCell(0).getStringCellValue());
        Row task = sheet.getRow(6);
        assertEquals(List.of("Group / Deploy prod", "PLANNED", "Ann Smith", "Ops", "Late", "Yes", "2"), List.of(task.getCell(0).getStringCellValue(),
                task.getCell(2).getStringCellValue(), task.getCell(8).getStringCellValue(), task.getCell(9).getStringCellValue(),
                task.getCell(10).getStringCellValue(), task.getCell(11).getStringCellValue(), task.getCell(12).getStringCellValue()));
        assertEquals("1h", task.getCell(7).getStringCellValue());
        assertEquals(9, sheet.getLastRowNum());
    }

    /**
     * Phase "Build" (group "Group" with "Deploy ${env}", and a running task) and phase "Test, then ship".
     */
    private static Release release() {
        String id = "Applications/Release" + uuid();
        TaskGroup group = new TaskGroup();
        group.setId(id + "/Phase1/Task1");
        group.setTitle("Group");
        Task deploy = newTask().withId(id + "/Phase1/Task1/Task2").withTitle("Deploy ${env}").withFlagStatus(FlagStatus.AT_RISK).withFlagComment("Late").build();
        deploy.setOwner("ann" + uuid());
        deploy.setTeam("Ops");
        deploy.setPlannedDuration(3600);
        deploy.setDelayedCount(1);
        deploy.setFailuresCount(2);
        group.getTasks().add(deploy);
        Task running = newTask().withId(id + "/Phase1/Task3").withTitle("Check").build();
        running.setStatus(TaskStatus.IN_PROGRESS);
        Phase build = newPhase().withId(id + "/Phase1").withTitle("Build").withTasks(group, running).withScheduledStartDate(START.toDate()).build();
        Phase test = newPhase().withId(id + "/Phase2").withTitle("Test, then ship").withTasks(newTask().withId(id + "/Phase2/Task4").withTitle("Ship").build())
                .withScheduledStartDate(START.plusHours(1).toDate()).withDueDate(START.plusHours(3).toDate()).build();
        Release release = newRelease().withId(id).withTitle("Rollout ${env}").withPhases(build, test).build();
        release.setScheduledStartDate(START.toDate());
        StringVariable env = new StringVariable();
        env.setId(id + "/Variable1");
        env.setKey("env");
        env.setValue("prod");
        release.getVariables().add(env);
        TestServer.bean(SqlReleaseRepository.class).create(release, null);
        release.linkChildren();
        return release;
    }

    private static String uuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String dashed(String id) {
        return id.replace('/', '-');
    }

    private static HttpResponse<byte[]> get(String path) throws Exception {
        return send("GET", path, null, null, null);
    }

    /**
     * As admin; with a part name, a multipart body of that one part (a file when it has a file name).
     */
    private static HttpResponse<byte[]> send(String method, String path, String part, String fileName, byte[] content) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(TestServer.uri(path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes()));
        if (part == null) {
            request.method(method, HttpRequest.BodyPublishers.noBody());
        } else {
            String head = "--B\r\nContent-Disposition: form-data; name=\"" + part + "\"" + (fileName != null ? "; filename=\"" + fileName + "\"" : "") + "\r\n\r\n";
            request.header("Content-Type", "multipart/form-data; boundary=B").method(method, HttpRequest.BodyPublishers.concat(
                    HttpRequest.BodyPublishers.ofString(head), HttpRequest.BodyPublishers.ofByteArray(content), HttpRequest.BodyPublishers.ofString("\r\n--B--\r\n")));
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }
}
