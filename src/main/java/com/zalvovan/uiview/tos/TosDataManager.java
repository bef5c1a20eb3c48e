/*
 * Stores per-player terms-of-service values in SharedPreferences and returns fixed defaults when a
 * value is absent. The version, COPPA status and age, buy-limit level and expiry, and age-gate
 * birth date live in one private file. createPreference opens that file lazily into a static
 * field, and per-player keys append "_" and the player ID. The LBS and terms agreement flags use
 * the app's default preferences with the player ID appended directly, and the common web view
 * version is read from another file. Setters that return commit's result block until written;
 * those using apply return at once.
 */
package com.zalvovan.uiview.tos;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

public class TosDataManager {
	static final String TAG = "TosDataManager";

	public static final String SETTING_FILENAME = "ZalvovanS.Tos";

	/** SharedPreference key */
	public static final String KEY_VERSION = "ZalvovanS.TosVersion";
	public static final String KEY_COPPA_STATUS = "ZalvovanS.Tos.Coppa.Status";
	public static final String KEY_COPPA_AGE = "ZalvovanS.Tos.Coppa.Age";
    public static final String KEY_BUY_LIMIT_LEVEL = "ZalvovanS.Tos.Buy.Limit.Level";
    public static final String KEY_BUY_LIMIT_EXPIRE = "ZalvovanS.Tos.Buy.Limit.Expire";
    public static final String KEY_AGE_GATE_BIRTH_DATE = "ZalvovanS.Tos.AgeGate.BirthDate";

	/**
	 * Opened once and reused for the process lifetime. Every accessor of the private file calls
	 * createPreference before using it.
	 */
	private static SharedPreferences preferences;

	/**
	 * Only the first call opens the file, and later contexts are ignored. getSharedPreferences
	 * returns the same instance for a given name.
	 */
	static void createPreference(Context context) {
		if (preferences == null) {
			preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
		}
	}

	/**
	 * A null context makes this a no-op. An empty or null version removes the key, so the next
	 * getVersion returns the default. commit writes synchronously, and its result is not returned.
	 */
	public static void setVersion(Context context, String tosVersion) {
		if (context == null) {
			return;
		}

		createPreference(context);
		Editor editor = preferences.edit();

		if (!TextUtils.isEmpty(tosVersion)) {
			editor.putString(KEY_VERSION, tosVersion);
		} else {
			editor.remove(KEY_VERSION);
		}
		editor.commit();
	}

	public static String getVersion(Context context) {
		if (context == null) {
			return null;
		}

		createPreference(context);
		// "1.0.0.4000" is returned when nothing is stored, including after setVersion removed the
		// key.
		return preferences.getString(KEY_VERSION, "1.0.0.4000");
	}

	/**
	 * apply queues the write, so this returns true without knowing the outcome. A null playerID
	 * produces the key suffix "_null".
	 */
	public static boolean setCoppaStatus(Context context, String playerID, int status) {
		createPreference(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(KEY_COPPA_STATUS + "_" + playerID, status);
		editor.apply();

		return true;
	}

	public static int getCoppaStatus(Context context, String playerID) {
		createPreference(context);
		// A player with no stored status gets 1.
		return preferences.getInt(KEY_COPPA_STATUS + "_" + playerID, 1);
	}

	public static boolean setCoppaAge(Context context, String playerID, int age) {
		createPreference(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(KEY_COPPA_AGE + "_" + playerID, age);
		editor.apply();

		return true;
	}

	public static int getCoppaAge(Context context, String playerID) {
		createPreference(context);
		// A player with no stored age gets 16.
		return preferences.getInt(KEY_COPPA_AGE + "_" + playerID, 16);
	}

	public static String getCommonWebViewVersion(Context context) {
		if (context == null) {
			return null;
		}

		String key = "ZalvovanS.CommonWebViewVersion";
		// Uses a separate preferences file and leaves the cached field untouched. Returns "" when
		// the version is unset.
		SharedPreferences sharedPreferences = context.getSharedPreferences("ZalvovanS.CommonWebView", Context.MODE_PRIVATE);
		return sharedPreferences.getString(key, "");
	}

	/**
	 * Only ever stores true. The key has no separator, so player "p1" gives
	 * "LOCAL_LBS_AGREEMENTp1". The result is commit's, true once the write reached storage.
	 */
	public static boolean setLocalLBSAgreement(Context context, String playerId) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String key = "LOCAL_LBS_AGREEMENT" + playerId;

		Editor editor = sharedPreferences.edit();
		editor.putBoolean(key, true);

		return editor.commit();
	}

	public static boolean getLocalLBSAgreement(Context context, String playerId) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String key = "LOCAL_LBS_AGREEMENT" + playerId;
		
		// false until setLocalLBSAgreement has stored true for this player ID.
		return sharedPreferences.getBoolean(key, false);
	}

	/**
	 * Same pattern as the local flag under its own prefix, so the two flags are tracked
	 * independently.
	 */
	public static boolean setServerLBSAgreement(Context context, String playerId) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String key = "SERVER_LBS_AGREEMENT" + playerId;

		Editor editor = sharedPreferences.edit();
		editor.putBoolean(key, true);

		return editor.commit();
	}

	public static boolean getServerLBSAgreement(Context context, String playerId) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String key = "SERVER_LBS_AGREEMENT" + playerId;
		
		return sharedPreferences.getBoolean(key, false);
	}

	/**
	 * As with the LBS setters, nothing here stores false once true is saved.
	 */
	public static boolean setAgreeTermsOfServicePermission(Context context, String playerId) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String key = "TERMS_OF_SERVICE_PERMISSION" + playerId;

		Editor editor = sharedPreferences.edit();
		editor.putBoolean(key, true);

		return editor.commit();
	}

	public static boolean getAgreeTermsOfServicePermission(Context context, String playerId) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String key = "TERMS_OF_SERVICE_PERMISSION" + playerId;

		return sharedPreferences.getBoolean(key, false);
	}

	/**
     * Buy limit level 값을 리턴한다.
     * @param playerID 플레이어 아이디
     */
    public static int getBuyLimitLevel(Context context, String playerID) {
        createPreference(context);
        // Returns -10 when no level is stored for this player.
        return preferences.getInt(KEY_BUY_LIMIT_LEVEL + "_" + playerID, -10);
    }

    /**
     * Buy limit level 값을 저장한다.
	 * @param playerID 플레이어 아이디
	 * @param level Buy limit level 값
     */
    public static void setBuyLimitLevel(Context context, String playerID, int level) {
        createPreference(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(KEY_BUY_LIMIT_LEVEL + "_" + playerID, level);
        editor.apply();
    }

    /**
     * Buy limit level 값의 만료일을 리턴한다.
     * @param playerID 플레이어 아이디
     */
	public static long getBuyLimitExpire(Context context, String playerID) {
        createPreference(context);
		// Returns -1 when no expiry is stored for this player.
		return preferences.getLong(KEY_BUY_LIMIT_EXPIRE + "_" + playerID, -1L);
	}

    /**
     * Buy limit level 값의 만료일을 저장한다.
	 * @param playerID 플레이어 아이디
     * @param expire Buy limit level 값의 만료일
     */
	public static void setBuyLimitExpire(Context context, String playerID, long expire) {
        createPreference(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(KEY_BUY_LIMIT_EXPIRE + "_" + playerID, expire);
		editor.apply();
	}

	/**
	 * 연령 제한에 사용된 생년월일을 리턴한다.
	 * @param playerID 플레이어 아이디
	 * @return 생년월일
	 */
	public static String getAgeGateBirthDate(Context context, String playerID) {
		createPreference(context);

		// Returns "" when no birth date is stored.
		return preferences.getString(KEY_AGE_GATE_BIRTH_DATE + "_" + playerID, "");
	}

	/**
	 * 연령 제한에 사용된 생년월일을 저장한다.
	 * @param playerID 플레이어 아이디
	 * @param birthDate 생년월일(ex.19950302)
	 */
	public static void setAgeGateBirthDate(Context context, String playerID, String birthDate) {
		createPreference(context);
		// apply queues the write and returns immediately; the string is stored as given, without
		// format checks.
		preferences.edit().putString(KEY_AGE_GATE_BIRTH_DATE + "_" + playerID, birthDate).apply();
	}
}
