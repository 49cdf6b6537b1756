/*
 * Checks that the shared test server enforces authentication and validates its input. It expects
 * 401 without credentials or with a wrong password, and 400 with a plain message for an empty
 * variable key. It expects 409 for a PUT of a variable to a release id that the test never
 * created.
 */
package com.torrotro.xlrelease;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class XLReleaseServerTest {

    @Test
    void S00_theServerStartsAndServesItsResourcesUnderAuthentication() {
        assertEquals(401, TestServer.request("GET", "/api/v1/config/Configuration/variables/global", null, null, null).statusCode());
        assertEquals(401, TestServer.request("GET", "/api/v1/config/Configuration/variables/global", null, "admin", "wrong").statusCode());
        HttpResponse<String> emptyKey = TestServer.admin("POST", "/api/v1/config/Configuration/variables/global", "{\"key\": \"\"}");
        assertEquals(400, emptyKey.statusCode(), emptyKey.body());
        // The error body is the plain message itself, not JSON.
        assertEquals("Variable must have a 'key' field", emptyKey.body());
        assertEquals(409, TestServer.admin("PUT", "/api/v1/config/Applications/Release1/Variable1",
                "{\"id\": \"Applications/Release1/Variable1\", \"type\": \"xlrelease.StringVariable\", \"key\": \"a\"}").statusCode());
    }
}
