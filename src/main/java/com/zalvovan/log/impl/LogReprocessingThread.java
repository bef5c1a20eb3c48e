/*
 * Runs one daemon thread that takes failed batches from a queue in arrival order and resends each
 * one through LogManager. A batch waits until RETRY_INTERVAL_MS have passed since it was queued.
 * reprocessLog can be called from any thread, but nothing is resent until the thread is started.
 */
package com.zalvovan.log.impl;

import com.zalvovan.Log;

import org.json.JSONArray;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Keeps the batches of logs that could not be sent and sends each again through LogManager, in
 * order, RETRY_INTERVAL_MS after it failed; a batch that fails again comes back here.
 */
class LogReprocessingThread extends Thread {
    private static final String TAG = "LogReprocessingThread";
    private static final long RETRY_INTERVAL_MS = 3000;

    private static class FailedLogs {
        final String logContextKey;
        final JSONArray logDataList;
        /**
         * This is the time of queuing, since the object is built inside reprocessLog.
         */
        final long failedAt = System.currentTimeMillis();

        FailedLogs(String logContextKey, JSONArray logDataList) {
            this.logContextKey = logContextKey;
            this.logDataList = logDataList;
        }
    }

    private final LinkedBlockingQueue<FailedLogs> failedLogs = new LinkedBlockingQueue<>();

    LogReprocessingThread() {
        super(TAG);
        // As a daemon, the thread does not keep the process alive while it waits on the queue.
        setDaemon(true);
    }

    void reprocessLog(String logContextKey, JSONArray logDataList) {
        failedLogs.add(new FailedLogs(logContextKey, logDataList));
    }

    @Override
    public void run() {
        while (true) {
            try {
                FailedLogs logs = failedLogs.take();
                // For example, a batch queued at 1000 ms and taken at 2500 ms waits 1500 ms. If it
                // is taken at 5000 ms, the wait is negative and the batch is sent at once.
                long wait = logs.failedAt + RETRY_INTERVAL_MS - System.currentTimeMillis();
                if (wait > 0) {
                    Thread.sleep(wait);
                }
                Log.d(TAG, "send again: " + logs.logDataList.length() + " log(s)");
                // The log URL is read again for each resend, so it reflects the constants loaded
                // by then.
                LogManager.getInstance().sendLogListToServer(logs.logContextKey, logs.logDataList, LogConfiguration.getLogUrl());
            } catch (InterruptedException e) {
                // An interrupt ends the thread, even during the sleep; batches still in the queue
                // are not sent.
                return;
            }
        }
    }
}
