/*
 * Adapts the proxy pipeline to a WebFlux handler. It builds the request context, passes it through
 * ProxyService, and turns the resulting context into a ServerResponse. Status, content type,
 * headers and body all come from fields that the pipeline set on the context.
 */
package ru.selrotia.baje.http;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import ru.selrotia.baje.model.BajeContext;

@Component
public class ProxyHandler {

    private final ProxyService proxyService;

    @Autowired
    public ProxyHandler(ProxyService proxyService) {
        this.proxyService = proxyService;
    }

    @NonNull
    public Mono<ServerResponse> proxy(ServerRequest request) {

        Mono<BajeContext> proxyContextMono = AbstractHandler.buildContext(request);

        return proxyService.doProxyPipeline(proxyContextMono)
                .flatMap(res -> {
                            // Each context the pipeline emits has a status: a refusal, an
                            // unsupported method or the forwarded reply sets one. If forwarding
                            // throws, no context is emitted at all.
                            ServerResponse.BodyBuilder response = ServerResponse.status(res.getReturnedStatus());

                            if (res.getResponseContentType() != null) {
                                // MediaType.valueOf parses the upstream content type string; it is
                                // applied only when the upstream reply carried one.
                                response.contentType(MediaType.valueOf(res.getResponseContentType()));
                            }
                            if (res.getResponseHeaders() != null) {
                                // Each header entry is added with header(), which appends values,
                                // so a name that appears several times keeps all its values.
                                res.getResponseHeaders().entries().stream().forEach(h -> {
                                    response.header(h.getKey(), h.getValue());
                                });
                            }
                            return response.body(Mono.just(res.getResponseValue()), byte[].class);
                        }
                );

    }
}
