/*
 * Stores a template whose only task allows comments of at most 100 characters, then comments on
 * the task over HTTP. It edits that comment through the /comments path. It checks that a short
 * edit comes back as given. It checks that a 200-character edit is cut to fit the limit, with the
 * manual prefix and suffix of CommentService around it.
 */
package com.torrotro.xlrelease.api.internal;

import com.torrotro.xlrelease.TestServer;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.repository.sql.SqlReleaseRepository;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;
import java.util.UUID;

import static com.torrotro.xlrelease.builder.PhaseBuilder.newPhase;
import static com.torrotro.xlrelease.builder.ReleaseBuilder.newRelease;
import static com.torrotro.xlrelease.builder.TaskBuilder.newTask;
import static com.torrotro.xlrelease.service.CommentService.COMMENT_PREFIX_MANUAL;
import static com.torrotro.xlrelease.service.CommentService.COMMENT_SUFFIX;
import static org.junit.jupiter.api.Assertions.assertEquals;

public class CommentResourceTest {

    @Test
    public void S03_taskCommentedAndCommentEditedAndCutOff() {
        // A random release id keeps this test's data apart from other runs on the same repository.
        String taskId = "Applications/Release" + UUID.randomUUID().toString().replace("-", "") + "/Phase1/Task1";
        // The release and phase ids come from taskId by cutting its tail, so the three ids nest as
        // release, Phase1, Task1.
        Release template = newRelease().withId(taskId.replace("/Phase1/Task1", "")).withTitle("S03").withStatus(ReleaseStatus.TEMPLATE)
                .withPhases(newPhase().withId(taskId.replace("/Task1", "")).withTasks(newTask().withId(taskId).withTitle("Review").build()).build()).build();
        template.getAllTasks().get(0).setMaxCommentSize(100);
        TestServer.bean(SqlReleaseRepository.class).create(template, null);

        HttpResponse<String> task = TestServer.admin("POST", "/api/v1/tasks/" + taskId + "/comment", "{\"comment\":\"first\"}");
        assertEquals(200, task.statusCode(), task.body());
        // The greedy .* before "id" makes the regex take the last id containing /Comment in the
        // body. The slashes become dashes because the comments path takes dashed ids.
        String commentPath = "/comments/" + task.body().replaceAll(".*\"id\":\"([^\"]*/Comment[^\"]*)\".*", "$1").replace('/', '-');

        assertEquals("{\"text\":\"edited\"}", TestServer.admin("PUT", commentPath, "{\"text\":\"edited\"}").body());
        // Escaped \n sequences in the JSON become real line breaks, so the text can be compared
        // with the prefix and suffix constants.
        String cut = TestServer.admin("PUT", commentPath, "{\"text\":\"" + "x".repeat(200) + "\"}").body().replace("\\n", "\n");
        // Strips the leading {"text":" and the trailing 2 characters, the closing quote and brace.
        String text = cut.substring("{\"text\":\"".length(), cut.length() - 2);
        // The limit is 100 characters in total, so with a 10-character prefix and a 5-character
        // suffix, 85 x's are left.
        assertEquals(COMMENT_PREFIX_MANUAL + "x".repeat(100 - COMMENT_PREFIX_MANUAL.length() - COMMENT_SUFFIX.length()) + COMMENT_SUFFIX, text);
    }
}
