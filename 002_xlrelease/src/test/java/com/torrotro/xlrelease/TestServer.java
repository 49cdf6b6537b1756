package com.torrotro.xlrelease;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.apache.commons.io.FileUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * One server for all the tests of a JVM, started on a free port in the tests' working directory
 * (target/test-home), with a new repository and the admin user admin/admin.
 */
public final class TestServer {

    private static XLReleaseServer server;

    private TestServer() {
    }

    public static synchronized ApplicationContext context() {
        if (server == null) {
            try {
                FileUtils.deleteDirectory(new File("repository"));
                new File("conf").mkdirs();
                Files.writeString(new File("conf/xl-release-server.conf").toPath(), "admin.password=admin\nrepository.keystore.password=test\n");
                server = new XLReleaseServer(0);
            } catch (Exception e) {
                throw new IllegalStateException("The test server did not start", e);
            }
        }
        return server.getContext();
    }

    public static <T> T bean(Class<T> type) {
        return context().getBean(type);
    }

    /**
     * A request with a JSON body (none when null) as the user.
     */
    public static HttpResponse<String> request(String method, String path, String jsonBody, String user, String password) {
        context();
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + server.getPort() + path))
                .method(method, jsonBody == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(jsonBody))
                .header("Content-Type", "application/json").header("Accept", "application/json");
        if (user != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        }
        try {
            return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static HttpResponse<String> admin(String method, String path, String jsonBody) {
        return request(method, path, jsonBody, "admin", "admin");
    }

    /**
     * The address of the path on the running server, for requests that are not JSON.
     */
    public static URI uri(String path) {
        context();
        return URI.create("http://localhost:" + server.getPort() + path);
    }

    /**
     * The user of the calls that the test thread makes to the server's beans.
     */
    public static void loginAs(String username) {
        context();
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken(username, null, AuthorityUtils.createAuthorityList("ROLE_USER")));
    }
}
