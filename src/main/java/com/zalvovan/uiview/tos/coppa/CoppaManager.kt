package com.zalvovan.uiview.tos.coppa

import android.net.Uri

import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.SessionImpl
import com.zalvovan.network.HttpAsyncTask
import com.zalvovan.uiview.TermsOfServiceEventListener
import com.zalvovan.uiview.TermsOfServiceState
import com.zalvovan.uiview.WebView
import com.zalvovan.uiview.WebViewState
import com.zalvovan.uiview.tos.CrashReporter
import com.zalvovan.uiview.tos.TosDataManager
import com.zalvovan.uiview.tos.TosNetwork

import org.json.JSONException
import org.json.JSONObject

import java.util.Locale

/**
 * COPPA, with the platform's COPPA server (the constant coppaUrl): a player under the age limit
 * plays once a parent consents. showCoppa asks the server for the player's status: confirmed
 * closes at once; not confirmed asks the birth date (AgeDialog) and registers the status that the
 * age gives; waiting for a parent opens the page where the player gives a parent's e-mail
 * (CoppaEmailContents). The status and the age limit that the server gives are kept per player.
 */
object CoppaManager {
    private const val TAG = "CoppaManager"

    /** Over the age limit, or a parent consented. */
    const val STATUS_CONFIRMED = 0
    /** The age is not known yet. */
    const val STATUS_NOT_CONFIRMED = 1
    /** Under the age limit: a parent's consent is awaited. */
    const val STATUS_WAITING_PARENT = 2

    /** One showCoppa: OPENED once, then CLOSED or FAILED. */
    private class Flow(private val listener: TermsOfServiceEventListener?) {
        /**
         * OPENED goes out once per flow, even when the dialog and the e-mail page each open, or
         * the dialog opens again after the back button.
         */
        private var opened = false

        fun opened() {
            if (!opened) listener?.onEvent(TermsOfServiceState.OPENED)
            opened = true
        }

        fun closed() {
            listener?.onEvent(TermsOfServiceState.CLOSED)
        }

        fun failed() {
            listener?.onEvent(TermsOfServiceState.FAILED)
        }
    }

    /**
     * Read again on each use, so every request takes the session's current URL.
     */
    private val coppaUrl: String?
        get() = SessionImpl.getInstance().getUrl("coppaUrl")

    fun showCoppa(listener: TermsOfServiceEventListener?) {
        val flow = Flow(listener)
        val session = SessionImpl.getInstance()
        // Without a game token nothing is asked of the server; the listener gets FAILED without
        // OPENED.
        if (session.gameToken.isNullOrEmpty()) {
            Log.w(TAG, "[COPPA] Not be signIn")
            flow.failed()
            return
        }
        // Taken before the request, so the answer is kept under the player who asked, even if the
        // session's player changes meanwhile.
        val playerId = session.playerID
        TosNetwork.requestCoppaStatus(coppaUrl, playerId, Configuration.getGameCode()) { result, response ->
            when (readStatus(playerId, result, response)) {
                null -> flow.failed()
                STATUS_CONFIRMED -> flow.closed()
                // Waiting for a parent from the start: false, so the e-mail page offers no way
                // back to the age dialog.
                STATUS_WAITING_PARENT -> showEmail(false, flow)
                else -> showAge(flow)
            }
        }
    }

    fun setDialogVisible(isVisible: Boolean) {
        AgeDialog.setVisible(isVisible)
    }

    /**
     * The status kept on the device from the last answer; no request is made, and nothing changes
     * until an answer arrives.
     */
    fun getCoppaStatus(): Int {
        val context = ActivityManager.getInstance().applicationContext
        return TosDataManager.getCoppaStatus(context, SessionImpl.getInstance().playerID)
    }

    /** The player changed (reason 4): the new player's status is loaded from the server. */
    fun loadStatusWhenChannelLoaded(reason: Int) {
        val playerId = SessionImpl.getInstance().playerID
        Log.d(TAG, "loadStatusWhenChannelLoaded : $reason")
        // The answer is only kept: no screen is shown, and a failure goes only to CrashReporter.
        TosNetwork.requestCoppaStatus(coppaUrl, playerId, Configuration.getGameCode()) { result, response ->
            readStatus(playerId, result, response)
        }
    }

    /** The status of the server's answer, kept with the age limit; null when there is none. */
    private fun readStatus(playerId: String, result: Result, response: String?): Int? {
        val context = ActivityManager.getInstance().applicationContext
        if (!result.isSuccess) {
            CrashReporter.reportPlatformLog("[COPPA] Request fail : $result", result.code)
            return null
        }
        return try {
            // A null body parses as empty, fails as JSON and is reported like any other unreadable
            // answer.
            val json = JSONObject(response ?: "")
            val resultCode = json.getInt("resultCode")
            // The server's own result code inside a successful HTTP answer; anything but 200 is a
            // failure with that code as the detail code.
            if (resultCode != 200) {
                CrashReporter.reportPlatformLog("[COPPA] Request fail : " + json.optString("resultMessage"), resultCode)
                return null
            }
            val data = json.getJSONObject("resultData")
            // The status is written before coppaAge is read, so both keys must be there for this
            // to return a status.
            TosDataManager.setCoppaStatus(context, playerId, data.getInt("status"))
            TosDataManager.setCoppaAge(context, playerId, data.getInt("coppaAge"))
            data.getInt("status")
        } catch (e: JSONException) {
            CrashReporter.reportException(e)
            null
        }
    }

    private fun showAge(flow: Flow) {
        // With no activity to show the dialog on, the flow ends as FAILED.
        val activity = ActivityManager.getInstance().activity ?: return flow.failed()
        val context = activity.applicationContext
        val playerId = SessionImpl.getInstance().playerID
        AgeDialog.show(activity, TosDataManager.getAgeGateBirthDate(context, playerId), object : AgeDialog.Listener {
            override fun onOpened() = flow.opened()

            override fun onClosed(birthDate: String, age: Int): Boolean {
                // Compared with the limit the server last gave for this player, e.g. with a limit
                // of 13, age 12 waits for a parent and 13 is confirmed.
                val status = if (age < TosDataManager.getCoppaAge(context, playerId)) STATUS_WAITING_PARENT else STATUS_CONFIRMED
                // The dialog shows progress while the status is registered; a failure takes the
                // progress off and leaves the dialog open to try again.
                AgeDialog.setProgress(true)
                TosNetwork.registerCoppaStatus(coppaUrl, playerId, Configuration.getGameCode(), status) { result, response ->
                    if (readStatus(playerId, result, response) == null) {
                        AgeDialog.setProgress(false)
                        return@registerCoppaStatus
                    }
                    // Kept only once the server has the status; it is given to the dialog the next
                    // time it opens.
                    TosDataManager.setAgeGateBirthDate(context, playerId, birthDate)
                    AgeDialog.dismiss()
                    // True: the e-mail page offers the way back to the age dialog.
                    if (status == STATUS_CONFIRMED) flow.closed() else showEmail(true, flow)
                }
                // kept open until the server has the status
                return true
            }

            override fun onFailed() = flow.failed()
        })
    }

    /** The parent e-mail page; its back button (isFromShowCppAge only) goes back to the age dialog. */
    private fun showEmail(isFromShowCppAge: Boolean, flow: Flow) {
        val session = SessionImpl.getInstance()
        // The language is the default locale's toString form, e.g. en_US.
        val url = Uri.parse("$coppaUrl/email").buildUpon()
            .appendQueryParameter("gameCode", Configuration.getGameCode())
            .appendQueryParameter("playerId", session.playerID)
            .appendQueryParameter("language", Locale.getDefault().toString())
            .build().toString()
        val contents = CoppaEmailContents(url, isFromShowCppAge, object : CoppaEmailContents.Listener {
            override fun onReportPlatformLog(message: String, detailCode: Int) = CrashReporter.reportPlatformLog(message, detailCode)

            override fun onReportHandledException(e: Exception?) {
                // A null exception is dropped without a report.
                if (e != null) CrashReporter.reportException(e)
            }
        })
        WebView.contents(contents).listener { state, result ->
            when (state) {
                WebViewState.OPENED -> flow.opened()
                // Only RESULT_CODE_SUCCESS completes the flow; RESULT_CODE_SHOW_AGE reopens the
                // age dialog, and any other close fails it.
                WebViewState.CLOSED -> when (result.resultCode) {
                    CoppaEmailContents.RESULT_CODE_SUCCESS -> flow.closed()
                    CoppaEmailContents.RESULT_CODE_SHOW_AGE -> showAge(flow)
                    else -> flow.failed()
                }
                WebViewState.FAILED -> flow.failed()
                else -> {}
            }
        }.show()
    }
}
