/*
 * Drives Google Sign-In for one activity, and the constructor builds a client that asks for the
 * account id and an ID token for the given client id. signIn stores the listener and starts the
 * sign-in activity, and the host activity must forward its onActivityResult here so that the
 * result reaches that listener. Every outcome is reported as a result code, a pair of detail code
 * and message, and a GoogleSignInUser. getGoogleSignInUser and isSignedIn read the last signed-in
 * account without any UI, and signOut clears the session.
 */
package com.zalvovan.googlesignin

import android.app.Activity
import android.content.Intent

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.zalvovan.Log

internal class GoogleSignInAuth(activity: Activity, googleClientId: String) {

    private val TAG = "GoogleSignInAuth"
    private val signInRequestCode = 9002
    private val signInClient: GoogleSignInClient
    /**
     * Replaced on each signIn call; if onActivityResult arrives before any signIn, the null-safe
     * calls drop the result without notifying anyone.
     */
    private var signInListener: ((Int, Pair<Int, String>, GoogleSignInUser) -> Unit)? = null

    data class GoogleSignInUser(val googleId: String? = null, val idToken: String? = null) {
        /**
         * Returns the first failing check, 204 for a blank id before 205 for a blank token, or
         * null when both are present; nothing in this class calls it.
         */
        fun validate(): Pair<Int, String>? {
            if (googleId.isNullOrBlank()) return Pair(204, "Google Id is null or empty.")
            if (idToken.isNullOrBlank()) return Pair(205, "idToken is null or empty.")
            return null
        }
    }

    object ResultCode {
        const val RESPONSE_ERROR = -1
        const val SUCCESS = 0
        const val USER_CANCELED = -2
    }

    init {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestId()
            .requestIdToken(googleClientId)
            .build()

        signInClient = GoogleSignIn.getClient(activity, gso)
    }

    fun signIn(activity: Activity, listener: (Int, Pair<Int, String>, GoogleSignInUser) -> Unit) {
        this.signInListener = listener
        val intent = signInClient.signInIntent
        activity.startActivityForResult(intent, signInRequestCode)
    }

    fun onActivityResult(requestCode: Int, responseCode: Int, data: Intent?) {
        // Results with other request codes are ignored, so the host can forward all of its results
        // here.
        if (requestCode == signInRequestCode) {
            Log.d(TAG, "onActivityResult requestCode: $requestCode, responseCode: $responseCode, data: $data")
            if (null == data) {
                signInListener?.invoke(
                    ResultCode.RESPONSE_ERROR, Pair(101, "Invalid response. Intent is null."),
                    GoogleSignInUser()
                )
                return
            }

            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                val account = task.getResult(ApiException::class.java)
                if (null == account) {
                    signInListener?.invoke(
                        ResultCode.RESPONSE_ERROR, Pair(102, "Invalid response. GoogleSignInAccount is null."),
                        GoogleSignInUser()
                    )
                    return
                }
                // The id token can still be null on success, and callers can use validate to catch
                // that.
                signInListener?.invoke(ResultCode.SUCCESS, Pair(0, "Success."), GoogleSignInUser(account.id, account.idToken))
            } catch (e: ApiException) {
                Log.d(TAG, "ApiException statusCode: ${e.statusCode}, message: ${e.message}")
                // status codes 16 and 12501 are reported as a user cancellation
                if (e.statusCode == 12501 || e.statusCode == 16) {
                    signInListener?.invoke(ResultCode.USER_CANCELED, Pair(104, "User canceled."), GoogleSignInUser())
                }
                else {
                    // Other status codes are passed through as the result code itself, so
                    // listeners can see values outside ResultCode.
                    signInListener?.invoke(e.statusCode, Pair(103, e.message ?: "ApiException occurred."), GoogleSignInUser())
                }
            }
        }
    }

    fun getGoogleSignInUser(activity: Activity, listener: (Int, Pair<Int, String>, GoogleSignInUser) -> Unit) {
        val googleUser = GoogleSignIn.getLastSignedInAccount(activity)
        // Unlike signIn, this calls the listener synchronously and does not store it.
        if (null == googleUser) {
            listener.invoke(
                ResultCode.RESPONSE_ERROR, Pair(201, "Invalid response. GoogleSignInAccount is null."),
                GoogleSignInUser()
            )
            return
        }
        listener.invoke(
            ResultCode.SUCCESS,
            Pair(0, "Success."),
            GoogleSignInUser(googleUser.id, googleUser.idToken)
        )
    }

    fun isSignedIn(activity: Activity): Boolean {
        return null != GoogleSignIn.getLastSignedInAccount(activity)
    }

    fun signOut(listener: () -> Unit) {
        signInClient.signOut().addOnCompleteListener {
            Log.d(TAG, "SignOut complete.")
            listener.invoke()
        }
    }
}
