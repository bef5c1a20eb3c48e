package com.zalvovan.uiview.tos.terms;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;

/** What the terms kit keeps on the device: the agreements that are still to reach the terms server. */
public class TermsDataManager {
    private static final String SETTING_FILENAME = "ZalvovanS.Terms";
    private static final String KEY_PENDING_AGREEMENTS = "ZalvovanS.Terms.PendingAgreements";
    /** The agreement flag that kits before the terms server kept per player (TosDataManager.setAgreeTermsOfServicePermission). */
    private static final String LEGACY_AGREEMENT_PREFIX = "TERMS_OF_SERVICE_PERMISSION";

    private final Context context;

    private TermsDataManager(Context context) {
        this.context = context;
    }

    public static TermsDataManager with(Context context) {
        return new TermsDataManager(context);
    }

    private SharedPreferences preferences() {
        // The kit's own file, apart from the default preferences that hold the legacy flags.
        return context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
    }

    /** The agreement posts that did not reach the server, oldest first, each as it is to be posted with its gameToken. */
    public JSONArray getPendingAgreements() {
        try {
            // Stored text that is not a JSON array reads as an empty list, and what it held is
            // dropped at the next write.
            return new JSONArray(preferences().getString(KEY_PENDING_AGREEMENTS, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    public void setPendingAgreements(JSONArray agreements) {
        // apply writes to disk later, but the next read already sees the new list.
        preferences().edit().putString(KEY_PENDING_AGREEMENTS, agreements.toString()).apply();
    }

    /** Forgets the legacy agreement flags: the auth server's shownTermsOfService now tells. */
    public void removeLegacyTermsAgreement() {
        // The legacy flags are in the default preferences, not in this kit's file.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        // The keys are read first and the removals all land together on apply.
        for (String key : preferences.getAll().keySet()) {
            if (key.startsWith(LEGACY_AGREEMENT_PREFIX)) editor.remove(key);
        }
        editor.apply();
    }
}
