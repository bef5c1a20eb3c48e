/*
 * Stateless static helpers for the SDK's kits: they resolve resource ids by name in the app's own
 * package, read device and app values through the content resolver and package manager, check
 * classes and permissions, and hash text. The methods don't depend on one another, apart from the
 * four typed lookups that go through getResourceId. Most failures come back as 0, null, an empty
 * string or false rather than an exception.
 */
package com.zalvovan.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Small helpers of the SDK's kits: resources by name, device and app values. */
public class Utils {
    /**
     * Resources.getIdentifier searches the calling context's own package and returns 0 when no
     * resource has this type and name. The four helpers below only fix the type argument.
     */
    public static int getResourceId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getViewId(Context context, String name) {
        return getResourceId(context, "id", name);
    }

    public static int getLayoutId(Context context, String name) {
        return getResourceId(context, "layout", name);
    }

    public static int getStringId(Context context, String name) {
        return getResourceId(context, "string", name);
    }

    public static int getDrawableId(Context context, String name) {
        return getResourceId(context, "drawable", name);
    }

    /** The device's Android id, empty without a context. */
    public static String getAndroidID(Context context) {
        if (context == null) {
            return "";
        }
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** A meta-data value of the application in the manifest, null when it is not there. */
    public static String getMetaDataString(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // Bundle.get is used instead of getString, so a meta-data value the manifest stores as
            // a number or boolean is still returned, in its toString form.
            Object value = metaData == null ? null : metaData.get(key);
            return value == null ? null : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static boolean containsClass(String className) {
        try {
            // A class that is found is also initialized, so its static initializer runs. Only a
            // missing class gives false.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** The app's version name, empty when it cannot be read. */
    public static String getAppVersion(Context context) {
        try {
            // Flags 0 ask for the basic package info only, which already holds versionName.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static boolean checkPermission(Context context, String permission) {
        // checkCallingOrSelfPermission grants when either the current caller or this app itself
        // holds the permission.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Whether some app on the device opens this address. */
    public static boolean isAvailableIntent(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The address is parsed without checks and wrapped in a view intent. The result is true as
        // soon as one matching activity is listed.
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    /** The SHA-256 of the text, as lower-case hex. */
    public static String getSHA256Digit(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            // BigInteger with signum 1 reads the 32 digest bytes as a non-negative number. %064x
            // pads with leading zeros, so a digest whose first byte is 0x00 still gives all 64 hex
            // digits.
            return String.format("%064x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }
}
