package com.zalvovan.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Facebook 버전 관리하기 위한 데이타 관리 클래스
 * 
 */
public class FacebookDataManager {

	/** SharedPreferences 파일 이름 */
	public static final String SETTING_FILENAME = "ZalvovanS.Facebook";
	
	/** SharedPreferences 버전 키 */
	public static final String KEY_VERSION = "ZalvovanS.FacebookVersion";
	
	/** SharedPreferences에 저장할 객체 */
	private static SharedPreferences preferences = null;
	/**
	 * SharedPreferences 생성하는 함수
	 * @param context
	 */
	public static void createPreference(Context context) {
		// The instance is cached from the first context given; later contexts are not used to
		// reopen it.
		if(preferences == null)
			preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * SharedPreferences의 버전을 설정하는 함수
	 * @param context
	 * @param version
	 */
	public static void setVersion(Context context, String version) {
		if(context == null) return;
		
		createPreference(context);
		
		SharedPreferences.Editor preferencesEditor = preferences.edit();
		// A null or empty version deletes the key, so getVersion returns the default afterward.
		if(TextUtils.isEmpty(version)) {
			preferencesEditor.remove(KEY_VERSION);
		}
		else {
			preferencesEditor.putString(KEY_VERSION, version);
		}
		
		// commit writes synchronously, so the value is on disk before this returns.
		preferencesEditor.commit();
	}
	
	/**
	 * SharedPreferences에서 버전을 가져오는 함수
	 * @param context
	 * @return string : 페이스북 버전
	 */
	public static String getVersion(Context context) {
		// Returns null only for a null context. A missing key is never reported as null.
		if(context == null) return null;
		
		createPreference(context);
		
		// "1.0.0" is returned whenever no version has been stored or it was removed.
		String version = preferences.getString(KEY_VERSION, "1.0.0");
		
		return version;
	}
	
}
