package com.zalvovan.plugin;

import android.net.Uri;

/** A plugin that takes the game's links whose host is its name: nm&lt;gameCode&gt;://&lt;name&gt;/... */
public interface IDeepLink {
    /**
     * The whole link comes in, so the plugin reads its path and query.
     */
    void onDeepLink(Uri uri);
}
