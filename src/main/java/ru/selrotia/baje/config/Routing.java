package ru.selrotia.baje.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.MediaType;
import org.springframework.web.filter.reactive.HiddenHttpMethodFilter;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

import ru.selrotia.baje.http.ProxyHandler;

@Configuration
public class Routing{

    /**
     * Only requests to "/" whose Accept header admits JSON reach proxyHandler.proxy. Other
     * requests match no route and get 404.
     */
    @Bean
    public RouterFunction<ServerResponse> monoRouterFunction(ProxyHandler proxyHandler) {
        return RouterFunctions.route(
            RequestPredicates.path("/").and(
            RequestPredicates.accept(MediaType.APPLICATION_JSON)),
            proxyHandler::proxy
        );
    }

    /**
     * Replaces Spring Boot's own filter, which reads form bodies for a "_method" field before the
     * proxy can read them. This one passes the exchange on unchanged, so a form body is forwarded
     * as it is.
     */
    @Bean
    public HiddenHttpMethodFilter hiddenHttpMethodFilter() {
        return new HiddenHttpMethodFilter() {
            @Override
            public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
                return chain.filter(exchange);
            }
        };
    }
}
