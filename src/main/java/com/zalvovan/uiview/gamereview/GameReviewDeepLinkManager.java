/*
 * Builds deep-link URIs on a scheme formed from the game code, and opens them. A URI on this app's
 * own scheme is handed to the in-process ActivityManager as a new intent. Any other URI is sent to
 * the system to start an activity.
 */
package com.zalvovan.uiview.gamereview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;

public class GameReviewDeepLinkManager
{
    private static final String TAG = GameReviewDeepLinkManager.class.getName();

    static public Uri getRewardedUri()
    {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme( getScheme() ).authority( "app.event.manager" ).path( "purchase" ).appendQueryParameter( "resultCode", "0" );

        Uri uri = builder.build();

        Log.i( TAG, uri.toString() );

        return uri;
    }

    static public Uri getCallbackUri(String kitName)
    {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme( getScheme() ).authority( kitName ).path( "callback" );

        Uri uri = builder.build();

        Log.i( TAG, uri.toString() );

        return uri;
    }

    static public Uri getCloseUri(String kitName)
    {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme( getScheme() ).authority( kitName ).path( "close" );

        Uri uri = builder.build();

        Log.i( TAG, uri.toString() );

        return uri;
    }

    static public Uri appendClose(String url)
    {
        Uri uri = Uri.parse( url );
        Uri.Builder builder = uri.buildUpon();

        // The URL's existing query parameters are kept, and close=review is added after them.
        builder.appendQueryParameter( "close", "review" );

        uri = builder.build();

        Log.i( TAG, uri.toString() );

        return uri;
    }

    static public Uri appendCallback(String url, String callback)
    {
        Uri uri = Uri.parse( url );
        Uri.Builder builder = uri.buildUpon();

        // The builder encodes the callback value, so a full URI can be passed as this parameter.
        builder.appendQueryParameter( "callback", callback );

        uri = builder.build();

        Log.i( TAG, uri.toString() );

        return uri;
    }

    static public void startDeepLink(Uri uri)
    {
        Intent intent = new Intent();
        intent.setAction( Intent.ACTION_VIEW );
        // NEW_TASK is set because the other branch starts the activity from the application
        // context, not from an activity.
        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        intent.setData( uri );

        // Links on the app's own scheme never leave the process and are delivered as if the app
        // had received a new intent.
        if ( uri.getScheme().equals( getScheme() ) ) {
            ActivityManager.getInstance().onNewIntent( intent );
        } else {
            Context context = ActivityManager.getInstance().getApplicationContext();
            try {
                context.startActivity( intent );
            } catch ( ActivityNotFoundException e ) {
                // When no app can handle the URI, the exception is only printed and the call
                // returns normally.
                e.printStackTrace();
            }
        }
    }

    static public String getScheme()
    {
        String gameCode = ConfigurationImpl.getInstance().getGameCode();

        // The game code gets an nm prefix, so abc becomes nmabc.
        String scheme = "nm" + gameCode;

        return scheme;
    }
}
