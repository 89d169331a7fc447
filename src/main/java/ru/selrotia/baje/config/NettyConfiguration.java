/*
 * Builds the reactive Netty server factory from the netty config section: port, event-loop thread
 * count and native transport preference.
 */
package ru.selrotia.baje.config;

import com.typesafe.config.Config;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.web.embedded.netty.NettyReactiveWebServerFactory;
import org.springframework.boot.web.reactive.server.ReactiveWebServerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import reactor.ipc.netty.resources.LoopResources;

@Configuration
public class NettyConfiguration {

    private static final String THREAD_GROUP_PREFIX = "proxy-http";
    /**
     * Marker value for num-event-loop-threads that means use the library's default worker count.
     */
    private static final int NUM_THREAD_DEFAULT = -1;
    private static LoopResources createLoopResources(int numThreads) {
        if (numThreads == NUM_THREAD_DEFAULT) {
            return LoopResources.create(THREAD_GROUP_PREFIX);
        }
        // For example, 4 gives four daemon worker threads named with the proxy-http prefix.
        return LoopResources.create(THREAD_GROUP_PREFIX, numThreads, true);
    }

    @Bean
    public ReactiveWebServerFactory reactiveWebServerFactory(@Qualifier("netty") Config nettyConfig) {
        int port = nettyConfig.getInt("port");
        int numEventLoopThreads = nettyConfig.getInt("num-event-loop-threads");
        boolean isNative = nettyConfig.getBoolean("prefer-native");
        LoopResources loopResources = createLoopResources(numEventLoopThreads);
        NettyReactiveWebServerFactory factory = new NettyReactiveWebServerFactory(port);
        // Every server built by this factory gets the same loop resources and native preference.
        factory.addServerCustomizers(builder -> builder.preferNative(isNative).loopResources(loopResources).build());
        return factory;
    }
}
