/*
 * Holds the views of the authentication layout and gives the web clients one place to change them.
 * initView looks up each child by resource name in the dialog's layout, logs and skips any that
 * are missing, and moves the WebView into its frame. It also localizes the error text and wires
 * the close, back and error-tap handlers. After that, the setters toggle the progress, loading,
 * web and error panels and the title, each doing nothing if its view was not found. The isError
 * flag is set through setIsError and read by the chrome client, which blanks the title while it is
 * true; close forwards a Response to the dialog.
 */
package com.zalvovan.emailauth.uiview;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.emailauth.Response;
import com.zalvovan.util.Utils;

public class EmailAuthView {
    private static final String TAG = EmailAuthView.class.getName();

    private EmailAuthDialog dialog;
    /**
     * Written only through setIsError; EmailAuthWebChromeClient reads it to keep the title empty
     * while an error is shown.
     */
    private boolean isError = false;
    private Button closeButton;
    private Button backButton;
    private TextView titleTextView;
    private ProgressBar progressBar;
    private FrameLayout inProgressFrame;
    private FrameLayout webViewFrame;
    private View errorView;

    public EmailAuthView(EmailAuthDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Must be called after the dialog's setContentView, since every lookup goes through
     * dialog.findViewById; if resourceContext is null the layout's own error text stays.
     */
    public void initView(final WebView webView, Context resourceContext) {
        closeButton = (Button) dialog.findViewById(Utils.getViewId(dialog.getContext(), "nm_email_auth_close"));
        if (closeButton == null) {
            Log.w(TAG, "nm_email_auth_close is not found. nm_email_auth_authenticate_view.xml is modified?");
        } else {
            // The close button cancels with resultCode -1 and "user cancel" straight away, without
            // stepping back in page history.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Response response = new Response();
                    response.resultCode = -1;
                    response.resultMessage = "user cancel";

                    close(response);
                }
            });
        }

        backButton = (Button) dialog.findViewById(Utils.getViewId(dialog.getContext(), "nm_email_auth_back"));
        if (backButton == null) {
            Log.w(TAG, "nm_email_auth_back is not found. nm_email_auth_authenticate_view.xml is modified?");
        } else {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same rule as the dialog's back key: go back while history allows, otherwise
                    // cancel and close.
                    if (null != webView && webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        Response response = new Response();
                        response.resultCode = -1;
                        response.resultMessage = "user cancel";

                        close(response);
                    }
                }
            });
        }

        titleTextView = (TextView) dialog.findViewById(Utils.getViewId(dialog.getContext(), "nm_email_auth_title"));
        if (titleTextView == null) {
            Log.w(TAG, "nm_email_auth_title is not found. nm_email_auth_authenticate_view.xml is modified?");
        }

        progressBar = (ProgressBar) dialog.findViewById(Utils.getViewId(dialog.getContext(), "nm_email_auth_progressbar"));
        if (progressBar == null) {
            Log.w(TAG, "nm_email_auth_progressbar is not found. nm_email_auth_authenticate_view.xml is modified?");
        }

        inProgressFrame = (FrameLayout) dialog.findViewById(Utils.getViewId(dialog.getContext(), "nm_email_auth_inprogress_frame"));
        if (inProgressFrame == null) {
            Log.w(TAG, "nm_email_auth_inprogress_frame is not found. nm_email_auth_authenticate_view.xml is modified?");
        }

        webViewFrame = (FrameLayout) dialog.findViewById(Utils.getViewId(dialog.getContext(), "nm_email_auth_webview_frame"));
        if (webViewFrame == null) {
            Log.w(TAG, "nm_email_auth_webview_frame is not found. nm_email_auth_authenticate_view.xml is modified?");
        } else {
            if (null != webView) {
                // A view can have only one parent, so addView would throw if the WebView were
                // still attached elsewhere; it is detached first unless it already sits in this
                // frame.
                ViewParent parent = webView.getParent();
                if (null != parent && parent != webViewFrame) {
                    ViewGroup viewGroup = (ViewGroup) parent;
                    viewGroup.removeView(webView);
                }

                // Index 0 puts the WebView beneath any other children of the frame, so overlays
                // declared in the layout stay on top.
                webViewFrame.addView(webView, 0);
            }
        }

        errorView = dialog.findViewById(Utils.getViewId(dialog.getContext(), "nm_email_auth_error_layout"));
        if (errorView == null) {
            Log.w(TAG, "nm_email_auth_error_layout is not found. nm_email_auth_authenticate_view.xml is modified?");
        } else {
            // The error layout's second child (index 1) is treated as the message; it is replaced
            // only when it is a TextView and the localized string is found and non-empty.
            if (((ViewGroup) errorView).getChildCount() >= 2) {
                View errorTextView = ((ViewGroup) errorView).getChildAt(1);
                if (null != errorTextView && errorTextView instanceof TextView) {
                    if (null != resourceContext) {
                        try {
                            String networkErrorString = resourceContext.getString(Utils.getStringId(resourceContext, "nm_uiview_network_error"));
                            if (!TextUtils.isEmpty(networkErrorString)) {
                                ((TextView) errorTextView).setText(networkErrorString);
                            }
                        } catch (Resources.NotFoundException e) {
                            // A missing string resource is only printed; the message keeps the
                            // layout's text.
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Tapping the error view reloads the current page.
            errorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != webView) {
                        webView.reload();
                    }
                }
            });
        }
    }

    /**
     * Progress from the chrome client (0 to 100) is applied only while the bar is visible, so
     * updates arriving after it is hidden are dropped.
     */
    public void changeProgress(int newProgress) {
        if (null != progressBar) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setProgress(newProgress);
            }
        }
    }

    /**
     * Progress is reset to 0 on every visibility change, so a bar that is shown again starts empty
     * rather than at the previous page's value.
     */
    public void setProgressBarVisibility(int visibility) {
        if (null != progressBar) {
            progressBar.setProgress(0);

            progressBar.setVisibility(visibility);
        }
    }

    public void setInProgressVisibility(int visibility) {
        if (null != inProgressFrame) {
            inProgressFrame.setVisibility(visibility);
        }
    }

    public void setWebViewFrameVisibility(int visibility) {
        if (null != webViewFrame) {
            webViewFrame.setVisibility(visibility);
        }
    }

    public void setErrorViewVisibility(int visibility) {
        if (null != errorView) {
            errorView.setVisibility(visibility);
        }
    }

    /**
     * A null or empty title clears the text instead of leaving the previous title in place.
     */
    public void setTitleText(String title) {
        if (null != titleTextView) {
            if (!TextUtils.isEmpty(title)) {
                titleTextView.setText(title);
            } else {
                titleTextView.setText("");
            }
        }
    }

    /**
     * Delegates to the dialog, which notifies the listener and then dismisses.
     */
    public void close(Response response) {
        if (null != dialog) {
            dialog.close(response);
        }
    }

    public void setIsError(boolean b) {
        isError = b;
    }

    public boolean getIsError() {
        return isError;
    }
}
