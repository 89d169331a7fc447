/*
 * Runs each proxied request through three stages that share one mutable BajeContext: a credential
 * check, an access analysis of the query, and forwarding to a node picked by NodeSelector. A stage
 * that refuses the request sets a status and a message body. Each later stage returns at once when
 * a status is already set, so the first refusal becomes the reply. Forwarding rebuilds the URI
 * from the query parameters, copies the incoming headers, sets Authorization from fixed service
 * credentials, and blocks on the HTTP client future on the parallel pool.
 */
package ru.selrotia.baje.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import org.apache.directory.api.ldap.model.exception.LdapException;
import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.BoundRequestBuilder;
import org.asynchttpclient.Dsl;
import org.asynchttpclient.ListenableFuture;
import org.asynchttpclient.Response;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

import ru.selrotia.baje.analyser.Analyser;
import ru.selrotia.baje.analyser.BadTableString;
import ru.selrotia.baje.auth.AuthGate;
import ru.selrotia.baje.model.BajeContext;
import ru.selrotia.baje.model.RequestWithoutAuth;
import ru.selrotia.baje.model.UserPassword;
import ru.selrotia.baje.nodeselector.NodeSelector;

@Service
public class ProxyService {

    /**
     * Pool used both for the pipeline stages and for the blocking upstream call.
     */
    protected final ExecutorService executorServiceParallel;
    private final AsyncHttpClient asyncHttpClient;
    private final String clickHouseCredentialsPassword;
    private final String clickHouseCredentialsUser;

    @Autowired
    Analyser analyser;

    @Autowired
    AuthGate authGate;

    @Autowired
    NodeSelector nodeSelector;

    @Autowired
    public ProxyService(
            @Qualifier("parallel-pool")
                    ExecutorService executorServiceParallel,
            String clickHouseCredentialsUser,
            String clickHouseCredentialsPassword
    ) {
        this.executorServiceParallel = executorServiceParallel;
        // A single client is created per service instance and reused for every forwarded request.
        this.asyncHttpClient = Dsl.asyncHttpClient();
        this.clickHouseCredentialsPassword = clickHouseCredentialsPassword;
        this.clickHouseCredentialsUser = clickHouseCredentialsUser;
    }

    /**
     * publishOn moves the checks onto the pool. proxyRequest is wrapped in fromCallable because it
     * blocks on a future; its checked exceptions become an error signal rather than a context.
     */
    public Mono<BajeContext> doProxyPipeline(Mono<BajeContext> proxyContextMono) {
        return proxyContextMono
                .publishOn(Schedulers.fromExecutor(executorServiceParallel))
                .flatMap(ctx -> checkAccess(ctx))
                .flatMap(ctx -> analyser(ctx))
                .flatMap(ctx -> Mono.fromCallable(() -> proxyRequest(ctx))
                        .publishOn(Schedulers.fromExecutor(executorServiceParallel))
                );
    }

    private Mono<BajeContext> checkAccess(BajeContext ctx) {
        try {
            // Credentials are read from the request; a request without them throws
            // RequestWithoutAuth and lands in the catch below. The pair is stored on the context
            // because analyser later reads the user name from it.
            UserPassword userPassword = ctx.getUserPasswordFromContext();
            ctx.setUserPassword(userPassword);
            if (!authGate.allow(ctx.getUserPassword())) {
                ctx.setReturnedStatus(403);
                ctx.setResponseValue("Please set valid user and password!\n"
                        .getBytes()
                );
                return Mono.just(ctx);
            }
        } catch (RequestWithoutAuth | LdapException requestWithoutAuth) {
            ctx.setReturnedStatus(403);
            ctx.setResponseValue("Please set user and password!\n"
                    .getBytes()
            );
            return Mono.just(ctx);
        }
        return Mono.just(ctx);
    }

    /**
     * Runs only when no status is set yet. The query is the "query" parameter followed by the body,
     * or the body alone if that parameter is absent.
     */
    private Mono<BajeContext> analyser(BajeContext ctx) {
        if (ctx.getReturnedStatus() != null) {
            return Mono.just(ctx);
        }
        String query = getQuery(ctx);
        // A false result maps to 403, a BadTableString to 404 with its message, and an LDAP
        // failure to 500. In each case the context still goes on to proxyRequest, which skips
        // forwarding because a status is now set.
        try {
            if (!analyser.giveAccess(
                    query,
                    ctx.getUserPassword().getUser(),
                    ctx.getDefaultDatabase()
            )) {
                ctx.setReturnedStatus(403);
                ctx.setResponseValue(String.format
                        ("%s does not have access to one of the databases in query.\n",
                                ctx.getUserPassword().getUser())
                        .getBytes()
                );
                Mono.just(ctx);
            }
        } catch (BadTableString badTableString) {
            ctx.setReturnedStatus(404);
            ctx.setResponseValue(String
                    .format("Bad table - %s\n", badTableString.getMessage())
                    .getBytes()
            );
            Mono.just(ctx);
        } catch (LdapException e) {
            ctx.setReturnedStatus(500);
            ctx.setResponseValue("Some problem with ldap connection!\n"
                    .getBytes()
            );
            Mono.just(ctx);
        }
        return Mono.just(ctx);
    }

    private BajeContext proxyRequest(BajeContext ctx) throws InterruptedException, ExecutionException, LdapException {
        // A status set by an earlier stage means the request was refused, so nothing is forwarded.
        if (ctx.getReturnedStatus() != null) {
            return ctx;
        }
        String newUri = createNewURI(ctx);
        BoundRequestBuilder builder;
        // Only POST carries the body upstream. GET forwards just the URI and headers, and any
        // other method gets 500 without contacting a node.
        if (ctx.getRequestParams().getMethod().equals(HttpMethod.POST)) {
            builder = asyncHttpClient.preparePost(newUri);
            builder.setBody(ctx.getBody());
        } else if (ctx.getRequestParams().getMethod().equals(HttpMethod.GET)) {
            builder = asyncHttpClient.prepareGet(newUri);
        } else {
            ctx.setReturnedStatus(500);
            ctx.setResponseValue("Please use POST or GET request methods!\n"
                    .getBytes()
            );
            return ctx;
        }
        // All incoming headers are copied first. The Authorization set right after replaces any
        // client value, because setHeader replaces rather than appends.
        ctx.getRequestParams().getHeadersMap()
                .entrySet()
                .stream()
                .forEach(h -> {
                    builder.setHeader(h.getKey(), h.getValue());
                });
        builder.setHeader(
                "Authorization",
                getAuthHeaderValue(
                        clickHouseCredentialsUser,
                        clickHouseCredentialsPassword)
        );
        ListenableFuture<Response> f = builder.execute();
        // get() blocks this pool thread until the upstream reply arrives. An interrupted or failed
        // request throws, which ends the pipeline with an error.
        Response responseFromServer = f.get();
        byte[] finalRes = responseFromServer.getResponseBodyAsBytes();
        // Upstream status, body, headers and content type are copied as they are, so upstream
        // error replies reach the client unchanged.
        ctx.setReturnedStatus(responseFromServer.getStatusCode());
        ctx.setResponseValue(finalRes);
        ctx.setResponseHeaders(responseFromServer.getHeaders());
        ctx.setResponseContentType(responseFromServer.getContentType());
        return ctx;
    }

    private String getQuery(BajeContext ctx) {
        // ClickHouse runs a "query" parameter and the body joined by a line break, so both are analysed.
        if (ctx.getRequestParams().getQueryParams().keySet().contains("query")) {
            String query = ctx.getRequestParams().getQueryParams().getFirst("query");
            // For query=SELECT 1 and a body of FORMAT TSV, the analysed text is "SELECT 1\nFORMAT
            // TSV". When the body is unset, only the parameter is used.
            return ctx.getBody() == null ? query : query + "\n" + ctx.getBody();
        } else {
            return ctx.getBody();
        }
    }

    private String getAuthHeaderValue(String user, String password) {
        String authorization = user + ":" + password;
        // Example: user u and password p give "u:p", which encodes to "dTpw", so the header value
        // is "Basic dTpw". getBytes uses the platform charset.
        byte[] encodedBytes = Base64.getEncoder().encode(authorization.getBytes());
        return "Basic " + new String(encodedBytes);
    }

    private String createNewURI(BajeContext ctx) {
        // A node is chosen on every request. The incoming path is not carried over: requests
        // always go to the root path of the chosen host over plain HTTP.
        String destination = String.format("http://%s/", nodeSelector.getHost());
        // toSingleValueMap keeps only the first value of a repeated parameter, so a=1&a=2 is
        // forwarded as a=1.
        String queryParams = paramsToString(ctx.getRequestParams().getQueryParams().toSingleValueMap());
        String newUri;
        if (!queryParams.isEmpty()) {
            newUri = String.format("%s?%s",
                    destination, queryParams
            );
        } else {
            newUri = destination;
        }
        return newUri;
    }

    private String paramsToString(Map<String, String> queryParams) {
        // Pairs are joined in the map's iteration order. For example, {query=SELECT 1,
        // database=db} becomes query=SELECT%201&database=db, and an empty map gives an empty
        // string.
        return String.join("&",
                queryParams.entrySet()
                        .stream()
                        .map(x ->
                                String.format("%s=%s", encode(x.getKey()), encode(x.getValue()))
                        )
                        .collect(Collectors.toList())
        );
    }

    // Query parameters arrive decoded, so they are encoded again before being forwarded.
    private String encode(String value) {
        if (value == null) {
            return null;
        }
        try {
            // URLEncoder uses form encoding, where a space becomes + and a literal + becomes %2B.
            // Replacing + with %20 therefore only touches spaces: "a b+c" becomes "a+b%2Bc" and
            // then "a%20b%2Bc".
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

}
