package com.zalvovan.util;

import android.app.Activity;
import android.content.Context;
import android.webkit.CookieManager;

import java.util.Map;

/** Cookies for the platform's web pages. */
public class CookieHelper {
    /**
     * Cookie acceptance is switched on at every call, and flush() writes the cookie to storage at
     * once. The value goes in as it is, so it must not hold a semicolon.
     */
    public static void setCookie(Context context, String domain, String name, String value) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie(domain, name + "=" + value + "; Domain=" + domain + "; Path=/");
        cookieManager.flush();
    }

    /** Sets each cookie on the platform's domains, as setCookie does for the country code. */
    public static void setZalvovanCookies(Activity activity, Map<String, String> cookies) {
        if (cookies == null) {
            return;
        }
        for (Map.Entry<String, String> cookie : cookies.entrySet()) {
            // Each cookie is written once per listed domain, so a map of 2 entries makes 6 writes.
            for (String domain : new String[]{".zalvovan.net", ".zalvovan.com", ".zalvovan.com.cn"}) {
                setCookie(activity, domain, cookie.getKey(), cookie.getValue());
            }
        }
    }
}
