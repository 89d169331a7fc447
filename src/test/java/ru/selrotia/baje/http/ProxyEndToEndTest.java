package ru.selrotia.baje.http;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.BoundRequestBuilder;
import org.asynchttpclient.Dsl;
import org.asynchttpclient.Response;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

import ru.selrotia.baje.BajeServer;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Starts the proxy with its own application.conf (config mode) in front of the ClickHouse on
 * localhost:8123.
 */
public class ProxyEndToEndTest {

    private static ConfigurableApplicationContext context;
    private static AsyncHttpClient client;
    private static String url;

    @BeforeClass
    public static void start() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("server.netty.port", String.valueOf(socket.getLocalPort()));
            url = "http://localhost:" + socket.getLocalPort();
        }
        context = new SpringApplicationBuilder().sources(BajeServer.class).run();
        client = Dsl.asyncHttpClient();
    }

    @AfterClass
    public static void stop() throws Exception {
        client.close();
        context.close();
    }

    private static Response send(BoundRequestBuilder request) throws Exception {
        return request.execute().get();
    }

    private static BoundRequestBuilder get(String user, String password, String query) {
        BoundRequestBuilder builder = client.prepareGet(url + "/").addQueryParam("query", query);
        if (user != null) {
            // Sent as curl sends it: the proxy looks the header up by this exact name.
            builder.setHeader("Authorization", "Basic " + Base64.getEncoder()
                    .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        }
        return builder;
    }

    @Test
    public void getQueryIsAnsweredByClickHouse() throws Exception {
        Response response = send(get("reader", "reader-secret", "SELECT 42"));

        assertThat(response.getStatusCode()).isEqualTo(200);
        assertThat(response.getResponseBody()).isEqualTo("42\n");
        assertThat(response.getContentType()).startsWith("text/tab-separated-values");
        assertThat(response.getHeader("X-ClickHouse-Server-Display-Name")).isNotEmpty();
    }

    @Test
    public void formPostBodyWithParametersReachesClickHouse() throws Exception {
        Response response = send(client.preparePost(url + "/")
                .addQueryParam("user", "writer")
                .addQueryParam("password", "writer-secret")
                .setHeader("Content-Type", "application/x-www-form-urlencoded")
                .setBody("SELECT 40 + 3"));

        assertThat(response.getStatusCode()).isEqualTo(200);
        assertThat(response.getResponseBody()).isEqualTo("43\n");
    }

    @Test
    public void refusedRequestsGetTheirStatusAndMessage() throws Exception {
        Response noCredentials = send(get(null, null, "SELECT 1"));
        assertThat(noCredentials.getStatusCode()).isEqualTo(403);
        assertThat(noCredentials.getResponseBody()).isEqualTo("Please set user and password!\n");

        Response wrongPassword = send(get("reader", "wrong", "SELECT 1"));
        assertThat(wrongPassword.getStatusCode()).isEqualTo(403);
        assertThat(wrongPassword.getResponseBody()).isEqualTo("Please set valid user and password!\n");

        Response readerWrites = send(get("reader", "reader-secret", "INSERT INTO default.t VALUES (1)"));
        assertThat(readerWrites.getStatusCode()).isEqualTo(403);
        assertThat(readerWrites.getResponseBody()).isEqualTo("reader does not have access to one of the databases in query.\n");

        Response badTable = send(get("reader", "reader-secret", "SELECT * FROM a.b.c"));
        assertThat(badTable.getStatusCode()).isEqualTo(404);
        assertThat(badTable.getResponseBody()).isEqualTo("Bad table - a.b.c\n");

        Response put = send(get("reader", "reader-secret", "SELECT 1").setMethod("PUT"));
        assertThat(put.getStatusCode()).isEqualTo(500);
        assertThat(put.getResponseBody()).isEqualTo("Please use POST or GET request methods!\n");

        Response otherPath = send(client.prepareGet(url + "/other").addQueryParam("query", "SELECT 1"));
        assertThat(otherPath.getStatusCode()).isEqualTo(404);
    }
}
