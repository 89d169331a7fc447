/*
 * Holds one request's state: the body and parsed request parameters, then the response status,
 * bytes, headers and content type, plus credentials and a default database. BajeContextBuilder
 * sets only the body and parameters and derives the default database from them; every response
 * field is filled later through setters. getUserPasswordFromContext reads credentials from the
 * parameters on each call and does not store them.
 */
package ru.selrotia.baje.model;

import io.netty.handler.codec.http.HttpHeaders;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.springframework.util.MultiValueMap;

public class BajeContext {

    private String body;
    private RequestParams requestParams;
    /**
     * Stays null until setReturnedStatus is called, so null means no status has been chosen yet.
     */
    private Integer returnedStatus = null;
    private byte[] responseValue;
    private HttpHeaders responseHeaders;
    private String responseContentType;
    private UserPassword userPassword;
    /**
     * When built through the builder, this is the first "database" query value, or null if that
     * parameter is absent.
     */
    private String defaultDatabase;

    public String getResponseContentType() {
        return responseContentType;
    }

    @Override
    public String toString() {
        return "BajeContext{" +
                "body='" + body + '\'' +
                ", requestParams=" + requestParams +
                ", responseValue='" + responseValue + '\'' +
                '}';
    }

    /**
     * Basic auth in the Authorization header takes priority over user and password query
     * parameters. With neither present, or with Basic credentials that have no colon,
     * RequestWithoutAuth is thrown. requestParams must have non-null header and query maps.
     */
    public UserPassword getUserPasswordFromContext() throws RequestWithoutAuth {

        // This is an exact-key lookup, so whether another casing of the header name matches
        // depends on the Map supplied.
        String authorization = getRequestParams().getHeadersMap().get("Authorization");
        MultiValueMap<String, String> queryParams = getRequestParams().getQueryParams();

        // The scheme test ignores case, so "BASIC x" also passes; the substring then drops the
        // first five characters whatever their case.
        if (authorization != null && authorization.toLowerCase().startsWith("basic")) {
            // Authorization: Basic base64credentials
            String base64Credentials = authorization.substring("Basic".length()).trim();
            // Invalid Base64 makes decode throw IllegalArgumentException, which propagates instead
            // of RequestWithoutAuth.
            byte[] credDecoded = Base64.getDecoder().decode(base64Credentials);
            String credentials = new String(credDecoded, StandardCharsets.UTF_8);
            // The limit of 2 keeps later colons in the password: "user:pa:ss" gives user and
            // "pa:ss", and "user:" gives an empty password.
            String[] values = credentials.split(":", 2);
            // Credentials without a colon hold no password.
            if (values.length < 2) {
                throw new RequestWithoutAuth();
            }

            return new UserPassword(values[0], values[1]);
        } else if (queryParams.containsKey("user") && queryParams.containsKey("password")) {
            String user = queryParams.getFirst("user");
            String password = queryParams.getFirst("password");

            return new UserPassword(user, password);
        } else {
            throw new RequestWithoutAuth();
        }
    }


    //setters
    public void setBody(String body) {
        this.body = body;
    }
    public void setRequestParams(RequestParams requestParams) {
        this.requestParams = requestParams;
    }
    public void setReturnedStatus(Integer returnedStatus) {
        this.returnedStatus = returnedStatus;
    }
    public void setResponseValue(byte[] responseValue) {
        this.responseValue = responseValue;
    }
    public void setResponseHeaders(HttpHeaders responseHeaders) {
        this.responseHeaders = responseHeaders;
    }
    public void setResponseContentType(String responseContentType) {
        this.responseContentType = responseContentType;
    }
    /**
     * getUserPasswordFromContext does not fill this, so callers that want the credentials kept
     * must store them here.
     */
    public void setUserPassword(UserPassword userPassword) {
        this.userPassword = userPassword;
    }
    public void setDefaultDatabase(String defaultDatabase) { this.defaultDatabase = defaultDatabase; }

    // getters
    public String getBody() {
        return body;
    }
    public RequestParams getRequestParams() {
        return requestParams;
    }
    public Integer getReturnedStatus() {
        return returnedStatus;
    }
    public byte[] getResponseValue() {
        return responseValue;
    }
    public HttpHeaders getResponseHeaders() {
        return responseHeaders;
    }
    public UserPassword getUserPassword() {
        return userPassword;

    }
    public String getDefaultDatabase() { return defaultDatabase; }


    //builder
    public static final class BajeContextBuilder {
        private String body;
        private RequestParams requestParams;

        private BajeContextBuilder() {
        }

        public static BajeContextBuilder aProxyContext() {
            return new BajeContextBuilder();
        }

        public BajeContextBuilder withBody(String body) {
            this.body = body;
            return this;
        }

        public BajeContextBuilder withRequestParams(RequestParams requestParams) {
            this.requestParams = requestParams;
            return this;
        }

        /**
         * requestParams and its query map must be non-null, because build reads the database
         * parameter from them; toSingleValueMap keeps the first value for each key.
         */
        public BajeContext build() {

            BajeContext bajeContext = new BajeContext();

            bajeContext.requestParams = this.requestParams;
            bajeContext.body = this.body;

            bajeContext.defaultDatabase = bajeContext.getRequestParams().getQueryParams().toSingleValueMap().get("database");

            return bajeContext;
        }


    }

}
