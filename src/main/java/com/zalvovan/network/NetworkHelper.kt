package com.zalvovan.network

import android.os.Handler
import android.os.Looper

import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.Result

import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * One request with a raw body. A try that gets no answer or a server error (5xx) is made again,
 * retryCount times at most, each waiting retryMultiplier times as long for its answer as the try
 * before. Requests of one queue tag go out one after another. The callback gets, on the main
 * thread, the last try's result (codes as HttpAsyncTask's) and its answer through the converter.
 */
class NetworkHelper<T>(private val url: String, private val method: String, private val converter: (String) -> T) {
    companion object {
        private const val TAG = "NetworkHelper"

        /**
         * One single-thread executor per tag, made on first use and kept. Requests without a tag
         * all share the default tag's queue.
         */
        private val queues = ConcurrentHashMap<String, ExecutorService>()

        @JvmStatic
        val CONVERTER_STRING: (String) -> String = { it }
    }

    private val headers = LinkedHashMap<String, String>()
    var requestQueueTag: String = ""
    var retryCount: Int = 0
    var retryMultiplier: Float = 1f

    fun addHeader(name: String, value: String) {
        headers[name] = value
    }

    fun execute(body: ByteArray, callback: (Result, T?) -> Any?) {
        queues.computeIfAbsent(requestQueueTag) { Executors.newSingleThreadExecutor() }.execute {
            var timeout = Configuration.getHttpTimeOutSec() * 1000
            var answer = send(body, timeout)
            for (retry in 1..retryCount) {
                val status = answer.first.httpStatusCode
                // Retrying stops on success or on any status from 1 to 499. With retryCount 2,
                // there are at most three tries.
                if (answer.first.isSuccess || status in 1..499) break
                // For example, 10000 ms with a multiplier of 1.5 gives 15000, then 22500.
                timeout = (timeout * retryMultiplier).toInt()
                Log.d(TAG, "[$requestQueueTag] retry $retry: ${answer.first}")
                answer = send(body, timeout)
            }
            // The converter runs on the queue thread, not the main thread. When there was no
            // answer, the data is null.
            val data = answer.second?.let(converter)
            Handler(Looper.getMainLooper()).post { callback(answer.first, data) }
        }
    }

    /** One try: its result and the answer's body, null when there was no answer. */
    private fun send(body: ByteArray, timeout: Int): Pair<Result, String?> {
        Log.d(TAG, "[$requestQueueTag] $method $url")
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = timeout
            connection.readTimeout = timeout
            connection.requestMethod = method
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            connection.doOutput = true
            connection.outputStream.use { it.write(body) }
            val status = connection.responseCode
            val stream = if (status < 400) connection.inputStream else connection.errorStream
            // A missing error stream gives an empty text rather than null, so the converter still
            // runs on it.
            val text = stream?.use { String(it.readBytes(), Charsets.UTF_8) } ?: ""
            val result = if (status / 100 == 2) Result(0, "Success") else Result(status, "HTTP $status $text")
            Pair(result.setHttpStatusCode(status), text)
        } catch (e: SocketTimeoutException) {
            Pair(Result(HttpAsyncTask.NETWORK_TIMEOUT, "network timeout: ${e.message}"), null)
        } catch (e: IOException) {
            Pair(Result(HttpAsyncTask.NETWORK_UNAVAILABLE, "network unavailable: ${e.message}"), null)
        } finally {
            connection?.disconnect()
        }
    }
}
