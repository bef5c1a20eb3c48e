/*
 * Keeps one Activity, set through Initialize, and uses it to launch Android intents that view a
 * URL or share an image file through a chooser. Each action returns silently until Initialize has
 * run. Sharing turns the path into a FileProvider content URI, grants read access, and hides from
 * the chooser any activity whose package name contains one of several fixed substrings.
 */
package com.evrivel.ue4;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NkPlatformBase
{
	static public void Initialize(Context context)
	{
		// The cast throws ClassCastException if the context is not an Activity, and a later call
		// replaces the stored Activity.
		ms_context = (Activity)context;
		Log.e(TAG,"Initialized");
	}
	static private Activity ms_context;
	static private String TAG = "NK-PLATFORM-BASE";
	
    static public void OpenUrl(String url){
    	if(ms_context == null){
    		return;
    	}
    	// If no installed activity handles the parsed URI, startActivity throws
    	// ActivityNotFoundException.
    	ms_context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
    
    static public void ShareImage(String path) {
    	if(ms_context == null){
    		return;
    	}
    	File imageFile = new File(path);
    	// The authority must match the provider declared in the manifest, and a file outside the
    	// provider's configured paths makes this throw IllegalArgumentException.
    	Uri uri = FileProvider.getUriForFile(
    		ms_context,
			ms_context.getPackageName() + ".fileprovider",
			imageFile);
    	if(uri == null){
    		return;
    	}
    	Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
	    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

        // Share targets from these packages are hidden from the chooser
        List<ComponentName> excludedComponents = new ArrayList<ComponentName>();
        // Resolves the same action and type the chooser will offer, so the excluded components are
        // real share targets.
        List<ResolveInfo> sharables = ms_context.getPackageManager().queryIntentActivities(shareIntent,0);
        if ( false == sharables.isEmpty())
        {
            Iterator<ResolveInfo> itrEach = sharables.iterator();
            while ( itrEach.hasNext())
            {
                ResolveInfo ri = itrEach.next();
                String packageName = ri.activityInfo.packageName;
                String activityName = ri.activityInfo.name;
                
                // Substring matching also catches subpackages, so "com.google.android" excludes
                // "com.google.android.gm" as well.
                if( packageName.contains("com.android.bluetooth") 	||
                		packageName.contains("com.android.email") 	||
                		packageName.contains("com.android.mms") 	||
                		packageName.contains("com.google.android") ||
                		packageName.contains("com.samsung.android") ||
                		packageName.contains("com.zalvovan")
                		)
                {
                    excludedComponents.add(new ComponentName(packageName,activityName));
                }
            }
        }

        Intent targetIntent = Intent.createChooser(shareIntent, "Share To ScreenShot"); // 공유할 대상선택창 이름(수정가능)
        // An empty array excludes nothing.
        targetIntent.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, excludedComponents.toArray(new Parcelable[0]));
	    ms_context.startActivity(targetIntent);
    }
}
