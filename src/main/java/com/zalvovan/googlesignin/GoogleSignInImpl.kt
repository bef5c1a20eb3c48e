/*
 * Implements a Google Sign-In channel plug-in as a singleton that reports results to callers as
 * `Result` objects through listener callbacks. `autoSignIn`, `signIn` and `authenticate` follow
 * the same chain: `validateParams`, then `googleSignInAuth.signIn`, then `getGoogleSignInUser`,
 * and finally `validateResponse` to turn codes into a `Result`. Each operation has its own base
 * detail code, and error offsets are subtracted from it. The sign-in paths store the Google id and
 * id token through `ChannelDataManager`, `setChannel` reads the token back, and `signOut` clears
 * both. `clientId` and `googleSignInAuth` are lazy, so each reads `ActivityManager` state only
 * once, on first access.
 */
package com.zalvovan.googlesignin

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.util.Log
import com.zalvovan.Result
import com.zalvovan.Session
import com.zalvovan.Util
import com.zalvovan.auth.ChannelNetwork
import com.zalvovan.base.PlatformDetails
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.ChannelManager
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.plugin.IChannel
import com.zalvovan.storage.ChannelDataManager
import com.zalvovan.util.Utils
import kotlin.jvm.JvmStatic

object GoogleSignInImpl : IChannel {
    private const val TAG: String = "GoogleSignInImpl"
    /**
     * Fully qualified class name passed to `Utils.containsClass` to detect whether Play Services
     * sign-in is on the classpath.
     */
    private const val PACKAGE_NAME: String = "com.google.android.gms.auth.api.signin.GoogleSignIn"
    /**
     * Manifest meta-data key that `clientId` is read from.
     */
    private const val GOOGLE_CLIENT_ID: String = "google.client.id"

    const val CHANNEL_NAME: String = "GoogleSignIn"
    private const val VERSION: String = "4.9.0.2.1"


    /**
     * Runs once, when the object is first touched, so the version line is logged a single time per
     * process.
     */
    init {
        Log.i(TAG, "[Plug-in Version] $CHANNEL_NAME : $VERSION")
    }

    override fun getName(): String = CHANNEL_NAME

    override fun getCode(): String = "29"

    override fun getIdKey(): String = "googleIdKey"

    /**
     * Always returns true, so a missing class or client id only produces warnings here; the hard
     * failures come later from `validateParams`. The client id check is skipped while no activity
     * is set.
     */
    override fun checkConfiguration(): Boolean {
        // play service check
        if (!Utils.containsClass(PACKAGE_NAME)) {
            com.zalvovan.Log.w(TAG, "play-services was not found.")
        }

        // clientId check
        if (ActivityManager.getInstance().activity != null && clientId.isBlank()) {
            com.zalvovan.Log.w(TAG, "clientId was not found. Check AndroidManifest.xml")
        }
        return true
    }

    override fun print() {
        ActivityManager.getInstance().let {
            // The Play Services version is logged only when the resource lookup returns a non-zero
            // id, because zero means the resource was not found.
            it.applicationContext?.let { context ->
                val resId = Utils.getResourceId(context, "integer", "google_play_services_version")
                if (resId != 0) {
                    Log.i(TAG, "GooglePlayService SDK version ${context.resources.getInteger(resId)}")
                }
            }
        }

        com.zalvovan.Log.d(TAG, "clientId : $clientId")
    }

    override fun provideOption(): Boolean = true

    override fun provideCancelOption(): Boolean = true

    override fun onConfigurationChanged(config: Configuration?) {
    }

    override fun onDestroy() {
    }

    override fun onPause() {
    }

    override fun onResume() {
    }

    override fun onStop() {
    }

    override fun initialize() {
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?) {
    }

    /**
     * Forwards the activity result so `googleSignInAuth` can complete a sign-in flow it started.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        googleSignInAuth.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Unlike `signIn`, this bails out with 196610/-1401005 when `isSignedIn` reports no existing
     * Google session, instead of starting a fresh sign-in.
     */
    override fun autoSignIn(listener: Session.ChannelSignInListener?) {
        GoogleSignInLogger.d("autoSignIn")
        sendVersionLog()

        validateParams(-1401000)?.let {
            listener?.onChannelSignIn(it, getName())
            return
        }

        val activity = ActivityManager.getInstance().activity
        if (!googleSignInAuth.isSignedIn(activity)) {
            listener?.onChannelSignIn(Result(196610, -1401005, "Not authenticated GoogleSignIn."), getName())
            return
        }

        // GoogleSignIn
        googleSignInAuth.signIn(activity) { code, error, _ ->
            com.zalvovan.Log.d(TAG, "signIn result code:$code, error:$error")
            if (code == GoogleSignInAuth.ResultCode.SUCCESS) {
                // Request user info
                googleSignInAuth.getGoogleSignInUser(activity) { code2, error2, user ->
                    com.zalvovan.Log.d(TAG, "getGoogleSignInUser result code:$code2, error:$error2, user:$user")

                    if (code2 == GoogleSignInAuth.ResultCode.SUCCESS) {
                        // A non-null pair from `validate` turns into a warning result; for
                        // example, a first value of 7 gives detail code -1401000 - 7 = -1401007.
                        user.validate()?.let {
                            val result = Result("GOOGLE_DOMAIN", 65537, -1401000-it.first, it.second)
                            GoogleSignInLogger.w("[autoSignIn-signIn-getGoogleSignInUser] - $result",
                                    "GOOGLE_SIGN_IN_GET_GOOGLE_USER_WARNING")
                            listener?.onChannelSignIn(result, getName())
                            return@getGoogleSignInUser
                        }

                        // When an id was stored earlier and differs from the returned `googleId`,
                        // the Google session is signed out and a mismatch is reported, so the
                        // stored id is never overwritten by a different account.
                        ChannelDataManager.getConnectedChannelID(activity, getName())?.let {
                            if (it != user.googleId) {
                                googleSignInAuth.signOut { }

                                val result = Result("NETMARBLES_DOMAIN", 131074, -1401106, "Channel user id is not matched.")
                                listener?.onChannelSignIn(result, getName())
                                return@getGoogleSignInUser
                            }
                        }

                        // The id and token are saved before the result is sent; `setChannel` later
                        // reads this token.
                        ChannelDataManager.setConnectedChannelID(activity, getName(), user.googleId)
                        ChannelDataManager.setChannelToken(activity, getName(), user.idToken)
                    }
                    // Reached both after a successful save and after a user-lookup failure; with
                    // SUCCESS, `validateResponse` yields Result(0, "Success").
                    val result = validateResponse(-1401000, code2, error2)
                    listener?.onChannelSignIn(result, getName())
                }
            } else {
                val result = validateResponse(-1401000, code, error)
                listener?.onChannelSignIn(result, getName())
            }
        }
    }

    /**
     * Unlike `autoSignIn`, there is no session or stored-id comparison here, and on success
     * `requestPlayerInfoByChannelID` receives the listener and delivers the final result instead
     * of this method.
     */
    override fun signIn(listener: Session.ConnectToChannelListener?) {
        GoogleSignInLogger.d( "signIn")
        sendVersionLog()

        validateParams(-1402000)?.let {
            listener?.onConnect(it, listOf())
            return
        }

        val activity = ActivityManager.getInstance().activity

        // GoogleSignIn
        googleSignInAuth.signIn(activity) { code, error, _ ->
            com.zalvovan.Log.d(TAG, "signIn result code:$code, error:$error")
            if (code == GoogleSignInAuth.ResultCode.SUCCESS) {
                // Request user info
                googleSignInAuth.getGoogleSignInUser(activity) { code2, error2, user ->
                    com.zalvovan.Log.d(TAG, "getGoogleSignInUser result code:$code2, error:$error2, user:$user")
                    if (code2 == GoogleSignInAuth.ResultCode.SUCCESS) {
                        user.validate()?.let {
                            val result = Result("GOOGLE_DOMAIN", 65537, -1402000-it.first, it.second)
                            GoogleSignInLogger.w("[signIn-signIn-getGoogleSignInUser] - $result",
                                    "GOOGLE_SIGN_IN_GET_GOOGLE_USER_WARNING")
                            listener?.onConnect(result, listOf())
                            return@getGoogleSignInUser
                        }

                        ChannelDataManager.setConnectedChannelID(activity, getName(), user.googleId)
                        ChannelDataManager.setChannelToken(activity, getName(), user.idToken)
                        ChannelManager.getInstance().requestPlayerInfoByChannelID(getName(), user.googleId, listener)
                    } else {
                        val result = validateResponse(-1402000, code2, error2)
                        listener?.onConnect(result, listOf())
                    }
                }
            } else {
                val result = validateResponse(-1402000, code, error)
                listener?.onConnect(result, listOf())
            }
        }
    }

    /**
     * Sends the stored Google id token and the client id to the auth gateway; a null token, player
     * id or game token is sent as an empty string, and the channel code "29" is sent as an
     * integer.
     */
    override fun setChannel(playerID: String?, targetPlayerID: String?, gameToken: String?, listener: Session.ConnectToChannelListener?) {
        val channelToken = ChannelDataManager.getChannelToken(ActivityManager.getInstance().applicationContext, getName())
        val infoParam: MutableMap<String, String> = HashMap()
        infoParam["googleIdToken"] = channelToken ?: ""
        infoParam["googleClientId"] = clientId

        ChannelNetwork.setChannel(
                PlatformDetails.getGatewayUrlAuth(), ConfigurationImpl.getInstance().getGameCode(), playerID ?: "",
                SessionImpl.getInstance().deviceKey, gameToken ?: "", getCode().toInt(), targetPlayerID ?: "",
                Util.getNMDeviceKey(), infoParam) { result, _ ->
            listener?.onConnect(result, listOf())
        }
    }

    /**
     * The stored id and token are cleared before the Google sign-out completes, and the success
     * result is delivered only from the sign-out callback.
     */
    override fun signOut(listener: Session.DisconnectFromChannelListener?) {
        val result = validateParams(-1404000)
        if (result != null) {
            listener?.onDisconnect(result)
            return
        }

        val activity = ActivityManager.getInstance().activity
        ChannelDataManager.setConnectedChannelID(activity, getName(), "")
        ChannelDataManager.setChannelToken(activity, getName(), "")
        googleSignInAuth.signOut {
            listener?.onDisconnect(Result(0, "Success"))
        }
    }

    /**
     * Runs the same sign-in and user lookup as `signIn` but discards the user, so nothing is
     * stored and only the mapped result reaches the listener.
     */
    fun authenticate(listener: (Result) -> Unit) {
        GoogleSignInLogger.d("authenticate")
        sendVersionLog()

        validateParams(-1405000)?.let {
            listener(it)
            return
        }

        val activity = ActivityManager.getInstance().activity

        // GoogleSignIn
        googleSignInAuth.signIn(activity) { code, error, _ ->
            com.zalvovan.Log.d(TAG, "signIn result code:$code, error:$error")
            if (code == GoogleSignInAuth.ResultCode.SUCCESS) {
                // Request user info
                googleSignInAuth.getGoogleSignInUser(activity) { code2, error2, _ ->
                    com.zalvovan.Log.d(TAG, "getGoogleSignInUser result code:$code2, error:$error2")
                    val result = validateResponse(-1405000, code2, error2)
                    listener(result)
                }
            } else {
                val result = validateResponse(-1405000, code, error)
                listener(result)
            }
        }
    }

    /**
     * The checks run in order and the first failure wins, with offsets 1, 2 and 3; for example, a
     * blank client id under `signIn` (-1402000) gives -1402002. Null means every check passed.
     */
    private fun validateParams(baseDetailCode: Int): Result? = when {
        !Utils.containsClass(PACKAGE_NAME) -> Result(196611, baseDetailCode - 1, "play-services was not found.")
        clientId.isBlank() -> Result(196610, baseDetailCode - 2, "clientId is null or empty.")
        ActivityManager.getInstance().activity == null -> Result(196610, baseDetailCode - 3, "Activity is null. try again after createSession.")
        else -> null
    }

    /**
     * Read once on first access and kept afterwards, so later changes to the application context
     * do not refresh it.
     */
    internal val clientId by lazy {
        Utils.getMetaDataString(ActivityManager.getInstance().applicationContext, GOOGLE_CLIENT_ID)
    }

    /**
     * Maps a sign-in code to a `Result`. RESPONSE_ERROR becomes GOOGLE_DOMAIN 65537 and is logged;
     * for example, error.first 5 under `authenticate` gives -1405005. USER_CANCELED becomes 131073
     * without logging. Any other code is kept as the GOOGLE_DOMAIN code and logged.
     */
    internal fun validateResponse(baseDetailCode: Int, code: Int, error: Pair<Int, String>): Result {
        val result = when (code) {
            GoogleSignInAuth.ResultCode.SUCCESS -> Result(0, "Success")
            GoogleSignInAuth.ResultCode.RESPONSE_ERROR -> {
                val res = Result("GOOGLE_DOMAIN", 65537, baseDetailCode-error.first, error.second)
                GoogleSignInLogger.e("[signIn-validateResponse] - $res",
                        "GOOGLE_SIGN_IN_VALIDATE_RESPONSE_ERROR")
                res
            }
            GoogleSignInAuth.ResultCode.USER_CANCELED -> Result(131073, baseDetailCode-error.first, error.second)
            else -> {
                val res = Result("GOOGLE_DOMAIN", code, baseDetailCode-error.first, error.second)
                GoogleSignInLogger.e("[signIn-validateResponse] - $res",
                        "GOOGLE_SIGN_IN_VALIDATE_RESPONSE_ERROR")
                res
            }
        }
        return result
    }

    /**
     * Writes the current VERSION whenever the stored one differs, so this returns true only on the
     * first call after the stored value changes.
     */
    private fun isNewVersion(context: Context): Boolean {
        val manager = GoogleSignInDataManager()
        if (manager.getVersion(context) != VERSION) {
            manager.setVersion(context, VERSION)
            return true
        }

        return false
    }

    /**
     * Does nothing when no application context is available; otherwise the version log is sent at
     * most once per stored version change.
     */
    private fun sendVersionLog() {
        ActivityManager.getInstance().applicationContext?.let {
            if (isNewVersion(it)) {
                GoogleSignInLog().sendNewVersion(getName(), VERSION, ConfigurationImpl.getInstance().gameCode)
            }
        }
    }


    /**
     * Lets Java callers get the singleton through a static method.
     */
    @JvmStatic
    fun getInstance() = this

    /**
     * Created on first access with the activity current at that moment, and that instance is
     * reused for every later call.
     */
    internal val googleSignInAuth by lazy {
        GoogleSignInAuth(ActivityManager.getInstance().activity, clientId)
    }
}
