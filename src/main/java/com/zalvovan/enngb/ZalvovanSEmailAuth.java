/*
 * Drives the email-account screens of the EmailAuth library for native code: each Show method
 * builds a Request with an action and a callback, then executes it on the UI thread of the
 * activity stored by Initialize. Only the authentication flow forwards its outcome to native code,
 * through OnResponseSignIn; the account-setting and recovery-email flows just log the result.
 * Initialize must run first, since every execution goes through the stored activity.
 */
package com.zalvovan.enngb;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.zalvovan.EmailAuth;
import com.zalvovan.emailauth.Callback;
import com.zalvovan.emailauth.Request;
import com.zalvovan.emailauth.Response;

public class ZalvovanSEmailAuth
{
    /**
     * Set only by Initialize; while it is null, _RunOnUiThread drops the runnable, so no request
     * executes and no callback fires.
     */
    private static      Activity    ms_context  = null;
    private static      String      TAG         = "NEO-NETMARBLES-EMAILAUTH";

    private static void _RunOnUiThread(Runnable runnable)
    {
        if (ms_context != null) ms_context.runOnUiThread(runnable);
    }

    public static void SignUp(String email, String password, String addRecoveryEmail)
    {
    }

    public static void SignIn(String email, String password)
    {
    }

    public static void SendPasswordChangeEmail(String email, String newPassword)
    {
    }

    public static void GetEmailStatus(String authToken, String encryptionKey)
    {
    }

    public static void GetUser(String token)
    {
    }

    public static void GetToken()
    {
    }


    // Email 계정 기능 UI 지원
    public static void ShowAuthentication()
    {
        Log.e(TAG, "## ShowAuthentication");

        // Built on the calling thread and declared final so the UI-thread runnable can capture it.
        final Request request = new Request();
        request.action = EmailAuth.AUTHENTICATE;
        request.callback = new Callback()
        {
            @Override
            public void onReceived(Response response)
            {
                // A null response, or a successful one without resultData, returns without calling
                // OnResponseSignIn, so native code hears nothing in those cases.
                if (response == null) return;

                if (response.resultCode == 0)
                {
                    if (response.resultData == null) return;

                    // Both values are cast to String, so each entry must hold a string; they are
                    // forwarded together with result code 0.
                    String      accessToken = (String)response.resultData.get("accessToken");
                    String      userKey     = (String)response.resultData.get("userKey");
                    Log.e(TAG, "## Authentication_OnReceived_Success: " + userKey);
                    OnResponseSignIn(response.resultCode, accessToken, userKey);
                }
                else
                {
                    Log.e(TAG, "## Authentication_OnReceived_Fail: " + response.resultCode + ", " + response.resultMessage);
                    // On failure the nonzero code is passed on with an empty token and key, so
                    // native code must check resultCode before using them.
                    OnResponseSignIn(response.resultCode, "", "");
                }
            }
        };

        _RunOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Log.e(TAG, "## Authentication_EmailAuth.execute");
                EmailAuth.execute(request);
            }
        });
    }

    public static void ShowAccountSetting()
    {
        Log.e(TAG, "## ShowAuthentication");

        // Same Request pattern as ShowAuthentication, but with ACCOUNT_SETTING; the callback only
        // logs and sends nothing to native code.
        final Request request = new Request();
        request.action = EmailAuth.ACCOUNT_SETTING;
        request.callback = new Callback()
        {
            @Override
            public void onReceived(Response response)
            {
                if (response == null) return;

                if (response.resultCode == 0)
                {
                    if (response.resultData == null) return;
                    Log.e(TAG, "## AccountSetting_OnReceived_Success");
                }
                else
                {
                    Log.e(TAG, "## AccountSetting_OnReceived_Fail: " + response.resultCode + ", " + response.resultMessage);
                }
            }
        };

        _RunOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Log.e(TAG, "## AccountSetting_EmailAuth.execute");
                EmailAuth.execute(request);
            }
        });
    }

    public static void ShowRecoveryEmailSetting()
    {
        Log.e(TAG, "## ShowRecoveryEmailSetting");

        final Request request = new Request();
        // Opens the recovery-email screen; as with account setting, the outcome is logged only.
        request.action = EmailAuth.SET_RECOVERY_EMAIL;
        request.callback = new Callback()
        {
            @Override
            public void onReceived(Response response)
            {
                if (response == null) return;

                if (response.resultCode == 0)
                {
                    if (response.resultData == null) return;
                    Log.e(TAG, "## RecoveryEmailSetting_OnReceived_Success");
                }
                else
                {
                    Log.e(TAG, "## RecoveryEmailSetting_OnReceived_Fail: " + response.resultCode + ", " + response.resultMessage);
                }
            }
        };

        _RunOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Log.e(TAG, "## RecoveryEmailSetting_EmailAuth.execute");
                EmailAuth.execute(request);
            }
        });
    }


    // JNI Static Function
    public static void Initialize(Context context)
    {
        // The context must be an Activity, otherwise the cast throws ClassCastException; calling
        // again replaces the stored activity.
        ms_context = (Activity)context;
    }

    // 이메일 회원가입 결과 Java->NEO
    public static native void OnResponseSignUp(int resultCode, int detailCode, int actionCode, String accessToken, String userKey);

	// 이메일 로그인 결과 Java->NEO
    public static native void OnResponseSignIn(int resultCode, String accessToken, String userKey);

    // 비밀번호 변경 이메일 발송 결과 Java->NEO
    public static native void OnResponseSendPasswordChangeEmail(int resultCode, int detailCode, int actionCode, String email, String newAccessToken);

    // 이메일 계정 상태 확인 결과 Java->NEO
    public static native void OnResponseGetEmailStatus(String email, String password, String resultJson);

    // 자동 로그인 결과 Java->NEO
    public static native void OnResponseGetUser(boolean success);
}
