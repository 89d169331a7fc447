/*
 * Starts one proxy for the whole class and drives it over HTTP. Allowed queries must come back
 * with ClickHouse's own body and headers, and each kind of refusal must map to its own status code
 * and a message ending in a newline.
 */
package ru.selrotia.baje.http;

import org.asynchttpclient.Response;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static ru.selrotia.baje.http.RunningProxy.send;

/**
 * The proxy in config mode in front of the ClickHouse on localhost:8123.
 */
public class ProxyEndToEndTest {

    /**
     * Shared by every test; created in start and closed in stop, so no test may close it.
     */
    private static RunningProxy proxy;

    @BeforeClass
    public static void start() throws Exception {
        proxy = new RunningProxy();
    }

    @AfterClass
    public static void stop() throws Exception {
        proxy.close();
    }

    @Test
    public void getQueryIsAnsweredByClickHouse() throws Exception {
        // Credentials go in the Basic header RunningProxy.get builds, and the query travels as a
        // GET parameter.
        Response response = send(proxy.get("reader", "reader-secret", "SELECT 42"));

        assertThat(response.getStatusCode()).isEqualTo(200);
        // ClickHouse ends each result row with a newline, so the value 42 arrives as "42\n".
        assertThat(response.getResponseBody()).isEqualTo("42\n");
        assertThat(response.getContentType()).startsWith("text/tab-separated-values");
        // This header only exists if the proxy passes ClickHouse's response headers back to the
        // caller.
        assertThat(response.getHeader("X-ClickHouse-Server-Display-Name")).isNotEmpty();
    }

    @Test
    public void formPostBodyWithParametersReachesClickHouse() throws Exception {
        // Here the credentials come as user and password query parameters instead of a header, and
        // the query travels in the form body.
        Response response = send(proxy.request("POST", "/")
                .addQueryParam("user", "writer")
                .addQueryParam("password", "writer-secret")
                .setHeader("Content-Type", "application/x-www-form-urlencoded")
                .setBody("SELECT 40 + 3"));

        assertThat(response.getStatusCode()).isEqualTo(200);
        assertThat(response.getResponseBody()).isEqualTo("43\n");
    }

    @Test
    public void refusedRequestsGetTheirStatusAndMessage() throws Exception {
        Response noCredentials = send(proxy.get(null, null, "SELECT 1"));
        // Missing credentials, wrong credentials and missing rights all give 403, told apart only
        // by the message text.
        assertThat(noCredentials.getStatusCode()).isEqualTo(403);
        assertThat(noCredentials.getResponseBody()).isEqualTo("Please set user and password!\n");

        Response wrongPassword = send(proxy.get("reader", "wrong", "SELECT 1"));
        assertThat(wrongPassword.getStatusCode()).isEqualTo(403);
        assertThat(wrongPassword.getResponseBody()).isEqualTo("Please set valid user and password!\n");

        Response readerWrites = send(proxy.get("reader", "reader-secret", "INSERT INTO default.t VALUES (1)"));
        assertThat(readerWrites.getStatusCode()).isEqualTo(403);
        assertThat(readerWrites.getResponseBody()).isEqualTo("reader does not have access to one of the databases in query.\n");

        // ClickHouse joins the query parameter and the body, so the table in the body is checked too
        Response tableInBody = send(proxy.get("reader", "reader-secret", "SELECT * FROM")
                .setMethod("POST").setBody("sandbox.t"));
        assertThat(tableInBody.getStatusCode()).isEqualTo(403);

        Response badTable = send(proxy.get("reader", "reader-secret", "SELECT * FROM a.b.c"));
        // A table name with two dots gets 404 with the raw name, not 403.
        assertThat(badTable.getStatusCode()).isEqualTo(404);
        assertThat(badTable.getResponseBody()).isEqualTo("Bad table - a.b.c\n");

        Response put = send(proxy.get("reader", "reader-secret", "SELECT 1").setMethod("PUT"));
        // Methods other than GET and POST are refused with 500.
        assertThat(put.getStatusCode()).isEqualTo(500);
        assertThat(put.getResponseBody()).isEqualTo("Please use POST or GET request methods!\n");

        Response otherPath = send(proxy.request("GET", "/other").addQueryParam("query", "SELECT 1"));
        // Only the root path is proxied; any other path gives 404.
        assertThat(otherPath.getStatusCode()).isEqualTo(404);
    }
}
