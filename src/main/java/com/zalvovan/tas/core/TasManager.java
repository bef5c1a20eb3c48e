/*
 * Fetches an expansion jar from a separate installed app and calls into it by reflection.
 * initialize validates its inputs and checks that the app is present. It then listens for a reply
 * broadcast on a dedicated HandlerThread, sends a content request and waits up to 500 ms for the
 * reply bytes to be written to files/tas/expansion.jar. Next it loads that jar with a
 * DexClassLoader, caches the expansion's message methods and calls its initialize. The cached
 * Methods and classLoader are shared state that later calls read, and initStarted stops a second
 * initialize from running while one is in progress or after one has succeeded.
 */
package com.zalvovan.tas.core;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.InstrumentationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.zalvovan.tas.OnMessageListener;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class TasManager {
    /**
     * Claimed by compareAndSet on entry to initialize and reset on each handled failure, so it
     * stays true only after success.
     */
    private AtomicBoolean initStarted = new AtomicBoolean(false);
    /**
     * Set as soon as the jar is opened and kept even if a later step fails, and
     * getDevicePhysicalScreenSize checks only this field.
     */
    private DexClassLoader classLoader = null;

    /**
     * Non-null only between registerResultReceiver and unregisterResultReceiver; while it is null,
     * the receiver drops replies.
     */
    private ResultHandler handler;
    /**
     * Both stay null until initialize resolves them; calling invoke on null throws, and the send
     * methods catch and log that.
     */
    private Method sendMessageMethod = null;
    private Method sendAsyncMessageMethod = null;

    /**
     * Runs on the receiver's HandlerThread, writes the reply bytes to outputFile and releases the
     * latch that initialize is blocked on.
     */
    class ResultHandler extends Handler {
        private CountDownLatch latch;
        private File outputFile;

        public ResultHandler(Looper looper, CountDownLatch latch, File outputFile) {
            super(looper);
            this.latch = latch;
            this.outputFile = outputFile;
        }

        @Override
        public void handleMessage(Message msg) {
            // Only what 0, the code the receiver posts, is handled; any other message leaves the
            // latch untouched.
            if (msg.what != 0) return;

            byte[] bytes = (byte[]) msg.obj;
            // An empty reply writes nothing but still counts down, so initialize continues and
            // then finds no file because the old jar was already deleted.
            if (bytes == null || bytes.length <= 0) {
                outputFile = null;
            } else {
                try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                    fos.write(bytes);
                } catch (IOException | NullPointerException e) {
                    // A partly written file is deleted so that initialize's exists check fails
                    // instead of loading truncated content.
                    if (outputFile != null) outputFile.delete();
                    outputFile = null;
                }
            }

            // Counts down for the first handled reply, whether it succeeded or failed, because
            // initialize waits for any reply, not for a good one.
            latch.countDown();
        }
    }

    private BroadcastReceiver resultReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.i("TAS-SDK", "Received - action= " + action);

            if (action.equals("com.zalvovan.tas.action.RESOLVE_TAS_CONTENT")) {
                byte[] bytes = intent.getByteArrayExtra(Intent.EXTRA_STREAM);
                // Copied into a local because unregisterResultReceiver can clear the field on
                // another thread between the null check and the send.
                ResultHandler handler = TasManager.this.handler;
                if (handler == null) return;
                Message msg = handler.obtainMessage(0, bytes);
                handler.sendMessage(msg);
            }
        }
    };

    private void requestContent(Context context) {
        if (context == null) return;

        // setPackage addresses the request to that one app, and the tascontent data scheme matches
        // the scheme the reply filter expects.
        Intent intent = new Intent("com.zalvovan.tas.action.GET_TAS_CONTENT");
        intent.setPackage("com.zalvovan.tasmanager");
        final Uri uri = Uri.fromParts("tascontent", "com.zalvovan.tasmanager", null);
        intent.setData(uri);

        Log.d("TAS-SDK", "send request for content");
        context.sendBroadcast(intent);
    }

    private void registerResultReceiver(Context context, CountDownLatch latch, File outputFile) {
        // On any null argument nothing is registered, so no reply can arrive and initialize times
        // out after 500 ms.
        if (context == null || latch == null || outputFile == null) return;

        // For a package "a.b" the thread is named "a.b_ResultHandlerThread".
        String receiverThreadName = context.getPackageName() + "_" + ResultHandler.class.getSimpleName() + "Thread";

        IntentFilter intentFilter = new IntentFilter("com.zalvovan.tas.action.RESOLVE_TAS_CONTENT");
        intentFilter.addDataScheme("tascontent");

        HandlerThread thread = new HandlerThread(receiverThreadName);
        thread.start();
        handler = new ResultHandler(thread.getLooper(), latch, outputFile);
        // Passing the handler as the scheduler makes onReceive run on the new thread, so replies
        // are processed while the calling thread is blocked in latch.await.
        context.registerReceiver(resultReceiver, intentFilter, null, handler);
    }

    private void unregisterResultReceiver(Context context) {
        if (context == null) return;

        if (handler != null) {
            // quitSafely lets messages that are already due finish, then ends the thread.
            handler.getLooper().quitSafely();
            handler = null;
        }

        try {
            // Throws IllegalArgumentException when the receiver was never registered, for example
            // after registerResultReceiver returned early, and that exception is ignored.
            context.unregisterReceiver(resultReceiver);
        } catch (IllegalArgumentException ignored) { }
    }

    /**
     * Detects the app by finding an instrumentation entry that targets its package; a null
     * PackageManager yields false.
     */
    private boolean isTasManagerInstalled(Context context) {
        if (context == null) return false;

        boolean exists = false;
        PackageManager pm = context.getPackageManager();
        if (pm != null) {
            List<InstrumentationInfo> instrumentationInfoList = pm.queryInstrumentation(null, 0);
            for (InstrumentationInfo instrumentationInfo : instrumentationInfoList) {
                if (instrumentationInfo.targetPackage.equals("com.zalvovan.tasmanager")) {
                    exists = true;
                    break;
                }
            }
        }
        return exists;
    }

    public boolean initialize(Context context, OnMessageListener listener) {
        if (!initStarted.compareAndSet(false, true)) {
            Log.i("TAS-SDK", "SDK has already proceed init process");
            return false;
        }

        // validation check for context
        if (context == null || !(context instanceof Activity) && !(context instanceof Application)) {
            Log.i("TAS-SDK", "SDK initialized fail - Context is not valid");
            initStarted.set(false);
            return false;
        }

        if (listener == null) {
            Log.i("TAS-SDK", "SDK initialized fail - OnMessageListener is not valid");
            initStarted.set(false);
            return false;
        }

        // Check TasManager is already installed.
        if (!isTasManagerInstalled(context)) {
            Log.i("TAS-SDK", "SDK initialized fail - Not Supported Environment");
            initStarted.set(false);
            return false;
        }

        // Create folder on internal storage
        final String targetRootDir = "tas";
        File tasDir =  new File(context.getFilesDir(), targetRootDir);
        if (!tasDir.exists() && !tasDir.mkdir()) {
            Log.i("TAS-SDK", "SDK initialized fail - Failed to create dir on internal storage");
            initStarted.set(false);
            return false;
        }

        // Remove the previously saved file. if exists
        File expansionFile = new File(tasDir, "expansion.jar");
        // Deleting the old jar first ensures that a run with no fresh reply never loads a jar left
        // over from an earlier run.
        if (expansionFile.exists()) {
            expansionFile.delete();
        }

        // Register a receiver to receive the result from the TAS manager regarding the content request.
        CountDownLatch latch = new CountDownLatch(1);
        registerResultReceiver(context, latch, expansionFile);

        // Request for get a content from the TAS manager
        requestContent(context);

        try {
            // Blocks this thread for up to 500 ms; false means that no reply was handled in time.
            boolean result = latch.await(500L, TimeUnit.MILLISECONDS);
            unregisterResultReceiver(context);
            if (!result) {
                Log.i("TAS-SDK", "SDK initialized fail - Not Supported Environment");
                initStarted.set(false);
                return false;
            }
        }
        catch (InterruptedException e) {
            unregisterResultReceiver(context);
            Log.e("TAS-SDK", "Exception occurred while initializing : " + e.toString());
            initStarted.set(false);
            return false;
        }

        // Initialize SDK with the received content file.
        boolean result = false;
        try {
            String dexPath = expansionFile.getAbsolutePath();
            // Stays false when the file is missing, for example after an empty reply or a failed
            // write.
            if (!TextUtils.isEmpty(dexPath) && expansionFile.exists() && expansionFile.canRead()) {
                String optPath = context.getCodeCacheDir().getAbsolutePath();
                // Optimized output goes to the code cache dir, and the app's own class loader is
                // the parent, so the expansion can see the app's classes.
                classLoader = new DexClassLoader(dexPath, optPath, null, context.getClassLoader());
                Class<?> clsTasExpansion = classLoader.loadClass("com.zalvovan.tas.expansion.TasExpansion");
                // A missing setSdkVersion is ignored, so expansions without it still load; the
                // lookups below throw into the outer catch instead.
                try { // providing SDK version to the expansion (optional in the expansion)
                    Method setSdkVersionMethod = clsTasExpansion.getDeclaredMethod("setSdkVersion", String.class);
                    setSdkVersionMethod.invoke(null, getVersion());
                } catch (NoSuchMethodException ignored) { };
                // Resolved before the expansion's initialize is invoked, so a missing method stops
                // the process before the expansion starts.
                sendMessageMethod = clsTasExpansion.getDeclaredMethod("sendMessage", int.class, String.class);
                sendAsyncMessageMethod = clsTasExpansion.getDeclaredMethod("sendAsyncMessage", String.class);
                Method method = clsTasExpansion.getDeclaredMethod("initialize", Context.class, Object.class);
                Object isInitialized = method.invoke(null, context, listener);
                // A non-Boolean return throws ClassCastException, which the outer catch turns into
                // a failed initialization.
                result = (boolean) isInitialized;
            }
        } catch (Exception e) {
            Log.e("TAS-SDK", "Exception occurred while initializing : " + e.toString());
        }

        if (result) {
            Log.i("TAS-SDK", "SDK initialized success");
        } else {
            Log.i("TAS-SDK", "SDK initialized fail");
            // Clearing the flag here lets a later initialize retry the whole sequence.
            initStarted.set(false);
        }
        return result;
    }

    /**
     * Exceptions thrown inside the expansion arrive as InvocationTargetException and are logged
     * like any other.
     */
    public void sendAsyncMessage(String message) {
        try {
            sendAsyncMessageMethod.invoke(null, message);
        } catch (Exception e) {
            Log.i("TAS-SDK", "sendAsyncMessage exception");
        }
    }

    public void sendMessage(int msgType, String message) {
        try {
            sendMessageMethod.invoke(null, msgType, message);
        } catch (Exception e) {
            Log.i("TAS-SDK", "sendMessage exception");
        }
    }

    /**
     * Reloads the helper class on every call and returns null when there is no loader or when any
     * reflective step fails.
     */
    public Point getDevicePhysicalScreenSize(Context context) {
        if (classLoader != null) {
            try {
                Class<?> clsTasExpansionHelper = classLoader.loadClass("com.zalvovan.tas.expansion.TasExpansionHelper");
                Method method = clsTasExpansionHelper.getDeclaredMethod("getPhysicalScreenSize", Context.class);
                return (Point)method.invoke(null, context);
            } catch (Exception e) {
                Log.i("TAS-SDK", "getDevicePhysicalScreenSize exception");
            }
        } else {
            Log.d("TAS-SDK", "The dexClassLoader is not available.");
        }
        return null;
    }

    public String getVersion() {
        // The same string is handed to the expansion through setSdkVersion during initialize.
        return "v1.3.7";
    }


    /**
     * The instance is created on the first getInstance call, and class initialization runs only
     * once even when callers race.
     */
    private static class SingletonHolder {
        static TasManager instance = new TasManager();
    }
    public static TasManager getInstance() { return SingletonHolder.instance; }
    private TasManager() { }
}
