/*
 * Builds Guava thread factories that name each thread after its pool plus a running index, so
 * thread dumps show the owning pool.
 */
package ru.selrotia.baje.util;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ThreadFactory;

public class ThreadUtil {

    /**
     * Threads are named after the pool: "parallel-pool-0", "parallel-pool-1" and so on.
     */
    public static ThreadFactory threadFactory(String name) {
        return new ThreadFactoryBuilder().setNameFormat(name + "-%d").build();
    }
}
