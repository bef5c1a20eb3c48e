/*
 * Handles page-level browser events for the authentication WebView. JavaScript alert and confirm
 * calls are shown as native AlertDialogs on the activity, and each button or cancel path settles
 * the JsResult by confirm or cancel so the page's script is not left waiting. If the activity is
 * null or finishing, the call is cancelled without a dialog. Progress and title events go to the
 * shared EmailAuthView, and new-window requests are redirected into the current WebView.
 */
package com.zalvovan.emailauth.uiview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Message;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalvovan.Log;

public class EmailAuthWebChromeClient extends WebChromeClient {
    private static final String TAG = EmailAuthWebChromeClient.class.getName();

    private Activity activity;
    private EmailAuthView emailAuthView;

    public EmailAuthWebChromeClient(Activity activity, EmailAuthView emailAuthView) {
        this.activity = activity;
        this.emailAuthView = emailAuthView;
    }

    /**
     * Returning true tells the WebView this client handles the alert and settles result itself.
     */
    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        if (null == activity) {
            Log.w(TAG, "onJsAlert. activity is null");
            result.cancel();
            return true;
        } else if (activity.isFinishing()) {
            Log.w(TAG, "onJsAlert. activity is finishing");
            result.cancel();
            return true;
        }

        // Only OK is offered; dismissing the dialog by back press or an outside touch cancels the
        // JS call, as in onJsConfirm.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                })
                .create()
                .show();

        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        if (null == activity) {
            Log.w(TAG, "onJsConfirm. activity is null");
            result.cancel();
            return true;
        } else if (activity.isFinishing()) {
            Log.w(TAG, "onJsConfirm. activity is finishing");
            result.cancel();
            return true;
        }

        // OK confirms; Cancel, a back press or an outside touch cancel, so the page's confirm()
        // returns true only on OK.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                })
                .create()
                .show();

        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (null != emailAuthView) {
            emailAuthView.changeProgress(newProgress);
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        // While an error is flagged the title is blanked, so an error page's own title is not
        // shown.
        Log.v(TAG, "onReceivedTitle. title: " + title);

        if (null != emailAuthView) {
            if (emailAuthView.getIsError()) {
                emailAuthView.setTitleText("");
            } else {
                emailAuthView.setTitleText(title);
            }
        }
    }

    @Override
    public boolean onCreateWindow(final WebView currentWebView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // The WebView gets a throwaway WebView through the transport message; once it starts
        // loading, its URL is loaded into the current WebView and the throwaway is stopped, so
        // popups open in place. Returning true reports that the window was created.
        Log.v(TAG, "onCreateWindow");

        WebView newWebView = new WebView(activity);
        newWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView newWebView, String url, Bitmap favicon) {
                if (null != currentWebView) {
                    currentWebView.loadUrl(url);
                }

                if (null != newWebView) {
                    newWebView.stopLoading();
                }
            }
        });

        if (null != resultMsg) {
            // resultMsg.obj carries the WebViewTransport; sendToTarget hands the new WebView back
            // to the WebView so it starts the navigation.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            if (null != transport) {
                transport.setWebView(newWebView);
            }

            resultMsg.sendToTarget();
        }

        return true;
    }
}
