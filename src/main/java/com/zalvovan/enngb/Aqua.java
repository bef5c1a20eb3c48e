/*
 * Posts a native callback handle to the activity's UI thread and passes it unchanged to the native
 * OnRun there; context must be an Activity.
 */
package com.zalvovan.enngb;

import android.app.Activity;
import android.content.Context;

public class Aqua {

    public static void RunOnUiThread(Context context, final long nCallback)
    {
        ((Activity)context).runOnUiThread(new Runnable() {
            public void run() {
                OnRun(nCallback);
            }
        });
    }
    public static native void OnRun(long nCallback);
}
