package com.zalvovan.log.impl;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The log kit's own thread: runs the log work in the order it is put. */
public class LogThread {
    private static final LogThread instance = new LogThread();

    /**
     * A single thread, so each log task finishes before the next starts, in the order put.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static LogThread getInstance() {
        return instance;
    }

    public void put(Runnable runnable) {
        executor.execute(runnable);
    }
}
