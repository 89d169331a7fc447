/*
 * Provides the parallel-pool executor, sized to the host's processor count, with threads from
 * ThreadUtil's factory.
 */
package ru.selrotia.baje.config;

import com.typesafe.config.Config;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import ru.selrotia.baje.util.ThreadUtil;

@Configuration
public class PoolConfiguration {

  @Bean @Qualifier("parallel-pool")
  public ExecutorService buildParallelPool() {

    Config serverConfig = MainConfig.serverConfig();
    int keepAliveTimeSec = serverConfig.getInt("parallel-pool-keep-alive-time-sec");
    int cores = Runtime.getRuntime().availableProcessors();
    // Both arguments are the same, so the core size equals the processor count, for example 8 on
    // an eight-core host.
    int numStartThreads = Math.max(cores, cores);

    ThreadFactory threadFactory = ThreadUtil.threadFactory("parallel-pool");

    // Core and maximum sizes match and the queue is unbounded, so extra tasks wait in the queue
    // instead of adding threads.
    return new ThreadPoolExecutor(
        numStartThreads,
        cores,
        keepAliveTimeSec,
        TimeUnit.SECONDS,
        new LinkedBlockingQueue<>(),
        threadFactory);
  }

}
