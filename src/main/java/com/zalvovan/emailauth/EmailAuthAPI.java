/*
 * Collects the settings an email-auth request needs into one keyed map, built once in the
 * constructor from configuration, session values and the device ID, with fixed fallbacks for the
 * zone, recovery interval and endpoint paths. execute wraps each Request in an Executor, records
 * it in the executors set and starts it, passing this object as the Executor's protocol. Through
 * that protocol an Executor reads the context map with getValues, gets the shared token and
 * application context, and calls finish to be dropped from the set. setValues lets callers add or
 * overwrite context entries after construction.
 */
package com.zalvovan.emailauth;

import android.content.Context;
import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.util.Utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class EmailAuthAPI implements Executor.ExecutorProtocol {
    private final static String TAG = EmailAuthAPI.class.getName();

    /**
     * Holds every Executor started by execute until finish removes it, so the set's size is the
     * number of executors not yet finished.
     */
    Set<Executor> executors;
    Context applicationContext;
    /**
     * One token instance is created per API object and getToken returns that same instance to
     * every executor.
     */
    EmailAuthToken emailAuthToken;

    /**
     * Values are mixed types: mostly Strings, a Boolean for showRecoveryEmail and an Integer for
     * recoveryEmailIntervalHour, so readers must cast per key.
     */
    private Map<String, Object> emailAuthContext;

    public EmailAuthAPI(Context applicationContext, String clientId) {
        this.applicationContext = applicationContext;
        this.emailAuthToken = new EmailAuthToken();
        this.executors = new HashSet<>();
        this.emailAuthContext = new HashMap<>();

        // Only serviceCode, zone, showRecoveryEmail, recoveryEmailIntervalHour, gatewayUrl,
        // accessTokenPath and profilePath are always present; every other key is added only when
        // its source is non-empty, so getValues reports it as "NotFound" otherwise.
        this.emailAuthContext.put("serviceCode", "zalvovan");
        if(!TextUtils.isEmpty(clientId)) {
            this.emailAuthContext.put("emailAuthClientId", clientId);
        }

        String gameCode = ConfigurationImpl.getInstance().getGameCode();
        if (!TextUtils.isEmpty(gameCode)) {
            this.emailAuthContext.put("gameCode", gameCode);
        }

        String nmDeviceKey = Utils.getAndroidID(applicationContext);
        if(!TextUtils.isEmpty(nmDeviceKey)) {
            this.emailAuthContext.put("nmDeviceKey", nmDeviceKey);
        }

        String countryCode = SessionImpl.getInstance().getCountryCode();
        if (!TextUtils.isEmpty(countryCode)) {
            this.emailAuthContext.put("countryCode", countryCode);
        }

        String version = Configuration.getMajorVersion();
        if (!TextUtils.isEmpty(version)) {
            this.emailAuthContext.put("version", version);
        }

        String aesKey = SessionImpl.getInstance().getUrl("KEY_1");
        if (!TextUtils.isEmpty(aesKey)) {
            this.emailAuthContext.put("aesKey", aesKey);
        }

        String aesIV = SessionImpl.getInstance().getUrl("IV_1");
        if (!TextUtils.isEmpty(aesIV)) {
            this.emailAuthContext.put("aesIV", aesIV);
        }

        // An empty or missing zone falls back to "real", so the key is always present.
        String zone = ConfigurationImpl.getInstance().getZone();
        if (!TextUtils.isEmpty(zone)) {
            this.emailAuthContext.put("zone", zone);
        } else {
            this.emailAuthContext.put("zone", "real");
        }

        String emailAuthUrl = SessionImpl.getInstance().getUrl("emailAuthUrl");
        String emailPrivacyPolicyUrl = SessionImpl.getInstance().getUrl("emailPrivacyPolicyUrl");
        String emailTOSUrl = SessionImpl.getInstance().getUrl("emailTOSUrl");

        if (!TextUtils.isEmpty(emailAuthUrl)) {
            this.emailAuthContext.put("emailAuthUrl", emailAuthUrl);
        }
        if (!TextUtils.isEmpty(emailPrivacyPolicyUrl)) {
            // The country match ignores case, so "kr" or "KR" both turn a policy URL such as
            // "/privacy" into "/privacy?locale=ko".
            if (!TextUtils.isEmpty(countryCode) && countryCode.equalsIgnoreCase("KR")) {
                emailPrivacyPolicyUrl = emailPrivacyPolicyUrl + "?locale=ko";
            }
            this.emailAuthContext.put("emailPrivacyPolicyUrl", emailPrivacyPolicyUrl);
        }
        if (!TextUtils.isEmpty(emailTOSUrl)) {
            if (!TextUtils.isEmpty(countryCode) && countryCode.equalsIgnoreCase("KR")) {
                emailTOSUrl = emailTOSUrl + "?locale=ko";
            }
            this.emailAuthContext.put("emailTOSUrl", emailTOSUrl);
        }
        String emailAuthViewUrl = SessionImpl.getInstance().getUrl("emailAuthViewUrl");
        if (!TextUtils.isEmpty(emailAuthViewUrl)) 
            this.emailAuthContext.put("emailAuthViewUrl", emailAuthViewUrl);

        String showRecoveryEmail = SessionImpl.getInstance().getUrl("showRecoveryEmail");
        // Only a case-insensitive "true" enables the flag; null, empty or any other text stores
        // Boolean false.
        if(TextUtils.isEmpty(showRecoveryEmail) || !showRecoveryEmail.equalsIgnoreCase("true")) {
            emailAuthContext.put("showRecoveryEmail", false);
        }
        else
        {
            emailAuthContext.put("showRecoveryEmail", true);
        }

        String recoveryEmailIntervalHourStr = SessionImpl.getInstance().getUrl("recoveryEmailIntervalHour");
        // Clamps the interval to 1..720 hours: "0" gives 1, "1000" gives 720, "24" stays 24, and
        // null or non-numeric text makes parseInt throw, giving the default 72.
        try{
            int recoveryEmailIntervalHour = Integer.parseInt(recoveryEmailIntervalHourStr);
            if(recoveryEmailIntervalHour < 1) {
                emailAuthContext.put("recoveryEmailIntervalHour", 1);
            }
            else
            {
                emailAuthContext.put("recoveryEmailIntervalHour", Math.min(recoveryEmailIntervalHour, 720));
            }
        }
        catch (NumberFormatException e){
            emailAuthContext.put("recoveryEmailIntervalHour", 72);
        }

        this.emailAuthContext.put("gatewayUrl", getGatewayUrl());
        String accessTokenPath = SessionImpl.getInstance().getUrl("emailauthAccessTokenPath");
        // An empty session value falls back to the built-in OAuth access-token path; the profile
        // path below follows the same rule.
        this.emailAuthContext.put("accessTokenPath", TextUtils.isEmpty(accessTokenPath) ? "/oauth2/oauth/email/access_token" : accessTokenPath);

        String profilePath = SessionImpl.getInstance().getUrl("emailauthProfilePath");
        this.emailAuthContext.put("profilePath", TextUtils.isEmpty(profilePath) ? "/accounts/1.1/email/user/get-profile" : profilePath);
    }

    /**
     * Returns 1 once the executor is registered and started, or -2 for a null request without
     * creating anything.
     */
    public int execute(Request request) {

        if (request != null) {
            final Executor executor = new Executor(request,this);
            executors.add(executor);

            executor.execute();

            return 1;
        } else {
            Log.e(TAG, "execute: request is null");
            return -2;
        }
    }

    @Override
    public Context getApplicationContext() {
        return this.applicationContext;
    }

    @Override
    public EmailAuthToken getToken() {
        return this.emailAuthToken;
    }

    /**
     * Every requested key appears in the result; missing keys map to the string "NotFound" rather
     * than being omitted, and a null key set yields an empty map.
     */
    @Override
    public Map<String, Object> getValues(Set<String> keys) {
        Map<String, Object> values = new HashMap<>();

        if (keys != null) {
            for (String key : keys) {
                if (emailAuthContext.containsKey(key)) {
                    values.put(key, emailAuthContext.get(key));
                } else {
                    values.put(key, "NotFound");
                }
            }
        }

        return values;
    }

    /**
     * Returns only the rejected entries: a null or empty key maps to "InvalidKey" and a null value
     * to "InvalidValue"; an empty result means every entry was stored, overwriting any existing
     * value.
     */
    public Map<String, Object> setValues(Map<String, Object> values) {
        Map<String, Object> results = new HashMap<>();

        if (values != null && values.size() > 0) {
            for (String key : values.keySet()) {
                if (!TextUtils.isEmpty(key)) {
                    if (values.get(key) != null) {
                        emailAuthContext.put(key, values.get(key));
                    } else {
                        results.put(key, "InvalidValue");
                    }
                } else {
                    results.put(key, "InvalidKey");
                }
            }
        }

        return results;
    }

    @Override
    public int finish(Executor executor) {
        // return code
        // 1: ok
        // 2: not found
        // -1: executor is null

        if (executor == null)
            return -1;

        // The return codes listed above let callers tell a successful removal (1) from an executor
        // that was never registered or was already finished (2).
        if (executors.contains(executor)) {
            executors.remove(executor);
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * Prefers the email-auth-specific gateway from the session and falls back to the platform-wide
     * gateway only when that value is empty.
     */
    private String getGatewayUrl() {
        String gatewayUrl = SessionImpl.getInstance().getUrl("gatewayUrl_emailauth");

        if (TextUtils.isEmpty(gatewayUrl)) {
            gatewayUrl = PlatformDetails.INSTANCE.getGatewayUrl();
        }

        return gatewayUrl;
    }
}
