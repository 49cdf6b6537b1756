/*
 * Runs the facet, shared configuration, global variable and profile REST endpoints against the
 * running test server. Each test names its data with a random suffix so that runs sharing the
 * database do not collide. Requests go through the admin and request helpers, and json checks the
 * status before it parses the body. Most scenarios follow the same path: create, read, update,
 * check that a freshly created plain user is refused, then delete and confirm a 404.
 */
package com.torrotro.xlrelease.api.v1;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.xlplatform.security.sql.SqlUserService;
import com.torrotro.xlrelease.TestServer;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.repository.sql.SqlReleaseRepository;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;
import java.util.UUID;

import static com.torrotro.xlrelease.TestServer.admin;
import static com.torrotro.xlrelease.TestServer.request;
import static com.torrotro.xlrelease.builder.PhaseBuilder.newPhase;
import static com.torrotro.xlrelease.builder.ReleaseBuilder.newRelease;
import static com.torrotro.xlrelease.builder.TaskBuilder.newTask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class ConfigurationJobsTest {

    private static String unique() {
        // A random UUID with its hyphens removed leaves 32 hex characters, which is enough to keep
        // ids, keys and user names distinct across tests and runs.
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static JsonNode json(HttpResponse<String> response, int status) throws Exception {
        // The status is asserted before parsing, with the body as the failure message, so an
        // unexpected status shows the server's error text instead of a JSON parse error.
        assertEquals(status, response.statusCode(), response.body());
        return new ObjectMapper().readTree(response.body());
    }

    @Test
    public void S06_facetOfASyntheticTypeOnATask() throws Exception {
        String releaseId = "Applications/Release" + unique();
        String taskId = releaseId + "/Phase1/Task1";
        // The release is stored directly through the repository, so the task id is fixed and known
        // before the facet API uses it as targetId.
        TestServer.bean(SqlReleaseRepository.class).create(newRelease().withId(releaseId).withTitle("facets").withStatus(ReleaseStatus.PLANNED)
                .withPhases(newPhase().withId(releaseId + "/Phase1").withTasks(newTask().withId(taskId).withTitle("deploy").build()).build()).build(), null);

        String facetId = json(admin("POST", "/api/v1/facets", "{\"type\":\"test.EnvironmentFacet\",\"targetId\":\"" + taskId + "\",\"environment\":\"test\"}"), 200).get("id").asText();
        assertEquals("test", json(admin("GET", "/api/v1/facets/" + facetId, null), 200).get("environment").asText());
        // The update body resends the type and the new environment but not targetId, so the facet
        // stays attached to the same task.
        json(admin("PUT", "/api/v1/facets/" + facetId, "{\"type\":\"test.EnvironmentFacet\",\"environment\":\"prod\"}"), 200);
        JsonNode found = json(admin("POST", "/api/v1/facets/search", "{\"targetId\":\"" + taskId + "\",\"types\":[\"test.EnvironmentFacet\"]}"), 200);
        // The search returns a JSON array, and exactly one hit shows that the PUT replaced the
        // facet instead of adding a second one.
        assertEquals(1, found.size());
        assertEquals("prod", found.get(0).get("environment").asText());
        assertTrue(admin("GET", "/api/v1/facets/types", null).body().contains("test.EnvironmentFacet"));

        String user = "user" + unique();
        // The new user gets only a password here, and each write attempt below is expected to
        // return 403.
        TestServer.bean(SqlUserService.class).create(user, "pw");
        assertEquals(403, request("POST", "/api/v1/facets", "{\"type\":\"test.EnvironmentFacet\",\"targetId\":\"" + taskId + "\"}", user, "pw").statusCode());
        assertEquals(403, request("PUT", "/api/v1/facets/" + facetId, "{\"type\":\"test.EnvironmentFacet\"}", user, "pw").statusCode());
        assertEquals(403, request("DELETE", "/api/v1/facets/" + facetId, null, user, "pw").statusCode());
        // Re-reading as admin confirms that the three refused requests left the value at "prod".
        assertEquals("prod", json(admin("GET", "/api/v1/facets/" + facetId, null), 200).get("environment").asText());

        assertEquals(204, admin("DELETE", "/api/v1/facets/" + facetId, null).statusCode());
        assertEquals(404, admin("GET", "/api/v1/facets/" + facetId, null).statusCode());
    }

    @Test
    public void S07_globalVariables() throws Exception {
        String key = "global.v" + unique();
        String path = "/api/v1/config/Configuration/variables/global";
        // The two keys differ only by their trailing "1" and "2", which the duplicate check
        // further down relies on.
        String first = json(admin("POST", path, "{\"key\":\"" + key + "1\",\"value\":\"a\"}"), 200).get("id").asText();
        String second = json(admin("POST", path, "{\"key\":\"" + key + "2\",\"value\":\"b\"}"), 200).get("id").asText();
        assertTrue(admin("GET", path, null).body().contains(key + "2"));
        // The variableValues map is keyed by the placeholder form of each key, so a key K is
        // looked up as "${K}".
        assertEquals("a", json(admin("GET", "/api/v1/config/Configuration/variableValues/global", null), 200).get("${" + key + "1}").asText());
        assertEquals("b", json(admin("GET", "/api/v1/config/" + second, null), 200).get("value").asText());

        // The PUT carries the full variable, including its id and type, and not only the changed
        // value.
        json(admin("PUT", "/api/v1/config/" + first, "{\"id\":\"" + first + "\",\"type\":\"xlrelease.StringVariable\",\"key\":\"" + key + "1\",\"value\":\"c\"}"), 200);
        assertEquals("c", json(admin("GET", "/api/v1/config/" + first, null), 200).get("value").asText());
        // An empty key is rejected with 400, while reusing an existing key gets 409 even when no
        // value is sent.
        assertEquals(400, admin("POST", path, "{\"key\":\"\",\"value\":\"a\"}").statusCode());
        assertEquals(409, admin("POST", path, "{\"key\":\"" + key + "2\"}").statusCode());

        assertEquals(204, admin("DELETE", "/api/v1/config/" + first, null).statusCode());
        assertEquals(204, admin("DELETE", "/api/v1/config/" + second, null).statusCode());
        assertEquals(404, admin("GET", "/api/v1/config/" + first, null).statusCode());
    }

    @Test
    public void S08_sharedConfigurationWithAPassword() throws Exception {
        String title = "server" + unique();
        String id = json(admin("POST", "/api/v1/config", "{\"type\":\"test.HttpServer\",\"title\":\"" + title + "\",\"url\":\"http://a\",\"password\":\"secret\"}"), 200).get("id").asText();
        // The title carries a unique suffix, so the lookup by type and title must return exactly
        // the one server created above.
        JsonNode found = json(admin("GET", "/api/v1/config/byTypeAndTitle?configurationType=test.HttpServer&title=" + title, null), 200);
        assertEquals(1, found.size());
        // The password is sent on creation but must not appear in the listed result.
        assertFalse(found.get(0).has("password"));
        assertEquals("http://a", json(admin("GET", "/api/v1/config/" + id, null), 200).get("url").asText());
        // The update body omits the password and changes only the url.
        json(admin("PUT", "/api/v1/config/" + id, "{\"type\":\"test.HttpServer\",\"title\":\"" + title + "\",\"url\":\"http://b\"}"), 200);
        assertEquals("http://b", json(admin("GET", "/api/v1/config/" + id, null), 200).get("url").asText());

        String user = "user" + unique();
        TestServer.bean(SqlUserService.class).create(user, "pw");
        // The plain user is also refused when creating under a folder, not only on the global
        // path.
        assertEquals(403, request("POST", "/api/v1/config", "{\"type\":\"test.HttpServer\",\"title\":\"t\",\"folderId\":\"Applications/Folder1\"}", user, "pw").statusCode());
        assertEquals(403, request("DELETE", "/api/v1/config/" + id, null, user, "pw").statusCode());

        assertEquals(204, admin("DELETE", "/api/v1/config/" + id, null).statusCode());
        assertEquals(404, admin("GET", "/api/v1/config/" + id, null).statusCode());
    }

    @Test
    public void S12_profileAndPasswordChange() throws Exception {
        String user = "user" + unique();
        TestServer.bean(SqlUserService.class).create(user, "first");
        // A user created through the user service is reported as internal on its own profile.
        assertTrue(json(request("GET", "/profile", null, user, "first"), 200).get("internal").asBoolean());
        assertEquals("Ann", json(request("PUT", "/profile", "{\"fullName\":\"Ann\"}", user, "first"), 200).get("fullName").asText());

        // Both a blank previous password and a wrong one give 400 when a new password is
        // requested.
        assertEquals(400, request("PUT", "/profile", "{\"password\":\"second\",\"previousPassword\":\" \"}", user, "first").statusCode());
        assertEquals(400, request("PUT", "/profile", "{\"password\":\"second\",\"previousPassword\":\"wrong\"}", user, "first").statusCode());
        // This request still authenticates with the old password, because the change takes effect
        // only after it succeeds.
        json(request("PUT", "/profile", "{\"fullName\":\"Ann\",\"password\":\"second\",\"previousPassword\":\"first\"}", user, "first"), 200);
        assertEquals("Ann", json(request("GET", "/profile", null, user, "second"), 200).get("fullName").asText());
        // After the change the old password no longer authenticates, so the server answers 401.
        assertEquals(401, request("GET", "/profile", null, user, "first").statusCode());
    }
}
