/*
 * Keeps one process-wide pool of four threads fed by an unbounded queue, so extra tasks wait in
 * the queue rather than adding threads. Because core threads may time out, idle threads end after
 * 30 seconds.
 */
package com.zalvovan.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** The SDK's threads for network work. */
public class ThreadPoolManager {
    private static final ThreadPoolManager instance = new ThreadPoolManager();

    private final ThreadPoolExecutor threadPool =
            new ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    private ThreadPoolManager() {
        threadPool.allowCoreThreadTimeOut(true);
    }

    public static ThreadPoolManager getInstance() {
        return instance;
    }

    public ThreadPoolExecutor getThreadPool() {
        return threadPool;
    }
}
