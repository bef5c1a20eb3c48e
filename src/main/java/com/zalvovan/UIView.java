/*
 * Looks up the plugin screen for the location through SessionImpl, logs the call, and hands the
 * location and listener to that plugin; when none exists it logs an error and reports onFailed at
 * once.
 */
package com.zalvovan;

import com.zalvovan.core.SessionImpl;
import com.zalvovan.plugin.IUIView;

/** Shows the screen of a plugin (terms, review) by the location that res/xml/nmplugin.xml gives it. */
public class UIView {
    public interface UIViewListener {
        void onOpened();

        void onClosed();

        void onFailed();

        void onRewarded();
    }

    public static void show(int location, UIViewListener listener) {
        Log.APICalled("void UIView.show()", "location: " + location);
        IUIView view = SessionImpl.getInstance().getUIView(location);
        if (view == null) {
            Log.e("UIView", "no screen plugin for location " + location);
            // The listener may be null; then a missing screen is only logged.
            if (listener != null) {
                listener.onFailed();
            }
            return;
        }
        view.show(location, listener);
    }
}
