package com.zalvovan.logger

import com.zalvovan.Log

/**
 * A kit's logger: debug and info go to the SDK's console log; errors and warnings also carry the
 * kit's context (makeDefaultContext) and their extra values.
 */
abstract class Logger(private val tag: String, private val logContext: LogContext) {
    /** The session and configuration values that go with each error and warning. */
    open fun makeDefaultContext(): Map<String, Any?> = emptyMap()

    private fun describe(message: String, errorCode: String, extra: Map<String, Any?>?): String {
        // Copied, so makeDefaultContext's map is not changed. kitName, kitVersion and errorCode
        // replace any same keys from it.
        val values = HashMap<String, Any?>(makeDefaultContext())
        values["kitName"] = logContext.kitName
        values["kitVersion"] = logContext.kitVersion
        values["errorCode"] = errorCode
        // Extra goes last, so its keys replace the defaults, even errorCode.
        extra?.let { values.putAll(it) }
        return "$message $values"
    }

    fun e(message: String, errorCode: String, extra: Map<String, Any?>? = null) {
        Log.e(tag, describe(message, errorCode, extra))
    }

    fun w(message: String, errorCode: String, extra: Map<String, Any?>? = null) {
        Log.w(tag, describe(message, errorCode, extra))
    }

    fun d(message: String) {
        Log.d(tag, message)
    }

    fun i(message: String) {
        Log.i(tag, message)
    }
}
