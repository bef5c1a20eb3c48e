/*
 * Shows a full-screen dialog that displays an email address and reports the user's choice to an
 * EmailAuthViewListener as a Response. The constructor styles the window to match the host
 * activity underneath. It copies the activity's system bar visibility and, on Android P and later,
 * its display cutout mode. onWindowFocusChanged reapplies that bar visibility whenever the dialog
 * regains focus. onCreate inflates a layout looked up by name and wires the close and confirm
 * buttons. Close and back both report resultCode -1 with "user cancel", confirm reports 0 with
 * "show", and each then closes the dialog.
 */
package com.zalvovan.emailauth.uiview;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.emailauth.EmailAuthUtil;
import com.zalvovan.emailauth.Executor;
import com.zalvovan.emailauth.Response;
import com.zalvovan.util.Utils;

import kotlin.Pair;

public class RecoveryEmailDialog extends Dialog {
    private static final String TAG = RecoveryEmailDialog.class.getName();
    private Activity activity;
    private String emailAddress;
    private Executor.EmailAuthViewListener listener;
    /**
     * Captured once from the activity window in the constructor and reused on every focus gain, so
     * later changes to the activity's bars are not picked up by an open dialog.
     */
    private final Pair<Boolean, Boolean> activitySystemBarsVisibility;

    public RecoveryEmailDialog(Activity activity, int themeResId, String emailAddress, Executor.EmailAuthViewListener listener) {
        super(activity, themeResId);
        this.activity = activity;
        this.emailAddress = emailAddress;
        this.listener = listener;

        Window window = getWindow();
        if (window != null) {
            // requestFeature has to run before any content is set, which is why it is done here
            // and not in onCreate.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawableResource(Utils.getDrawableId(activity.getApplicationContext(), "nm_email_auth_background_color"));
            // SOFT_INPUT_ADJUST_NOTHING keeps the dialog from resizing or panning when a soft
            // keyboard appears.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }

        activitySystemBarsVisibility = EmailAuthUtil.INSTANCE.getSystemBarsVisibility(activity.getWindow());
        EmailAuthUtil.INSTANCE.setSystemBarsVisibility(window, activitySystemBarsVisibility);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (window != null) {
                WindowManager.LayoutParams windowLayoutParams = window.getAttributes();
                if (windowLayoutParams != null) {
                    Window activityWindow = activity.getWindow();
                    if (activityWindow != null) {
                        // Using the activity's cutout mode lets the dialog cover the same notch
                        // area as the screen behind it.
                        windowLayoutParams.layoutInDisplayCutoutMode = activityWindow.getAttributes().layoutInDisplayCutoutMode;
                    }
                }
                window.setAttributes(windowLayoutParams);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout and views are resolved by resource name at runtime; when a view is not found, a
        // warning is logged and that control is simply left unwired instead of failing.
        setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_email_auth_recovery_view"));

        Button btnClose = findViewById(Utils.getViewId(getContext(), "nm_email_auth_recovery_close"));
        if (null == btnClose) {
            Log.w(TAG, "nm_email_auth_recovery_close is not found. nm_email_auth_recovery_view.xml is modified?");
        } else {
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener is told before the dialog is dismissed; with a null listener
                    // the result is dropped and the dialog still closes.
                    Response response = new Response();
                    response.resultCode = -1;
                    response.resultMessage = "user cancel";
                    if (null != listener) {
                        listener.onResult(response);
                    }

                    dismiss();
                }
            });
        }

        Button btnConfirm = findViewById(Utils.getViewId(getContext(), "nm_email_auth_recovery_confirm"));
        if (null == btnConfirm) {
            Log.w(TAG, "nm_email_auth_recovery_confirm is not found. nm_email_auth_recovery_view.xml is modified?");
        } else {
            btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Response response = new Response();
                    response.resultCode = 0;
                    response.resultMessage = "show";
                    if (null != listener) {
                        listener.onResult(response);
                    }

                    dismiss();
                }
            });
        }

        TextView tvEmailAddress = findViewById(Utils.getViewId(getContext(), "nm_email_auth_recovery_email_address"));
        if (null == tvEmailAddress) {
            Log.w(TAG, "nm_email_auth_recovery_email_address is not found. nm_email_auth_recovery_view.xml is modified?");
        } else {
            // A null or empty address leaves whatever text the layout itself defines.
            if (false == TextUtils.isEmpty(emailAddress)) {
                tvEmailAddress.setText(emailAddress);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // Restores the captured bar state after anything changed the bars while the dialog
            // lacked focus.
            EmailAuthUtil.INSTANCE.setSystemBarsVisibility(getWindow(), this.activitySystemBarsVisibility);
        }
    }

    @Override
    public void onBackPressed() {
        // Back reports the same cancel result as the close button, then lets the base Dialog
        // handle the key.
        Response response = new Response();
        response.resultCode = -1;
        response.resultMessage = "user cancel";
        if (null != listener) {
            listener.onResult(response);
        }

        super.onBackPressed();
    }
}
