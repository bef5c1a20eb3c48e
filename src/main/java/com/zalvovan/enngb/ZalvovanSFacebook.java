/*
 * Stores the activity passed to Initialize and offers a helper that posts work to its UI thread,
 * which does nothing until Initialize has run.
 */
package com.zalvovan.enngb;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ZalvovanSFacebook
{
    private static String				TAG					= "NEO-NETMARBLES-FACEBOOK";
	private static Activity				ms_context			= null;
	private static List<String>			FacebookIDList		= new ArrayList<String>();
	private static List<List<String>>	FriendProfileList	= new ArrayList<List<String>>();

    private static void _RunOnUiThread(Runnable runnable)
    {
        if (ms_context != null) ms_context.runOnUiThread(runnable);
    }

	public static void Initialize(Context context)
	{
		// Throws ClassCastException if the context is not an Activity.
		ms_context = (Activity)context;
	}
}
