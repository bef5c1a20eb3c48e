package com.zalvovan.pushnotification

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import com.google.firebase.messaging.FirebaseMessaging
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.core.SessionImpl
import com.zalvovan.network.HttpAsyncTask
import org.json.JSONException
import org.json.JSONObject

/**
 * Remote push: the notification permission, this device's push token registered with the
 * platform's push server (the constant pushUrl) for the signed-in player, and the player's three
 * allow settings, which that server keeps.
 */
object PushNotification {
    private const val TAG = "PushNotification"
    private const val SETTING_FILENAME = "ZalvovanS.PushNotification"
    private const val KEY_REGISTERED_TOKEN = "registeredToken"
    /**
     * One pending listener at a time. A second request before the answer replaces the first, which
     * then hears nothing.
     */
    private var permissionListener: NotificationPermissionResultListener? = null

    enum class AllowType { ON, OFF }

    class AllowTypes(val notice: AllowType, val game: AllowType, val nightNotice: AllowType)

    interface NotificationPermissionResultListener {
        fun onRequestPermissionResult(result: Int)
    }

    /** Whether this device's push token has been registered with the push server. */
    fun isRegistered(context: Context): Boolean =
        !context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE).getString(KEY_REGISTERED_TOKEN, null).isNullOrEmpty()

    /** Keeps the messaging service from registering by itself until registerForRemoteNotification. */
    fun disableAutoRegister(context: Context) {
        Log.d(TAG, "disableAutoRegister")
        // With auto-init off, the messaging service makes no token by itself. It is turned back on
        // only after a successful registration.
        FirebaseMessaging.getInstance().isAutoInitEnabled = false
    }

    /** PackageManager.PERMISSION_GRANTED, or PERMISSION_DENIED (-1) while the permission is still to be asked for. */
    @JvmStatic
    fun getCurrentNotificationPermissionCode(context: Context): Int =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) PackageManager.PERMISSION_GRANTED
        else context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)

    /** Asks for the permission (NotificationPermissionActivity); the listener hears the answer, at once when it is granted. */
    @JvmStatic
    fun requestNotificationPermission(activity: Activity, listener: NotificationPermissionResultListener) {
        // Below API 33 no runtime permission exists, so this is granted there. The listener then
        // hears at once, on this thread, and no activity starts.
        if (getCurrentNotificationPermissionCode(activity) == PackageManager.PERMISSION_GRANTED) {
            listener.onRequestPermissionResult(PackageManager.PERMISSION_GRANTED)
            return
        }
        // Held until NotificationPermissionActivity hands back the answer.
        permissionListener = listener
        activity.startActivity(Intent(activity, NotificationPermissionActivity::class.java))
    }

    internal fun onPermissionResult(result: Int) {
        Log.d(TAG, "notification permission: $result")
        // Cleared before the call, so the same answer is never heard twice, and a new request made
        // inside the listener keeps its own listener.
        val listener = permissionListener
        permissionListener = null
        listener?.onRequestPermissionResult(result)
    }

    /** Registers this device's push token for the signed-in player; the messaging service may then register by itself again. */
    fun registerForRemoteNotification(context: Context, listener: (Result) -> Unit) {
        // The application context is kept so the later callbacks do not hold the caller's
        // activity.
        val appContext = context.applicationContext
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                listener(Result(65537, "no push token: " + task.exception))
                return@addOnCompleteListener
            }
            // The device key comes from the session, and the token is the one FirebaseMessaging
            // has just returned.
            val params = mapOf("deviceKey" to SessionImpl.getInstance().deviceKey, "pushToken" to task.result)
            send("POST", "/device", params) { result, _ ->
                if (result.isSuccess) {
                    // Saved only on success, so a failed attempt leaves isRegistered as it was.
                    appContext.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE).edit()
                        .putString(KEY_REGISTERED_TOKEN, task.result).apply()
                    FirebaseMessaging.getInstance().isAutoInitEnabled = true
                }
                listener(result)
            }
        }
    }

    fun setAllowPushNotification(context: Context, allowTypes: AllowTypes, listener: (Result) -> Unit) {
        // The enum names "ON" and "OFF" are what the server gets, so renaming the constants
        // changes the request.
        val params = mapOf("notice" to allowTypes.notice.name, "game" to allowTypes.game.name, "nightNotice" to allowTypes.nightNotice.name)
        send("POST", "/allow", params) { result, _ -> listener(result) }
    }

    /** The settings that the push server keeps for the player; all OFF when they cannot be had. */
    fun getAllowPushNotification(context: Context, listener: (Result, AllowTypes) -> Unit) {
        // Starts as all OFF. On a failed request the listener gets the request's own failure
        // result with those defaults.
        send("GET", "/allow", emptyMap()) { result, data ->
            var answer = result
            var allowTypes = AllowTypes(AllowType.OFF, AllowType.OFF, AllowType.OFF)
            // data is null on every failure. On success a missing resultData arrives as an empty
            // object, whose getString throws into the catch.
            if (data != null) {
                try {
                    // valueOf needs exactly "ON" or "OFF". Any other text throws, and the defaults
                    // stay.
                    allowTypes = AllowTypes(AllowType.valueOf(data.getString("notice")), AllowType.valueOf(data.getString("game")),
                        AllowType.valueOf(data.getString("nightNotice")))
                } catch (e: Exception) {
                    answer = Result(196613, "allow settings cannot be read: " + e.message)
                }
            }
            listener(answer, allowTypes)
        }
    }

    /** A request to the push server for the signed-in player; the listener gets the answer's resultData on success. */
    private fun send(method: String, path: String, params: Map<String, String>, listener: (Result, JSONObject?) -> Unit) {
        val session = SessionImpl.getInstance()
        // With no game token nothing is sent, and the listener hears at once on the calling
        // thread.
        if (session.gameToken.isEmpty()) {
            listener(Result(196609, "not authenticated"), null)
            return
        }
        // The session's pushUrl constant plus the path; for example, pushUrl + "/allow".
        val task = HttpAsyncTask(session.getUrl("pushUrl") + path, method)
        task.addHeader("gameToken", session.gameToken)
        task.execute(params, HttpAsyncTask.HttpAsyncTaskListener { result, response ->
            Log.d(TAG, "$method $path: $result")
            if (!result.isSuccess) {
                listener(result, null)
                return@HttpAsyncTaskListener
            }
            try {
                val root = JSONObject(response)
                // A missing errorCode reads as -1, so only an explicit 0 counts as success.
                val errorCode = root.optInt("errorCode", -1)
                if (errorCode != 0) {
                    listener(Result(65538, errorCode, root.optString("errorMessage")), null)
                } else {
                    // Success always comes with a non-null object, even when resultData is absent.
                    listener(Result(0, "Success"), root.optJSONObject("resultData") ?: JSONObject())
                }
            } catch (e: JSONException) {
                listener(Result(196613, "push server answer is not JSON: " + e.message), null)
            }
        })
    }
}
