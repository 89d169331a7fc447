/*
 * Finds a free port, publishes it as server.netty.port, boots the Spring application from
 * BajeServer, and keeps one async HTTP client aimed at it until close shuts the client and then
 * the context.
 */
package ru.selrotia.baje.http;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.ExecutionException;

import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.BoundRequestBuilder;
import org.asynchttpclient.Dsl;
import org.asynchttpclient.Response;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

import ru.selrotia.baje.BajeServer;

/**
 * The proxy started as BajeServer starts it, with its own application.conf but on a free port, and
 * an HTTP client for it. Set other system properties before creating it.
 */
public class RunningProxy implements AutoCloseable {

    /**
     * Public so tests can fetch beans such as the LDAP hash map or LdapInfoUpdater from the
     * running application.
     */
    public final ConfigurableApplicationContext context;
    private final AsyncHttpClient client = Dsl.asyncHttpClient();
    private final String url;

    public RunningProxy() throws IOException {
        // Binding port 0 lets the OS choose a free port; the socket is closed again before startup
        // so the server can bind that same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            // Set before run, since the application reads its port while starting.
            System.setProperty("server.netty.port", String.valueOf(socket.getLocalPort()));
            url = "http://localhost:" + socket.getLocalPort();
        }
        context = new SpringApplicationBuilder().sources(BajeServer.class).run();
    }

    public BoundRequestBuilder request(String method, String path) {
        return client.prepare(method, url + path);
    }

    public BoundRequestBuilder get(String user, String password, String query) {
        BoundRequestBuilder builder = request("GET", "/").addQueryParam("query", query);
        // A null user sends no Authorization header at all, which is how tests make a request
        // without credentials.
        if (user != null) {
            // Sent as curl sends it: the proxy looks the header up by this exact name.
            builder.setHeader("Authorization", "Basic " + Base64.getEncoder()
                    .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        }
        return builder;
    }

    public static Response send(BoundRequestBuilder request) throws InterruptedException, ExecutionException {
        // Blocks until the whole response has arrived; a failed request surfaces as
        // ExecutionException.
        return request.execute().get();
    }

    @Override
    public void close() throws IOException {
        client.close();
        context.close();
    }
}
