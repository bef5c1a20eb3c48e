package com.zalvovan.log;

import com.zalvovan.Log;
import com.zalvovan.log.impl.CommonLogManager;
import com.zalvovan.log.impl.DeIdentificationManager;

/** The common log values that go with every log, for the game to send with its own. */
public class CommonLog {
    private static final String TAG = "CommonLog";

    public interface CommonLogEventListener {
        void onUpdated();
    }

    public interface ElementListener {
        void onGetElements(String elements);
    }

    /** The listener is told on the main thread whenever the common values change. */
    public static void setCommonLogEventListener(CommonLogEventListener listener) {
        Log.APICalled("CommonLog.setCommonLogEventListener", null);
        CommonLogManager.getInstance().setCommonLogEventListener(listener);
    }

    /**
     * Answers at once with the common values as JSON, de-identified as the logs are (so a new
     * de-identification list is an update of them).
     */
    public static void getElements(ElementListener listener) {
        Log.APICalled("CommonLog.getElements", null);
        // Built again on each call, so the answer has the session's current values and the current
        // de-identification.
        String elements = DeIdentificationManager.INSTANCE.getDeIdentificationLog(
                CommonLogManager.getInstance().getCommonLogJSONCopy(), false).toString();
        Log.APICallback("CommonLog.getElements", elements);
        // A null listener still builds and logs the elements.
        if (listener != null) {
            listener.onGetElements(elements);
        }
    }
}
