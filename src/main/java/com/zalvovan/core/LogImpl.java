/*
 * Wraps a log id, a detail id and a description map as JSON and hands it to the "Log" transfer
 * target under the platform log action.
 */
package com.zalvovan.core;

import android.os.Bundle;

import com.zalvovan.Log;
import com.zalvovan.plugin.Transfer;

import org.json.JSONObject;

import java.util.Map;

/** Sends the kits' platform logs to the log kit. */
public class LogImpl {
    private static final String TAG = "LogImpl";
    private static final LogImpl instance = new LogImpl();

    public static LogImpl getInstance() {
        return instance;
    }

    public void sendPlatformLog(int logId, int logDetailId, Map<String, ?> desc) {
        send("log/send/platform", logId, logDetailId, desc);
    }

    private void send(String action, int logId, int logDetailId, Map<String, ?> desc) {
        try {
            // Builds {"I_LogId":…,"I_LogDetailId":…,"I_LogDes":{…}} and passes it as a string
            // under logDataJSON. A null desc becomes an empty object, and any exception is logged
            // rather than thrown.
            JSONObject log = new JSONObject();
            log.put("I_LogId", logId);
            log.put("I_LogDetailId", logDetailId);
            log.put("I_LogDes", desc == null ? new JSONObject() : new JSONObject(desc));
            Bundle params = new Bundle();
            params.putString("logDataJSON", log.toString());
            if (!Transfer.send("Log", new Transfer.TransferMessage(action, params))) {
                Log.w(TAG, "no log kit; log " + logId + "/" + logDetailId + " dropped");
            }
        } catch (Exception e) {
            Log.e(TAG, "log " + logId + "/" + logDetailId + " not sent: " + e);
        }
    }
}
