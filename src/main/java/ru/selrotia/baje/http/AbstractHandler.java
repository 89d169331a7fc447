/*
 * Turns an incoming WebFlux request into a BajeContext. buildContext copies the URI, headers,
 * query parameters, content type and method into RequestParams. buildBajeContext then pairs those
 * with the body read as a string, and still emits a context when the request has no body.
 */
package ru.selrotia.baje.http;

import java.util.Optional;

import org.springframework.http.MediaType;
import org.springframework.web.reactive.function.server.ServerRequest;

import reactor.core.publisher.Mono;

import ru.selrotia.baje.model.BajeContext;
import ru.selrotia.baje.model.RequestParams;

public abstract class AbstractHandler {

    /**
     * zipWith emits only if the body emits. An empty body falls through to switchIfEmpty, which
     * builds the same context with the body left unset, so callers always receive exactly one
     * context.
     */
    public static Mono<BajeContext> buildBajeContext(Mono<String> body, RequestParams params) {
        return
            body
                .zipWith(Mono.just(params))
                .map(val ->
                    BajeContext.BajeContextBuilder.aProxyContext()
                        .withBody(val.getT1())
                        .withRequestParams(val.getT2())
                        .build()
                )
                .switchIfEmpty(Mono.just(
                    BajeContext.BajeContextBuilder.aProxyContext()
                        .withRequestParams(params)
                        .build()
                ))
            ;
    }

    static Mono<BajeContext> buildContext(ServerRequest request) {
        return buildBajeContext(
            request.bodyToMono(String.class),
            RequestParams.RequestParamsBuilder.aRequestParams()
                .withUri(request.uri())
                .withHeadersMap(request.headers().asHttpHeaders().toSingleValueMap())
                .withQueryParams(request.queryParams())
                .withContentType(getMediaType(request))
                .withMethod(request.method())
                .build()
        );
    }

    /**
     * Returns null rather than an Optional when there is no Content-Type header.
     */
    private static MediaType getMediaType(ServerRequest request) {
        Optional<MediaType> optionalMediaType = request.headers().contentType();
        return optionalMediaType.orElse(null);
    }

}
