/*
 * Provides static helpers that each build a parameter map for one email-auth event and hand it to
 * LogImpl.sendPlatformLog. All of them except sendNewVersion add the game code from
 * ConfigurationImpl and pass the literal pair 1 with an event number from 52 to 57. sendNewVersion
 * takes the game code as an argument and uses the SDK_VERSION and LOG_ID constants instead. The
 * class keeps no state, so calls are independent.
 */
package com.zalvovan.emailauth;

import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

public class EmailAuthLog {


    /**
     * Used only by sendNewVersion; the other methods pass their values as literals.
     */
    public static final int SDK_VERSION = 6;
    public static final int LOG_ID = 1;

    public static void sendNewVersion(String kitName, String sdkVersion, String gameCode) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("kitName", kitName);
        params.put("version", sdkVersion);
        params.put("gameCode", gameCode);
        LogImpl.getInstance().sendPlatformLog(SDK_VERSION, LOG_ID, params);
    }

    public static void signIn(int resultCode) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
        params.put("email_login_result", resultCode);
        LogImpl.getInstance().sendPlatformLog(1, 52, params);
    }

    /**
     * Same event number as the one-argument signIn, with the login type and UI tracking id added.
     */
    public static void signIn(int resultCode, int type, String uiTrackingId) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
        params.put("email_login_result", resultCode);
        params.put("email_login_type", type);
        params.put("email_ui_tid", uiTrackingId);
        LogImpl.getInstance().sendPlatformLog(1, 52, params);
    }

    /**
     * Called by EmailAuthImpl.autoSignIn for every outcome, including 0 on success.
     */
    public static void autoSignIn(int resultCode) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
        params.put("email_auto_login_result", resultCode);
        LogImpl.getInstance().sendPlatformLog(1, 53, params);
    }

    public static void sendEmail(int type, String tid) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
        params.put("email_send_type", type);
        params.put("email_tid", tid);
        LogImpl.getInstance().sendPlatformLog(1, 54, params);
    }

    /**
     * Same event as the two-argument sendEmail, with a UI tracking id added.
     */
    public static void sendEmail(int type, String tid, String uiTid) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
        params.put("email_send_type", type);
        params.put("email_tid", tid);
        params.put("email_ui_tid", uiTid);
        LogImpl.getInstance().sendPlatformLog(1, 54, params);
    }

    public static void changePassword(int resultCode, String uiTrackingId) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
        params.put("email_change_password_result", resultCode);
        params.put("email_ui_tid", uiTrackingId);
        LogImpl.getInstance().sendPlatformLog(1, 56, params);
    }

    /**
     * Records the recovery address result under the email_set_submail_result key.
     */
    public static void setRecoveryEmail(int resultCode, String uiTrackingId) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
        params.put("email_set_submail_result", resultCode);
        params.put("email_ui_tid", uiTrackingId);
        LogImpl.getInstance().sendPlatformLog(1, 57, params);
    }


}
