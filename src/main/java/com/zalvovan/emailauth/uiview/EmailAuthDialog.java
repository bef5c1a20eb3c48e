/*
 * Hosts an email-authentication web page in a full-window dialog over the given activity and
 * reports a Response to the listener when the user backs out or when close is called. The
 * constructor styles the window and copies the activity's system UI flags. onCreate builds and
 * configures the WebView, wires it to the web view client and chrome client through a shared
 * EmailAuthView, and starts loading the URL. It then aligns the resource locale before
 * EmailAuthView places the WebView into the layout. onWindowFocusChanged reapplies the saved UI
 * flags, and the back key walks page history before cancelling.
 */
package com.zalvovan.emailauth.uiview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.zalvovan.Log;
import com.zalvovan.emailauth.EmailAuthDataManager;
import com.zalvovan.emailauth.Executor;
import com.zalvovan.emailauth.Response;
import com.zalvovan.util.Utils;

import java.util.Locale;

public class EmailAuthDialog extends Dialog {
    private static final String TAG = EmailAuthDialog.class.getName();

    private Activity activity;

    private String url;
    private String trackingId;
    /**
     * Flags read from the activity's decor view at construction so the dialog matches the host's
     * bar state; reapplied whenever the dialog regains focus.
     */
    private int systemUiVisibility;
    private Executor.EmailAuthViewListener listener;
    private WebView webView;

    /**
     * Context whose resources follow the default locale; null until modifyResourcesLocale runs in
     * onCreate, then handed to EmailAuthView for the localized error text.
     */
    private Context resourceContext;

    public EmailAuthDialog(Activity activity, int theme, String url, String trackingId, Executor.EmailAuthViewListener listener) {
        super(activity, theme);
        this.activity = activity;
        this.url = url;
        this.trackingId = trackingId;
        this.listener = listener;

        Window window = getWindow();
        if (null != window) {
            // requestFeature has to run before content is set, which is why it happens here ahead
            // of onCreate's setContentView.
            window.requestFeature(Window.FEATURE_NO_TITLE);

            window.setBackgroundDrawableResource(Utils.getDrawableId(activity.getApplicationContext(), "nm_email_auth_background_color"));

            // ADJUST_NOTHING keeps the dialog from resizing or panning when the soft keyboard
            // appears.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }

        // Copying the host's flags keeps bars that the activity has hidden from reappearing when
        // the dialog shows.
        systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        window.getDecorView().setSystemUiVisibility(systemUiVisibility);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_email_auth_authenticate_view"));

        // Created before the WebView so both clients below can share it; its initView is called
        // only at the end, once the layout and resourceContext exist.
        EmailAuthView emailAuthView = new EmailAuthView(this);

        webView = new WebView(activity);
        FrameLayout.LayoutParams webViewFrameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(webViewFrameLayoutParams);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // Before Lollipop, multiple-window support is on, so a page's window.open reaches the
        // chrome client's onCreateWindow, which redirects the popup's URL into this WebView; from
        // Lollipop on it stays off.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setSupportMultipleWindows(true);
        } else {
            webSettings.setSupportMultipleWindows(false);
        }
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        String commonWebViewVersion = EmailAuthDataManager.getCommonWebViewVersion(activity.getApplicationContext());
        // The default user agent is extended with CommonWebView and EmailAuth tokens so the server
        // can recognize this embedding.
        String userAgentString = webSettings.getUserAgentString() + " CommonWebView/" + commonWebViewVersion + " EmailAuth/4.6.0.1.1";
        Log.i(TAG, "UserAgent: " + userAgentString);
        webSettings.setUserAgentString(userAgentString);

        webSettings.setDomStorageEnabled(true);
        // Fixed at 100 so the system font-size setting does not scale the page text.
        webSettings.setTextZoom(100);

        webSettings.setUseWideViewPort(true);

        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        webView.setWebViewClient(new EmailAuthWebViewClient(activity, emailAuthView, trackingId));
        webView.setWebChromeClient(new EmailAuthWebChromeClient(activity, emailAuthView));

        // Loading begins before initView attaches the WebView to the layout; the clients update
        // EmailAuthView as the page progresses.
        webView.loadUrl(url);

        // Must run before initView because it sets resourceContext, which initView reads for the
        // error message.
        modifyResourcesLocale();

        emailAuthView.initView(webView, resourceContext);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Flags are reapplied only on gaining focus, since the system can reset them while another
        // window holds focus.
        if (hasFocus) {
            Window window = getWindow();
            if (null != window) {
                View decorView = window.getDecorView();
                if (null != decorView) {
                    decorView.setSystemUiVisibility(systemUiVisibility);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through page history first; only when there is none does it report a cancel
        // (resultCode -1, "user cancel") and let the default handling dismiss the dialog.
        if (null != webView && webView.canGoBack()) {
            webView.goBack();
        } else {
            Response response = new Response();
            response.resultCode = -1;
            response.resultMessage = "user cancel";
            if (null != listener) {
                listener.onResult(response);
            }

            super.onBackPressed();
        }
    }

    /**
     * The listener is notified before dismissing, so the result is delivered even though the
     * dialog then goes away.
     */
    public void close(Response response) {
        if (null != listener) {
            listener.onResult(response);
        }

        dismiss();
    }

    /**
     * Compares Locale.getDefault() with the first locale of the application configuration by
     * string; for example "ja_JP" versus "en_US" differ, so the configuration is switched to the
     * default locale and pushed to the activity's base-context resources. Either way
     * resourceContext ends up as the base context, or from API 25 a configuration context built
     * from that configuration.
     */
    private void modifyResourcesLocale() {
        Locale locale = Locale.getDefault();
        if (null == locale) {
            Log.w(TAG, "Locale.getDefault() is null");
            return;
        }

        Configuration configuration = activity.getApplicationContext().getResources().getConfiguration();
        if (null == configuration) {
            Log.w(TAG, "android.content.res.Configuration is null");
            return;
        }

        Locale configurationLocale = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList localeList = configuration.getLocales();
            if (localeList.size() > 0) {
                configurationLocale = localeList.get(0);
            }
        } else {
            configurationLocale = configuration.locale;
        }

        // A missing configuration locale becomes an empty string, so it counts as a mismatch below
        // unless the default locale's string is empty too.
        String configurationLocaleString = "";
        if (null != configurationLocale) {
            configurationLocaleString = configurationLocale.toString();
        }

        Log.d(TAG, "Locale.getDefault(): " + locale.toString() + ", Configuration.locale: " + configurationLocaleString);

        if (!locale.toString().equals(configurationLocaleString)) {
            Log.d(TAG, "Set Default Locale.");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                configuration.setLocales(new LocaleList(locale));
            } else {
                configuration.locale = locale;
            }

            // updateConfiguration changes the base context's resources in place; passing the
            // current display metrics keeps density and screen size unchanged.
            activity.getBaseContext().getResources().updateConfiguration(configuration, activity.getResources().getDisplayMetrics());
        }

        resourceContext = activity.getBaseContext();

        // From API 25 a separate context is built from the adjusted configuration, and localized
        // strings are read from it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            resourceContext = activity.getBaseContext().createConfigurationContext(configuration);
        }
    }
}
