package com.zalvovan.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zalvovan.AppEvents;
import com.zalvovan.plugin.IDeepLink;

/** The game's activity and application context, and the router of the game's own links. */
public class ActivityManager {
    /**
     * Created eagerly; one per process.
     */
    private static final ActivityManager instance = new ActivityManager();

    private Activity activity;
    private Context applicationContext;

    public static ActivityManager getInstance() {
        return instance;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
        // A null activity clears the activity but keeps the last application context.
        if (activity != null) {
            applicationContext = activity.getApplicationContext();
        }
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * Routes a link with the game's scheme, nm&lt;gameCode&gt;://: to the plugin whose name is the
     * link's host, else to the game's deep-link listener. Other intents are left alone.
     */
    public void onNewIntent(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null || !("nm" + ConfigurationImpl.getInstance().getGameCode()).equalsIgnoreCase(uri.getScheme())) {
            return;
        }
        // Anything that is not an IDeepLink, including no plugin at all, goes to AppEvents.
        Object plugin = SessionImpl.getInstance().getPlugin(uri.getHost());
        if (plugin instanceof IDeepLink) {
            ((IDeepLink) plugin).onDeepLink(uri);
        } else {
            AppEvents.onDeepLink(uri);
        }
    }
}
