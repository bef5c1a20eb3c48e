/*
 * Queues each incoming log on LogThread, reshapes it, and POSTs it to the log server as a
 * gzip-compressed envelope. Entries arrive either as a transfer message (game or platform action)
 * or through enqueueGameLog. Each entry is built in one of two ways: an origin form (the common
 * log fields plus the entry) or a diet form (the entry plus timestamps and a random key). Which
 * form is used depends on a per-ID diet check and on the shared gameLogState or platformLogState.
 * Each entry is de-identified and wrapped in a one-element array inside the envelope. If a send
 * fails, each entry is tagged with a retry count and a reason, then handed to the reprocessing
 * thread.
 */
package com.zalvovan.log.impl;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.network.NetworkHelper;
import com.zalvovan.plugin.ITransfer;
import com.zalvovan.plugin.Transfer;
import com.zalvovan.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import kotlin.jvm.functions.Function2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogManager implements ITransfer {
    private static final String TAG = "LogManager";

    private static final String KIT_NAME = "Log";

    /**
     * Action strings matched against TransferMessage.action in onReceived; any other action is
     * logged and ignored.
     */
    private static final String ACTION_SEND_GAME_LOG = "log/send/game";
    private static final String ACTION_SEND_PLATFORM_LOG = "log/send/platform";

    /**
     * Log states. STATE_INIT is handled exactly like STATE_ORIGIN in makeLog and getLogContextKey;
     * only STATE_DIET changes the payload shape and context key.
     */
    static final int STATE_INIT = 0;
    static final int STATE_ORIGIN = 1;
    static final int STATE_DIET = 2;

    static final int TYPE_GAME_LOG = 0;
    static final int TYPE_PLATFORM_LOG = 1;

    /**
     * Envelope field name that carries a non-default context key to the server.
     */
    static final String LOG_CONTEXT_KEY = "I_NMLogContextKey";

    /**
     * Context key for origin logs. sendLogListToServer also uses it as a sentinel: when the key
     * equals this value, the LOG_CONTEXT_KEY field is left out of the envelope.
     */
    static final String DEFAULT_LOG_CONTEXT_KEY = "origin";

    /**
     * These states are read inside the queued runnables, so the state that applies is the one
     * current when LogThread runs the entry, not when it was enqueued.
     */
    private int gameLogState = STATE_INIT;
    private int platformLogState = STATE_INIT;
    /**
     * Receives entries whose send failed; it is started once from the private constructor.
     */
    private LogReprocessingThread logReprocessingThread = new LogReprocessingThread();

    /**
     * Send outcome callback; cause is null on success and otherwise a short reason string that
     * becomes I_RetryReason on retried entries.
     */
    private interface SendLogDataListener {
        void onSend(boolean isSuccess, String cause);
    }

    @Override
    public String getKitName() {
        return KIT_NAME;
    }

    @Override
    public void onReceived(final Transfer.TransferMessage transferMessage) {
        // All parsing and sending happens on LogThread, so onReceived returns at once and incoming
        // messages are processed in the order LogThread runs them.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (transferMessage == null) {
                    Log.e(TAG, "transferMessage is null");
                    return;
                }

                Bundle requestParams = transferMessage.requestParams;
                if (requestParams == null) {
                    Log.e(TAG, "transferMessage.requestParams is null");
                    return;
                }

                // The payload is one JSON string under "logDataJSON"; a missing key ends
                // processing with only a warning.
                String logDataJSONString = requestParams.getString("logDataJSON");
                if (logDataJSONString == null) {
                    Log.w(TAG, "wrong log data : data is null");
                    return;
                }

                int logId = 0;
                int logDetailId = 0;

                // I_LogId and I_LogDetailId must be present and integer-convertible; otherwise
                // getInt throws and the catch below drops the entry.
                try {
                    JSONObject logDataJSON = new JSONObject(logDataJSONString);
                    logId = logDataJSON.getInt("I_LogId");
                    logDetailId = logDataJSON.getInt("I_LogDetailId");

                    Context context = ActivityManager.getInstance().getApplicationContext();

                    switch (transferMessage.action) {
                        case ACTION_SEND_GAME_LOG:
                            sendGameLog(context, logId, logDetailId, logDataJSON);
                            break;
                        case ACTION_SEND_PLATFORM_LOG:
                            // clear 로그(3, 1)의 멤버에 로그 카운트 추가하여 로그 전송
                            if(logId == 3 && logDetailId == 1) {
                                // For platform log ID 3/1, the counts returned by clearLogCount
                                // are added into its I_LogDes. They are read before this entry's
                                // own addPlatformLogCount call below, so this entry is not counted
                                // in them. A JSON error here is swallowed and the entry is still
                                // sent without the counts.
                                Map<String, Integer> logCount = LogDataManager.clearLogCount(context);
                                try {
                                    JSONObject logDes = logDataJSON.getJSONObject("I_LogDes");
                                    logDes.put("gameLogCount", logCount.get("gameLogCount"));
                                    logDes.put("platformLogCount", logCount.get("platformLogCount"));
                                    logDataJSON.put("I_LogDes", logDes);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            LogDataManager.addPlatformLogCount(context);

                            JSONObject logData = null;
                            String logContextKey = null;
                            // Entries that fail the diet check always go out in origin form under
                            // the "origin" key, whatever platformLogState is.
                            if(LogConfiguration.isDietPlatformLog(logId, logDetailId)) {
                                logData = makeLog(platformLogState, TYPE_PLATFORM_LOG, logDataJSON);
                                logContextKey = getLogContextKey(platformLogState, TYPE_PLATFORM_LOG);
                                doExecuteLog(platformLogState, logContextKey, logData, false);
                            } else {
                                logData = makeOriginLog(TYPE_PLATFORM_LOG, logDataJSON);
                                doExecuteLog(platformLogState, DEFAULT_LOG_CONTEXT_KEY, logData, false);
                            }
                            break;
                        default:
                            Log.w(TAG, "Log Kit received unknown TransferMessage");
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.w(TAG, "wrong log data : data is null");
                }
            }
        };
        // Hands the runnable to the single log queue; nothing is parsed on the calling thread.
        LogThread.getInstance().put(runnable);
    }

    public int getGameLogState() {
        return gameLogState;
    }

    public int getPlatformLogState() {
        return platformLogState;
    }

    /**
     * Only replaces the value; entries already queued pick up the new state when they run, because
     * they read the field at that time.
     */
    public void changeGameLogState(int logState) {
        Log.d(TAG, "game log state change: " + this.gameLogState + "->" + logState);
        this.gameLogState = logState;
    }

    public void changePlatformLogState(int logState) {
        Log.d(TAG, "platform log state change: " + this.platformLogState + "->" + logState);
        this.platformLogState = logState;
    }

    /**
     * 로그 재처리 스레드 시작
     */
    public void startReprocessLog() {
        logReprocessingThread.start();
    }

    /**
     * 전송 실패한 로그를 재처리 스레드에 전달
     */
    public void reprocessLog(String logContextKey, JSONArray logDataList) {
        logReprocessingThread.reprocessLog(logContextKey, logDataList);
    }

    /**
     * logId, logDetailId, pcSeq, logDes 로 로그 객체 생성하여 로그 스레드에서 전송하는 메소드
     */
    public void enqueueGameLog(final int logId, final int logDetailId, final String pcSeq, final Map<String, Object> logDes) {
        // Builds the same JSON shape a transfer message carries (I_LogId, I_LogDetailId, I_PCSeq,
        // I_LogDes) and then reuses sendGameLog.
        LogThread.getInstance().put(new Runnable() {
            @Override
            public void run() {
                Context context = ActivityManager.getInstance().getApplicationContext();
                // Before a session has supplied an application context, the entry is dropped
                // rather than kept for later.
                if (context == null) {
                    Log.w(TAG, "Context is null. try again after createSession.");
                    return;
                }

                try {
                    JSONObject logDataObject = new JSONObject();
                    logDataObject.put("I_LogId", logId);
                    logDataObject.put("I_LogDetailId", logDetailId);
                    logDataObject.put("I_PCSeq", pcSeq);
                    logDataObject.put("I_LogDes", new JSONObject(logDes));

                    sendGameLog(context, logId, logDetailId, logDataObject);
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                    Log.w(TAG, "wrong log data.");
                }
            }
        });
    }

    /**
     * Increments the game log counter for every entry before choosing its form, so entries later
     * dropped as null are counted too.
     */
    private void sendGameLog(Context context, int logId, int logDetailId, JSONObject logDataJSON) {
        LogDataManager.addGameLogCount(context);

        JSONObject logData = null;
        String logContextKey = null;
        // Example: an ID passing isDietGameLog while gameLogState is STATE_DIET gets the diet form
        // and the game context key from CommonLogManager; the same ID under STATE_ORIGIN gets the
        // origin form with key "origin".
        if(LogConfiguration.isDietGameLog(logId, logDetailId)) {
            logData = makeLog(gameLogState, TYPE_GAME_LOG, logDataJSON);
            logContextKey = getLogContextKey(gameLogState, TYPE_GAME_LOG);
            doExecuteLog(gameLogState, logContextKey, logData, true);
        } else {
            logData = makeOriginLog(TYPE_GAME_LOG, logDataJSON);
            doExecuteLog(gameLogState, DEFAULT_LOG_CONTEXT_KEY, logData, true);
        }
    }

    /**
     * Returns null for an unknown state; doExecuteLog then drops the entry with a warning.
     */
    private JSONObject makeLog(int logState, int logType, JSONObject logData) {
        JSONObject result;

        switch (logState) {
            case STATE_DIET:
                result = makeDietLog(logType, logData);
                break;
            case STATE_ORIGIN:
            case STATE_INIT:
                result = makeOriginLog(logType, logData);
                break;
            default:
                Log.w(TAG, "unknown log state");
                result = null;
        }

        return result;
    }

    JSONObject makeOriginLog(int logType, JSONObject logData) {
        // Starts from a copy of the common log fields, so adding the type-specific game code and
        // the entry's keys does not touch the shared object.
        JSONObject originLog = CommonLogManager.getInstance().getCommonLogJSONCopy();

        try {
            switch (logType) {
                case TYPE_GAME_LOG:
                    originLog.put("I_GameCode", ConfigurationImpl.getInstance().getGameCode());
                    break;
                case TYPE_PLATFORM_LOG:
                    // For platform logs, the envelope-level code is a fixed literal. The
                    // configured game code is added into I_LogDes as "GameCode" only if no key
                    // there matches "gamecode" case-insensitively. That edit changes the I_LogDes
                    // object inside the caller's logData.
                    originLog.put("I_GameCode", "netmarbles");
                    JSONObject logDes = logData.getJSONObject("I_LogDes");
                    boolean isExist = false;
                    Iterator<String> iterator = logDes.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        if(key.equalsIgnoreCase("gamecode")) {
                            isExist = true;
                        }
                    }
                    if(!isExist) {
                        logDes.put("GameCode", ConfigurationImpl.getInstance().getGameCode());
                    }
                    break;
                default:
                    Log.w(TAG, "unknown log type");
                    return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        // 로그 데이터 복사 copy
        Iterator<String> keys = logData.keys();
        // The entry's keys are copied after the common fields, so any same-named common field is
        // overwritten by the entry's value. Any JSON error returns null and the entry is not sent.
        while (keys.hasNext()) {
            String key = keys.next();
            Object value;
            try {
                value = logData.get(key);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            try {
                originLog.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        return originLog;
    }

    private JSONObject makeDietLog(int logType, JSONObject logData) {
        // 시간 포맷 설정
        String strFormat = "yyyy-MM-dd HH:mm:ss:SSS";
        // Local wall-clock time with millisecond precision, formatted with the US locale so the
        // digits and separators do not depend on the device language.
        SimpleDateFormat sdf = new SimpleDateFormat(strFormat, Locale.US);
        Calendar calendar = Calendar.getInstance();
        String nowTime = sdf.format(calendar.getTime());

        // LogKey(UUID) 생성
        String logKey = UUID.randomUUID().toString().replace("-", "").toLowerCase(Locale.ENGLISH);

        // The diet form holds only the incoming fields plus the four fields below; none of the
        // common log fields are included.
        JSONObject dietLog = new JSONObject();

        // 로그 데이터 복사
        Iterator<String> keys = logData.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value;
            try {
                value = logData.get(key);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            try {
                dietLog.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        try {
            // Put after the copy, so these overwrite any same-named incoming fields. I_NMTimestamp
            // and I_NMEventTime share one millisecond value, and I_LogKey is the UUID with its
            // dashes removed (32 lowercase hex characters).
            dietLog.put("I_Now", nowTime);
            long nmTimestamp = Utils.getCurrentTimeMillis();
            dietLog.put("I_NMTimestamp", nmTimestamp);
            dietLog.put("I_LogKey", logKey);
            dietLog.put("I_NMEventTime", nmTimestamp);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return dietLog;
    }

    /**
     * Only STATE_DIET asks CommonLogManager for a type-specific key; every other state, and an
     * unknown type, falls back to "origin".
     */
    private String getLogContextKey(int logState, int logType) {
        String logContextKey = DEFAULT_LOG_CONTEXT_KEY;
        switch (logState) {
            case STATE_DIET:
                switch (logType) {
                    case TYPE_GAME_LOG:
                        logContextKey = CommonLogManager.getInstance().getGameLogContextKey();
                        break;
                    case TYPE_PLATFORM_LOG:
                        logContextKey = CommonLogManager.getInstance().getPlatformLogContextKey();
                        break;
                    default:
                        Log.w(TAG, "unknown log type");
                }
                break;
            case STATE_ORIGIN:
            case STATE_INIT:
                break;
            default:
                Log.w(TAG, "unknown log state");
        }

        return logContextKey;
    }

    /**
     * Each call sends exactly one entry; the de-identified copy is the only element of the array
     * that becomes the envelope's I_LogDes.
     */
    private void doExecuteLog(int logState, String logContextKey, JSONObject logData, Boolean isGameLog) {
        if (logData == null) {
            Log.w(TAG, "logData is null");
            return;
        }

        JSONArray logDataList = new JSONArray();
        logDataList.put(DeIdentificationManager.INSTANCE.getDeIdentificationLog(logData, isGameLog));

        // All three known states send the same way; an unknown state logs a warning and sends
        // nothing.
        switch (logState) {
            case STATE_DIET:
                sendLogListToServer(logContextKey, logDataList);
                break;
            case STATE_ORIGIN:
                sendLogListToServer(logContextKey, logDataList);
                break;
            case STATE_INIT:
                sendLogListToServer(logContextKey, logDataList);
                break;
            default:
                Log.w(TAG, "unknown log state");
        }
    }

    /**
     * Resolves the server URL from LogConfiguration. The three-argument overload lets another
     * caller supply its own URL.
     */
    private void sendLogListToServer(final String logContextKey, final JSONArray logDataList) {
        String logUrl = LogConfiguration.getLogUrl();
        sendLogListToServer(logContextKey, logDataList, logUrl);
    }

    void sendLogListToServer(final String logContextKey, final JSONArray logDataList, String logUrl) {
        // A null or empty list returns before anything is sent, so no failure callback or retry
        // follows.
        if (logDataList == null || logDataList.length() == 0) {
            Log.e(TAG, "logDataList is null or empty");
            return;
        }

        String connectIP = "0";
        String requestTime = "0";

        JSONObject body = new JSONObject();

        try {
            // The envelope is de-identified while I_PID is its only field, before the fixed fields
            // are added; isGameLog false selects the non-game handling.
            body.put("I_PID", SessionImpl.getInstance().getPlayerID());
            body = DeIdentificationManager.INSTANCE.getDeIdentificationLog(body, false);
            body.put("I_LogId", 0);
            body.put("I_LogDetailId", 0);
            body.put("I_PCSeq", 0);

            body.put("I_GameCode", "netmarbles");

            body.put("I_ConnectIP", connectIP);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US);
            Calendar calendar = Calendar.getInstance();
            requestTime = sdf.format(calendar.getTime());
            body.put("I_RequestTime", requestTime);

            // I_NMRequestTime is derived by parsing the formatted request time back to epoch
            // milliseconds in the same time zone. Because the format keeps milliseconds, the
            // result equals the formatting instant.
            sdf.setTimeZone(calendar.getTimeZone());
            try {
                body.put("I_NMRequestTime", sdf.parse(requestTime).getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // The key is compared with equals on logContextKey, so it must not be null here.
            if (!logContextKey.equals(DEFAULT_LOG_CONTEXT_KEY)) {
                body.put(LOG_CONTEXT_KEY, logContextKey);
            }

            body.put("I_LogDes", logDataList);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // On failure, the retried copies, not the original entries, go to the reprocessing thread
        // under the same context key.
        SendLogDataListener sendLogDataListener = new SendLogDataListener() {
            @Override
            public void onSend(boolean isSuccess, final String cause) {
                if(isSuccess) {
                    Log.d(TAG, "Send log success");
                } else {
                    Log.d(TAG, "Send log failed. add fail log");
                    final JSONArray logList = getRetryLogDataList(logDataList, cause);
                    reprocessLog(logContextKey, logList);
                }
            }
        };
        sendLog(logUrl, body, sendLogDataListener);
    }

    private void sendLog(String logUrl, JSONObject logData, final SendLogDataListener listener) {
        // With no URL configured, the listener is told "unavailableNetwork" at once and no request
        // is made, so the entries still enter the retry path.
        if (TextUtils.isEmpty(logUrl)) {
            listener.onSend(false, "unavailableNetwork");
            return;
        }

        // A trailing slash is appended to the configured URL, for example "host/path" becomes
        // "host/path/".
        logUrl += "/";

        @SuppressWarnings("unchecked")
        NetworkHelper<String> networkHelper = new NetworkHelper<String>(logUrl, "POST", NetworkHelper.getCONVERTER_STRING());
        networkHelper.addHeader("Content-Encoding", "gzip");
        networkHelper.addHeader("Content-type", "application/octet-stream");
        networkHelper.setRequestQueueTag(KIT_NAME);
        networkHelper.setRetryCount(2);
        networkHelper.setRetryMultiplier(2.0F);
        // The wire body is the text "body=" followed by the envelope JSON, gzip-compressed and
        // sent as octet-stream with a gzip Content-Encoding header.
        String body = "body=" + logData;
        Log.v(TAG, new StringBuffer("Request sendGameLog" + "\n")
                .append("body : ").append(body).toString());
        byte[] data = encodeToGZip(body);
        networkHelper.execute(
                data,
                new Function2<Result, String, Void>() {
                    @Override
                    public Void invoke(Result result, String responseData) {
                        // Successful transport: an empty response is "responseNull", OK (bare or
                        // JSON-quoted) is success, and RETRY (bare or quoted) is "responseRetry".
                        // Any other text is logged and reported as success, so it is not retried.
                        if (result.isSuccess()) {
                            if (TextUtils.isEmpty(responseData)) {
                                listener.onSend(false, "responseNull");
                                return null;
                            } else if (responseData.equals("\"OK\"") || responseData.equals("OK")) {
                                listener.onSend(true, null);
                                return null;
                            } else if (responseData.equals("\"RETRY\"") || responseData.equals("RETRY")) {
                                listener.onSend(false, "responseRetry");
                                return null;
                            } else {
                                Log.w(TAG, "Unexpected result : " + responseData);
                                listener.onSend(true, null);
                                return null;
                            }
                        } else {
                            // Transport failure: a non-zero HTTP status becomes the cause as a
                            // decimal string, for example "500". With no status, a NETWORK_TIMEOUT
                            // code gives "timeout" and anything else gives "unavailableNetwork".
                            if (result.getHttpStatusCode() != 0) {
                                listener.onSend(false, Integer.toString(result.getHttpStatusCode()));
                                return null;
                            } else {
                                if (result.getCode() == HttpAsyncTask.NETWORK_TIMEOUT) {
                                    listener.onSend(false, "timeout");
                                    return null;
                                } else {
                                    listener.onSend(false, "unavailableNetwork");
                                    return null;
                                }
                            }
                        }
                    }
                }
        );
    }

    /**
     * Returns an empty array for null input. It returns the input unchanged when cause is empty,
     * because only a non-empty cause triggers tagging.
     */
    private JSONArray getRetryLogDataList(JSONArray logDataList, String cause) {
        if (logDataList == null) {
            return new JSONArray();
        }

        if (TextUtils.isEmpty(cause)) {
            return logDataList;
        }

        JSONArray retryLogDataList = new JSONArray();

        // 실패한 로그에 카운트를 + 한다
        for (int i = 0; i < logDataList.length(); ++i) {
            JSONObject logData;
            try {
                logData = logDataList.getJSONObject(i);
                // Each entry is deep-copied by re-parsing its text, so tagging leaves the caller's
                // array unchanged. An entry that fails to copy is left out of the result.
                JSONObject retryLogData = new JSONObject(logData.toString());

                int retryCount = 0;
                // The count starts at 1 for a first failure and increases by one on each later
                // failure, for example an existing 2 becomes 3.
                if(retryLogData.has("I_RetryCount")){
                    retryCount = (int)retryLogData.get("I_RetryCount");
                    retryCount++;
                } else {
                    retryCount++;
                }

                retryLogData.put("I_RetryCount", retryCount);
                retryLogData.put("I_RetryReason", cause);
                retryLogDataList.put(retryLogData);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return retryLogDataList;
    }

    /**
     * Compresses the UTF-8 bytes of the string.
     */
    private byte[] encodeToGZip(String strValue) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = null;
        try {
            gzip = new GZIPOutputStream(out);
            gzip.write(strValue.getBytes("UTF-8"));

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (gzip != null) {
                try {
                    // Closing the GZIP stream writes its trailer, so toByteArray is read only
                    // after close to get a complete stream.
                    gzip.close();
                } catch (IOException e) {
                }
            }
        }
        return out.toByteArray();
    }

    /* Singleton Class */
    private LogManager() {
        // The reprocessing thread starts when the singleton is created.
        startReprocessLog();
    }

    /**
     * Holder idiom: the instance is created on the first getInstance call, and the JVM's class
     * initialization makes that happen only once.
     */
    private static class LogManagerHolder {
        static final LogManager instance = new LogManager();
    }

    public static LogManager getInstance() {
        return LogManagerHolder.instance;
    }
}
