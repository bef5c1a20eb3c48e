package com.zalvovan.uiview.tos.terms

import android.content.Context
import android.net.Uri

import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.network.HttpAsyncTask
import com.zalvovan.pushnotification.PushNotification
import com.zalvovan.uiview.TermsListener
import com.zalvovan.uiview.WebView
import com.zalvovan.uiview.WebViewState
import com.zalvovan.uiview.tos.CrashReporter

import org.json.JSONException
import org.json.JSONObject

import java.util.Locale

/**
 * The platform's terms server (the constant tosApiUrl) for the signed-in player: the game's terms
 * with the player's agreements (GET /v1/terms), the terms screen that asks for those not agreed
 * yet (the server's page, TermsContents), and the agreements posted back (POST /v1/agreements).
 * A post that cannot reach the server is kept (TermsDataManager) and sent again by
 * retryPostAgreementList. Callbacks come on the main thread.
 */
class TermsOfServiceManager {
    /** The game's terms, in the server's order, each with whether the player agreed to it. */
    class Terms(val tosVersion: String, val agreements: Map<String, Boolean>)

    companion object {
        private const val TAG = "TermsOfServiceManager"
        /**
         * The failure code both for an answer that is not JSON and for terms that cannot be read.
         */
        private const val RESULT_NOT_JSON = 196613

        /** The push settings (notice, game, night) to set once the player agrees to the terms; null ones stay. */
        private var initialPushAllow: Array<Boolean?>? = null

        /** The terms screen that is open, null for none. */
        private var screen: TermsContents? = null

        /**
         * Kept until the next agreement post the server accepts, which uses it once; a second call
         * before that replaces it.
         */
        fun setInitialPushAllow(isAllowNoticePush: Boolean?, isAllowGamePush: Boolean?, isAllowNightPush: Boolean?) {
            initialPushAllow = arrayOf(isAllowNoticePush, isAllowGamePush, isAllowNightPush)
        }

        /** Posts again the agreements that did not reach the server, each with the game token it was made with. */
        fun retryPostAgreementList(context: Context) {
            val data = TermsDataManager.with(context)
            val pending = data.pendingAgreements
            if (pending.length() == 0) return
            // Cleared before the posts: each that again cannot reach the server is added back by
            // postAgreementList, while one the server refuses is not kept.
            data.pendingAgreements = org.json.JSONArray()
            for (i in 0 until pending.length()) {
                val agreement = pending.getJSONObject(i)
                Log.d(TAG, "retry post agreements of " + agreement.optString("playerId"))
                // No one waits on a retried post, and the initial push settings are not applied
                // after it.
                postAgreementList(context, agreement) { }
            }
        }

        /** Whether the signed-in player agreed to the terms: null with success when no player is signed in. */
        fun getAgreement(termsCode: String, callback: (Pair<Int, String>, Boolean?) -> Unit) {
            if (SessionImpl.getInstance().gameToken.isNullOrEmpty()) {
                callback(Pair(0, "Session is not signed in"), null)
                return
            }
            requestTerms { error, terms ->
                when {
                    terms == null -> callback(error, null)
                    // A code the game's terms do not include fails with
                    // RESULT_FAILED_UNKNOWN_TERMS rather than reading as not agreed.
                    !terms.agreements.containsKey(termsCode) -> callback(TermsListener.RESULT_FAILED_UNKNOWN_TERMS, null)
                    else -> callback(error, terms.agreements[termsCode])
                }
            }
        }

        /**
         * The terms screen for the terms of that code, or for all of the game's when it is null.
         * It closes at once when the player agreed to them all; agreeing closes it with
         * (0, tosVersion, termsCode to agreed) once the server has the agreements.
         */
        fun show(termsCode: String?, listener: TermsListener?) {
            if (SessionImpl.getInstance().gameToken.isNullOrEmpty()) {
                Log.w(TAG, "Not be signIn")
                return failed(listener, TermsListener.RESULT_FAILED_NOT_SIGNED_IN)
            }
            requestTerms { error, terms ->
                if (terms == null) return@requestTerms failed(listener, error)
                // With a code, only that terms is shown and returned; the other terms' agreements
                // are left out.
                val shown = if (termsCode == null) terms.agreements else terms.agreements.filterKeys { it == termsCode }
                if (termsCode != null && shown.isEmpty()) return@requestTerms failed(listener, TermsListener.RESULT_FAILED_UNKNOWN_TERMS)
                val toAgree = shown.filterValues { !it }.keys
                // Nothing to agree: onClosed comes without onOpened, and nothing is posted.
                if (toAgree.isEmpty()) {
                    Log.d(TAG, "all agreed : $shown")
                    listener?.onClosed(0, terms.tosVersion, shown)
                    return@requestTerms
                }
                showScreen(terms.tosVersion, shown, toAgree, listener)
            }
        }

        fun setScreenVisible(isVisible: Boolean) {
            screen?.setVisible(isVisible)
        }

        private fun showScreen(tosVersion: String, shown: Map<String, Boolean>, toAgree: Set<String>, listener: TermsListener?) {
            val session = SessionImpl.getInstance()
            // The page gets only the terms still to agree, comma-joined, e.g. termsCodes=A,C when
            // B was agreed; the game token goes in the query.
            val url = Uri.parse(session.getUrl("tosApiUrl") + "/terms").buildUpon()
                .appendQueryParameter("gameCode", ConfigurationImpl.getInstance().gameCode)
                .appendQueryParameter("playerId", session.playerID)
                .appendQueryParameter("gameToken", session.gameToken)
                .appendQueryParameter("language", Locale.getDefault().toString())
                .appendQueryParameter("termsCodes", toAgree.joinToString(","))
                .build().toString()
            val contents = TermsContents(url)
            // Only the last screen shown is kept; its close or failure sets it back to null.
            screen = contents
            WebView.contents(contents).listener { state, result ->
                when (state) {
                    WebViewState.OPENED -> listener?.onOpened()
                    WebViewState.FAILED -> {
                        screen = null
                        failed(listener, Pair(result.resultCode, result.message))
                    }
                    WebViewState.CLOSED -> {
                        screen = null
                        @Suppress("UNCHECKED_CAST")
                        val agreed = result.data as? Map<String, Boolean>
                        // A close that is not the agree link fails as not agreed, and nothing is
                        // posted.
                        if (result.resultCode != TermsContents.RESULT_CODE_AGREED || agreed == null) {
                            failed(listener, TermsListener.RESULT_FAILED_NOT_AGREED)
                        } else {
                            // The listener hears only once the server has the agreements. The
                            // link's values win over the shown ones, e.g. {A=true, B=false} plus
                            // {B=true} gives {A=true, B=true}.
                            postAgreements(agreed) { error ->
                                if (error.first == 0) listener?.onClosed(0, tosVersion, shown + agreed) else failed(listener, error)
                            }
                        }
                    }
                    else -> {}
                }
            }.show()
        }

        private fun failed(listener: TermsListener?, failure: Pair<Int, String>) {
            listener?.onFailed(failure.first, failure.second, null)
        }

        private fun requestTerms(callback: (Pair<Int, String>, Terms?) -> Unit) {
            val session = SessionImpl.getInstance()
            // gameToken goes as a header; gameCode and playerId go as the GET's parameters.
            val task = HttpAsyncTask(session.getUrl("tosApiUrl") + "/v1/terms", "GET")
            task.addHeader("gameToken", session.gameToken)
            val params = mapOf("gameCode" to ConfigurationImpl.getInstance().gameCode, "playerId" to session.playerID)
            task.execute(params, HttpAsyncTask.HttpAsyncTaskListener { result, response ->
                val (error, data) = answer(result, response)
                if (data == null) return@HttpAsyncTaskListener callback(error, null)
                try {
                    val agreements = LinkedHashMap<String, Boolean>()
                    val list = data.getJSONArray("terms")
                    for (i in 0 until list.length()) {
                        // A terms without agreed counts as not agreed, and one without termsCode
                        // fails the whole list. A repeated termsCode keeps its first place and its
                        // last value.
                        agreements[list.getJSONObject(i).getString("termsCode")] = list.getJSONObject(i).optBoolean("agreed")
                    }
                    // A missing tosVersion reads as an empty string.
                    callback(error, Terms(data.optString("tosVersion"), agreements))
                } catch (e: JSONException) {
                    CrashReporter.reportException(e)
                    callback(Pair(RESULT_NOT_JSON, "terms cannot be read: " + e.message), null)
                }
            })
        }

        /** Posts the signed-in player's agreements; then the initial push settings, when the game gave them. */
        private fun postAgreements(agreements: Map<String, Boolean>, callback: (Pair<Int, String>) -> Unit) {
            val session = SessionImpl.getInstance()
            // The gameToken stays in the stored agreement, so a retry posts with the token the
            // agreement was made with, even after the player signs in again.
            val agreement = JSONObject()
                .put("playerId", session.playerID)
                .put("gameToken", session.gameToken)
                .put("gameCode", ConfigurationImpl.getInstance().gameCode)
                .put("agreements", JSONObject(agreements))
            val context = ActivityManager.getInstance().applicationContext
            postAgreementList(context, agreement) { error ->
                if (error.first == 0) applyInitialPushAllow(context)
                callback(error)
            }
        }

        /** Posts one agreement list; one that cannot reach the server is kept for retryPostAgreementList. */
        private fun postAgreementList(context: Context, agreement: JSONObject, callback: (Pair<Int, String>) -> Unit) {
            val task = HttpAsyncTask(SessionImpl.getInstance().getUrl("tosApiUrl") + "/v1/agreements", "POST")
            task.addHeader("gameToken", agreement.getString("gameToken"))
            // A copy without gameToken is posted, since the token goes in the header; the
            // agreement that may be kept still holds it for the retry.
            val body = JSONObject(agreement.toString())
            body.remove("gameToken")
            task.execute(body, HttpAsyncTask.HttpAsyncTaskListener { result, response ->
                Log.d(TAG, "post agreements : $result")
                // Only an unavailable network or a timeout keeps the agreement; a refused or
                // unreadable answer drops it.
                if (result.code == HttpAsyncTask.NETWORK_UNAVAILABLE || result.code == HttpAsyncTask.NETWORK_TIMEOUT) {
                    val data = TermsDataManager.with(context)
                    // put adds this agreement to the end of the array just read and returns that
                    // array, which is then stored.
                    data.pendingAgreements = data.pendingAgreements.put(agreement)
                }
                callback(answer(result, response).first)
            })
        }

        private fun applyInitialPushAllow(context: Context) {
            val allow = initialPushAllow ?: return
            // Cleared before the request, so the settings are applied once, even if agreements are
            // posted again.
            initialPushAllow = null
            PushNotification.getAllowPushNotification(context) { _, current ->
                fun pick(value: Boolean?, now: PushNotification.AllowType) =
                    if (value == null) now else if (value) PushNotification.AllowType.ON else PushNotification.AllowType.OFF
                // Null leaves a setting as it is now; true is ON and false is OFF, e.g. (true,
                // null, false) turns notice on, keeps game and turns night off.
                val allowTypes = PushNotification.AllowTypes(pick(allow[0], current.notice), pick(allow[1], current.game), pick(allow[2], current.nightNotice))
                PushNotification.setAllowPushNotification(context, allowTypes) { result -> Log.d(TAG, "initial push allow : $result") }
            }
        }

        /** The server's answer: (0, "Success") and its resultData, or the failure and null. */
        private fun answer(result: Result, response: String?): Pair<Pair<Int, String>, JSONObject?> {
            if (!result.isSuccess) return Pair(Pair(result.code, result.message), null)
            return try {
                // A null body parses as empty and fails as not JSON.
                val root = JSONObject(response ?: "")
                // A missing errorCode reads as -1, a failure. Only 0 succeeds, with resultData, or
                // an empty object when there is none.
                val errorCode = root.optInt("errorCode", -1)
                if (errorCode != 0) Pair(Pair(errorCode, root.optString("errorMessage")), null)
                else Pair(Pair(0, "Success"), root.optJSONObject("resultData") ?: JSONObject())
            } catch (e: JSONException) {
                CrashReporter.reportException(e)
                Pair(Pair(RESULT_NOT_JSON, "terms answer is not JSON: " + e.message), null)
            }
        }
    }
}
