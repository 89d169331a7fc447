/*
 * Carries a parsed HTTP request: query parameters, headers, method, URI and content type. A
 * RequestParams is created only through RequestParamsBuilder, whose with-methods return the
 * builder for chaining. build assigns the collected values to a new instance, and RequestParams
 * exposes only getters, so an instance's fields do not change after build.
 */
package ru.selrotia.baje.model;

import java.net.URI;
import java.util.Map;

import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.lang.Nullable;
import org.springframework.util.MultiValueMap;

public class RequestParams {

    /**
     * Several values per key are kept; BajeContext reads them with getFirst or toSingleValueMap,
     * which both take the first value.
     */
    private MultiValueMap<String, String> queryParams;
    /**
     * Holds one value per header name, so a repeated header can appear only once here.
     */
    private Map<String, String> headersMap;
    private HttpMethod method;
    private URI uri;
    private MediaType contentType;

    //getters
    public MultiValueMap<String, String> getQueryParams() {
        return queryParams;
    }
    public Map<String, String> getHeadersMap() {
        return headersMap;
    }
    public HttpMethod getMethod() {
        return method;
    }
    public URI getUri() {
        return uri;
    }
    /**
     * Null when the builder received no content type; no default is filled in.
     */
    @Nullable
    public MediaType getContentType() { return contentType; }


    @Override
    public String toString() {
        return "RequestParams{" +
                "queryParams=" + queryParams +
                ", headersMap=" + headersMap +
                ", method=" + method +
                ", uri=" + uri +
                ", contentType=" + contentType +
                '}';
    }

    //builder
    public static final class RequestParamsBuilder {
        private MultiValueMap<String, String> queryParams;
        private Map<String, String> headersMap;
        private HttpMethod method;
        private URI uri;
        private MediaType contentType;

        private RequestParamsBuilder() {
        }

        public static RequestParamsBuilder aRequestParams() {
            return new RequestParamsBuilder();
        }

        public RequestParamsBuilder withQueryParams(MultiValueMap<String, String> queryParams) {
            this.queryParams = queryParams;
            return this;
        }

        public RequestParamsBuilder withHeadersMap(Map<String, String> headersMap) {
            this.headersMap = headersMap;
            return this;
        }

        public RequestParamsBuilder withMethod(HttpMethod method) {
            this.method = method;
            return this;
        }

        public RequestParamsBuilder withUri(URI uri) {
            this.uri = uri;
            return this;
        }

        public RequestParamsBuilder withContentType(MediaType contentType) {
            this.contentType = contentType;
            return this;
        }

        /**
         * Assigns the references as given, with no checks. Fields that were never set stay null,
         * and later changes to the passed maps show through.
         */
        public RequestParams build() {
            RequestParams requestParams = new RequestParams();
            requestParams.uri = this.uri;
            requestParams.method = this.method;
            requestParams.headersMap = this.headersMap;
            requestParams.queryParams = this.queryParams;
            requestParams.contentType = this.contentType;

            return requestParams;
        }
    }

}
