/*
 * Wraps the WebView in a FrameLayout that fills the dialog's content. When strokeColor parses, the
 * frame's background shows as a border around the page. WebViewController.show sets the returned
 * view as the dialog's content.
 */
package com.zalvovan.uiview.internal.template;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.zalvovan.Log;
import com.zalvovan.uiview.WebViewConfig;
import com.zalvovan.uiview.internal.WebViewController;

/** Lays out a web view's screen from its config: the page, framed in the stroke colour when there is one. */
public class BaseViewManager {
    private static final String TAG = "BaseViewManager";

    protected final WebViewController controller;
    protected final WebViewConfig.Value config;

    public BaseViewManager(WebViewController controller, WebViewConfig.Value config) {
        this.controller = controller;
        this.config = config;
    }

    public View createView(WebView webView) {
        FrameLayout frame = new FrameLayout(controller.getActivity());
        if (!TextUtils.isEmpty(config.getStrokeColor())) {
            try {
                frame.setBackgroundColor(Color.parseColor(config.getStrokeColor()));
                // The stroke is two density-independent pixels, rounded: density 2.75 gives 5.5,
                // which rounds to 6 pixels on each side.
                int stroke = Math.round(2 * controller.getActivity().getResources().getDisplayMetrics().density);
                frame.setPadding(stroke, stroke, stroke, stroke);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "not a colour: " + config.getStrokeColor());
            }
        }
        frame.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return frame;
    }
}
