/*
 * Implements a sign-in channel as a singleton. signIn first runs authenticate, which shows a web
 * view with SiwaContents and turns its closing event into a Result. On success it stores the user,
 * authorization code and identity token, then asks ChannelManager for player info by that user ID.
 * The three values live in the shared credentialData map: authenticate fills it, failed
 * authentications and signOut clear it, and setChannel sends it to the gateway, so setChannel only
 * carries credentials after a successful authenticate. SiwaDataManager keeps persistent copies,
 * and most IChannel lifecycle callbacks here do nothing.
 */
package com.zalvovan.signinwithapple

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import com.zalvovan.Result
import com.zalvovan.Session
import com.zalvovan.SignInWithApple
import com.zalvovan.Util
import com.zalvovan.auth.ChannelNetwork
import com.zalvovan.base.PlatformDetails
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.ChannelManager
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.plugin.IChannel
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebView
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.WebViewState
import org.json.JSONException
import org.json.JSONObject

internal object SignInWithAppleImpl : IChannel {
    private val TAG = SignInWithAppleImpl::class.java.name

    const val VERSION = "4.9.0.1.2"
    const val CHANNEL_NAME = "SignInWithApple"

    private const val KEY_USER = "user"
    private const val KEY_AUTH_CODE = "authorizationCode"
    private const val KEY_ID_TOKEN = "identityToken"

    /**
     * Read on every access, so it reflects whatever ActivityManager holds at that moment and may
     * be null.
     */
    private val activity: Activity?
        get() = ActivityManager.getInstance().getActivity()

    private val context: Context?
        get() = ActivityManager.getInstance().getApplicationContext()

    /**
     * Keyed by KEY_USER, KEY_AUTH_CODE and KEY_ID_TOKEN and held only in memory. After a process
     * restart it stays empty until authenticate succeeds again, even while SiwaDataManager still
     * holds persisted copies.
     */
    private val credentialData = HashMap<String, String>()

    override fun provideOption(): Boolean = true

    override fun provideCancelOption(): Boolean = true

    override fun print() {

    }

    override fun checkConfiguration(): Boolean = true

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

    }

    override fun onConfigurationChanged(newConfig: Configuration?) {

    }

    override fun onResume() {

    }

    override fun onPause() {

    }

    override fun onStop() {

    }

    override fun onDestroy() {

    }

    override fun initialize() {

    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>?,
        grantResults: IntArray?
    ) {

    }

    /**
     * Returns the user from the last successful authentication, or null if none has succeeded
     * since start or since the map was last cleared.
     */
    fun getUserID(): String? {
        return credentialData[KEY_USER]
    }

    override fun getName(): String = CHANNEL_NAME

    /**
     * setChannel converts this with toInt, so it must stay a numeric string.
     */
    override fun getCode(): String = "26"

    override fun getIdKey(): String {
        return "signInWithAppleKey"
    }

    /**
     * Only FAILED and CLOSED events reach the listener. Every other state returns early without
     * calling it, so the listener hears at most one result per closing or failure event.
     */
    internal fun authenticate(listener: SignInWithApple.AuthenticateListener?) {
        WebView.contents(SiwaContents())
            .listener(object : OnWebViewEventListener {
                override fun onEvent(state: WebViewState, result: WebViewResult) {
                    val authResult: Result = when (state) {
                        WebViewState.FAILED -> Result(
                            65538,
                            result.resultCode,
                            result.message
                        )

                        WebViewState.CLOSED -> {
                            // A close without a successful result, such as the -9001002 result
                            // SiwaContents.onClosed produces when the view closes before the deep
                            // link arrives, maps to 131073, the one code the error logging below
                            // skips.
                            if (!result.isSuccess()) {
                                Result(
                                    131073,
                                    result.resultCode,
                                    result.message
                                )
                            } else run parse@{
                                // Parsing
                                val data: String = result.data?.toString().orEmpty()
                                // An absent payload becomes an empty string, which JSONObject
                                // rejects. It therefore ends in the -9001005 parse-failure result
                                // instead of an exception.
                                val contentsResult = try {
                                    JSONObject(data)
                                } catch (e: JSONException) {
                                    return@parse Result(
                                        65538,
                                        -9001005,
                                        "ResponseData parsing failed : $data"
                                    )
                                }
                                // optString yields "" for a missing key, so a payload without
                                // resultCode falls into the else branch below.
                                val resultCode = contentsResult.optString("resultCode")
                                val resultMsg = contentsResult.optString("resultMessage")

                                when (resultCode) {
                                    "200" -> {
                                        val userID = contentsResult.optString(KEY_USER)
                                        val authCode: String =
                                            contentsResult.optString(KEY_AUTH_CODE)
                                        val idToken: String = contentsResult.optString(KEY_ID_TOKEN)
                                        // Fields are checked in order and only the first empty one
                                        // is reported. For example, a non-empty user with an empty
                                        // authorizationCode gives "authorizationCode is empty".
                                        // SiwaContents fills missing query parameters with "", so
                                        // a missing parameter shows up here as empty.
                                        if (userID.isEmpty()) {
                                            return@parse Result(
                                                196609,
                                                -9001003,
                                                "user is empty"
                                            )
                                        } else if (authCode.isEmpty()) {
                                            return@parse Result(
                                                196609,
                                                -9001003,
                                                "authorizationCode is empty"
                                            )
                                        } else if (idToken.isEmpty()) {
                                            return@parse Result(
                                                196609,
                                                -9001003,
                                                "identityToken is empty"
                                            )
                                        } else {
                                            // Stored only after all three values are non-empty, so
                                            // this path never leaves a partial set in the map.
                                            credentialData[KEY_USER] = userID
                                            credentialData[KEY_AUTH_CODE] = authCode
                                            credentialData[KEY_ID_TOKEN] = idToken
                                            Result(0, "Success")
                                        }
                                    }

                                    "500" -> {
                                        // A "500" code shows a retry dialog but still returns the
                                        // same failure shape as other codes, with a message such
                                        // as "[500] " followed by the result message.
                                        AlertDialog.Builder(activity!!)
                                            .setMessage(SignInWithAppleImpl.context!!.getString(R.string.nm_signinwithapple_retry_message))
                                            .setPositiveButton(
                                                SignInWithAppleImpl.context!!.getString(R.string.nm_signinwithapple_ok)
                                            ) { dialog, _ -> dialog.dismiss() }
                                            .create().show()
                                        Result(
                                            196609,
                                            -9001004,
                                            "[$resultCode] $resultMsg"
                                        )
                                    }

                                    else -> {
                                        Result(
                                            196609,
                                            -9001004,
                                            "[$resultCode] $resultMsg"
                                        )
                                    }
                                }
                            }
                        }

                        else -> return
                    }

                    // Any failure also wipes persisted and in-memory credentials, so a failed
                    // attempt discards data from an earlier success.
                    if (!authResult.isSuccess()) {
                        // a user cancel is not logged as an error
                        if (authResult.code != 131073) {
                            SiwaLogger.e(
                                "[authenticate] - $result",
                                "SIWA_AUTHENTICATE_ERROR"
                            )
                        }

                        SiwaDataManager(context!!).apply {
                            connectedChannelID = ""
                            authCode = ""
                            channelToken = ""
                        }
                        credentialData.clear()
                    }

                    // Called after the cleanup above, so the listener already sees cleared state
                    // on failure.
                    listener?.onAuthenticated(authResult)
                }
            })
            .show()
    }

    /**
     * Works in two steps: authentication through the web view, then a player lookup that reports
     * to the same listener. A failed first step reports through onConnect with an empty list and
     * never reaches step two.
     */
    override fun signIn(listener: Session.ConnectToChannelListener?) {
        sendVersionLog()

        // 1 step
        authenticate(object : SignInWithApple.AuthenticateListener {
            override fun onAuthenticated(result: Result) {
                if (result.isSuccess()) {
                    // Copies the credentials just stored in memory into persistent storage before
                    // the player lookup begins.
                    SiwaDataManager(context!!).apply {
                        connectedChannelID = credentialData[KEY_USER] ?: ""
                        authCode = credentialData[KEY_AUTH_CODE] ?: ""
                        channelToken = credentialData[KEY_ID_TOKEN] ?: ""
                    }

                    // 2 step
                    ChannelManager.getInstance().requestPlayerInfoByChannelID(
                        name,
                        credentialData[KEY_USER] ?: "",
                        listener
                    )
                } else {
                    listener?.onConnect(result, arrayListOf())
                }
            }
        })
    }

    /**
     * Reports success at once without checking stored credentials or contacting a server. Only the
     * version log runs first.
     */
    override fun autoSignIn(listener: Session.ChannelSignInListener?) {
        sendVersionLog()
        listener?.onChannelSignIn(
            Result(0, "Success"),
            name
        )
    }

    /**
     * Null arguments become "", and the channel code is sent as an integer. credentialData is
     * passed as it stands, so its content depends on an earlier successful authenticate. The
     * callback drops its second argument and always reports an empty list.
     */
    override fun setChannel(
        playerID: String?,
        targetPlayerID: String?,
        gameToken: String?,
        listener: Session.ConnectToChannelListener?
    ) {
        // Register the information obtained from the Sign in With Apple to the NM server.
        ChannelNetwork.setChannel(
            PlatformDetails.getGatewayUrlAuth(),
            ConfigurationImpl.getInstance().getGameCode(),
            playerID ?: "",
            SessionImpl.getInstance().getDeviceKey(),
            gameToken ?: "",
            code.toInt(),
            targetPlayerID ?: "",
            Util.getNMDeviceKey(),
            credentialData,
            { result, _ -> listener?.onConnect(result, arrayListOf()) }
        )
    }

    /**
     * Clears both the persisted values and the in-memory map, then always reports success.
     */
    override fun signOut(listener: Session.DisconnectFromChannelListener?) {
        SiwaDataManager(context!!).apply {
            connectedChannelID = ""
            authCode = ""
            channelToken = ""
        }

        credentialData.clear()
        listener?.onDisconnect(Result(0, "Success"))
    }

    /**
     * Compares the stored version, which reads as "1.0.0" when absent, with VERSION and then
     * writes VERSION. On a fresh install the first call returns true and later calls return false
     * until VERSION changes.
     */
    private fun isNewVersion(context: Context): Boolean {
        val dataManager = SiwaDataManager(context)
        return if (dataManager.sdkVersion != VERSION) {
            dataManager.sdkVersion = VERSION
            true
        } else {
            false
        }
    }

    /**
     * Skipped silently when no application context is available.
     */
    private fun sendVersionLog() {
        context?.run {
            if (isNewVersion(this)) {
                SiwaLog.sendNewVersion()
            }
        }
    }

    /**
     * Exposes the object to Java callers as a static accessor.
     */
    @JvmStatic
    fun getInstance(): SignInWithAppleImpl = this
}
