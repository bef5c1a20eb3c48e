package com.zalvovan.uiview.tos

import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.core.LogImpl

/** Reports the terms kit's handled errors through the platform log (TosLog's category, event 2). */
object CrashReporter {
    private const val TAG = "CrashReporter"

    fun reportPlatformLog(message: String, detailCode: Int) {
        Log.w(TAG, "$message ($detailCode)")
        val desc = hashMapOf<String, Any?>("GameCode" to Configuration.getGameCode(), "Message" to message, "DetailCode" to detailCode)
        LogImpl.getInstance().sendPlatformLog(TosLog.TERMS_OF_SERVICE, 2, desc)
    }

    /**
     * An exception is reported with detail code 0 and its toString, class name and message, as the
     * message.
     */
    fun reportException(e: Exception) {
        reportPlatformLog(e.toString(), 0)
    }
}
