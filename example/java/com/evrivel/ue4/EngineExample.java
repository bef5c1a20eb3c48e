package com.evrivel.ue4;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.evrivel.ue4.engine.EngineNatives;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import platform.server.PlatformServer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example: plays the engine's part and no more. It starts the platform's server stand-in and
 * the GameActivity stand-in, prints the app's log to standard output, then calls the engine-facing
 * static methods given in -Dcalls="Class.Method(arg, ...);..." in order, with the activity for each
 * Context or Activity parameter. Between calls it runs the main looper and waits,
 * bounded, until no more work arrives. The native callbacks print themselves (EngineNatives); each
 * returned value and each started activity is printed here.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineExample {
    /**
     * Tried in order for the class part of a call. The empty prefix comes last, so a call may also
     * give a fully qualified class name. For example, "Session.getInstance" is looked up first as
     * com.zalvovan.enngb.Session.
     */
    private static final String[] PACKAGES = {"com.zalvovan.enngb.", "com.evrivel.ue4.", "com.zalvovan.", ""};

    @Test
    public void run() throws Exception {
        // The server runs before the activity is set up, so the activity's start-up already finds
        // it running.
        PlatformServer.start();
        Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        installDevice(activity);
        // Set only after setup, so log lines written while the activity starts are not echoed to
        // standard output.
        ShadowLog.stream = System.out;
        // Calls are split at every ';', so no literal can hold a semicolon. Blank pieces, such as
        // after a trailing ';', are skipped.
        for (String call : System.getProperty("calls", "").split(";")) {
            if (call.trim().isEmpty()) {
                continue;
            }
            System.out.println("> " + call.trim());
            invoke(activity, call.trim());
            // Settling comes before printing, so activities started by posted work are printed
            // under the call that caused them.
            settle();
            printStarted(activity);
        }
    }

    /** Each activity the call started: its action (or class) and data; for a chooser, the shared stream. */
    private static void printStarted(Activity activity) {
        // getNextStartedActivity removes what it returns, so this drains the queue and each call
        // prints only its own.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
            // An intent without an action is named by its component's class.
            String what = started.getAction() != null ? started.getAction() : started.getComponent().getClassName();
            System.out.println("started " + what + " " + (inner != null ? inner.getAction() + " " + inner.getParcelableExtra(Intent.EXTRA_STREAM) : started.getData()));
        }
    }

    /**
     * What a device gives the game: an Android id (the kits' device key), the manifest's INTERNET
     * granted at install, a store app for market:// pages. Robolectric gives none of them.
     */
    public static void installDevice(Activity activity) throws Exception {
        // A fixed id, so the device key is the same on every run.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3e9a1c2b7d4e60");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("market");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(store, filter);
    }

    private static void invoke(Activity activity, String call) throws Exception {
        // No '(' means no literals. The literals end at the last ')'. For example,
        // "Log.sendGameLog(1, 2, t, {}))" gives target "Log.sendGameLog" and literals "1", "2",
        // "t", "{}".
        int open = call.indexOf('(');
        String target = open < 0 ? call : call.substring(0, open);
        List<String> literals = open < 0 ? new ArrayList<>() : split(call.substring(open + 1, call.lastIndexOf(')')));
        // The target needs a dot: the class is before the last dot, the method after it.
        int dot = target.lastIndexOf('.');
        for (String pkg : PACKAGES) {
            Class<?> cls;
            try {
                cls = Class.forName(pkg + target.substring(0, dot));
            } catch (ClassNotFoundException e) {
                continue;
            }
            // getMethods lists only public methods, and its order is unspecified. The first
            // same-named method whose parameters fit the literals is invoked.
            for (Method method : cls.getMethods()) {
                Object[] args = method.getName().equals(target.substring(dot + 1)) ? convert(activity, method.getParameterTypes(), literals) : null;
                if (args != null) {
                    // The null receiver fits only a static method. An exception thrown by the call
                    // comes back wrapped and ends the run.
                    Object result = method.invoke(null, args);
                    if (method.getReturnType() != void.class) {
                        System.out.println(target.substring(dot + 1) + " returned " + result);
                    }
                    return;
                }
            }
        }
        throw new IllegalArgumentException("no static method for " + call);
    }

    /** The arguments for these parameter types, or null when the literals do not fit them. */
    private static Object[] convert(Activity activity, Class<?>[] types, List<String> literals) throws Exception {
        Object[] args = new Object[types.length];
        int next = 0;
        for (int i = 0; i < types.length; i++) {
            Class<?> type = types[i];
            // Context and Activity parameters take no literal. Session.createSession(Activity) is
            // therefore called as "Session.createSession()".
            if (type == Context.class || type == Activity.class) {
                args[i] = activity;
                continue;
            }
            if (next >= literals.size()) {
                return null;
            }
            // A literal that does not parse as its type throws, ending the run, instead of
            // returning null to try another overload.
            String text = literals.get(next++);
            // "$FILES" becomes the app's files directory, so a call can name a file there.
            if (type == String.class) args[i] = text.replace("$FILES", activity.getFilesDir().getPath());
            else if (type == int.class) args[i] = Integer.parseInt(text);
            else if (type == long.class) args[i] = Long.parseLong(text);
            else if (type == float.class) args[i] = Float.parseFloat(text);
            else if (type == boolean.class) args[i] = Boolean.parseBoolean(text);
            else if (type == int[].class) args[i] = toIntArray(new JSONArray(text));
            else if (Map.class.isAssignableFrom(type)) args[i] = toMap(new JSONObject(text));
            else if (type == Set.class) args[i] = toSet(new JSONArray(text));
            else if (type == Intent.class) args[i] = new Intent(Intent.ACTION_VIEW, Uri.parse(text));
            else return null;
        }
        // Every literal must be used; leftover literals reject this overload.
        return next == literals.size() ? args : null;
    }

    private static int[] toIntArray(JSONArray array) throws Exception {
        int[] values = new int[array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.getInt(i);
        }
        return values;
    }

    private static Set<String> toSet(JSONArray array) throws Exception {
        // Keeps the literals' order; a repeated string is kept once.
        Set<String> values = new LinkedHashSet<>();
        for (int i = 0; i < array.length(); i++) {
            values.add(array.getString(i));
        }
        return values;
    }

    private static HashMap<String, Object> toMap(JSONObject object) throws Exception {
        HashMap<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Values stay as org.json gives them: a nested object stays a JSONObject, and JSON
            // null becomes JSONObject.NULL.
            map.put(key, object.get(key));
        }
        return map;
    }

    /** Splits the literals at the commas that are outside brackets and braces. */
    private static List<String> split(String text) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Depth counts only brackets and braces, so a comma inside a quoted string at depth 0
            // still splits. "1, [2,3], {}" gives "1", "[2,3]", "{}".
            if (c == '{' || c == '[') depth++;
            else if (c == '}' || c == ']') depth--;
            else if (c == ',' && depth == 0) {
                parts.add(text.substring(start, i).trim());
                start = i + 1;
            }
        }
        // Blank text gives no literals rather than one empty literal. "a," gives "a" and "".
        if (!text.trim().isEmpty()) {
            parts.add(text.substring(start).trim());
        }
        return parts;
    }

    /** Runs the main looper until nothing new has happened for a second, for 30 seconds at most. */
    private static void settle() throws InterruptedException {
        // At most 30000 ms in all. The loop returns after more than 1000 ms without work, checked
        // every 50 ms.
        long end = System.currentTimeMillis() + 30000;
        long quietSince = System.currentTimeMillis();
        int seen = EngineNatives.calls().size();
        while (System.currentTimeMillis() < end) {
            // Read before idle(), since idle() runs the queued tasks and would leave the looper
            // idle.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            // A new native callback counts as work even when the looper had nothing queued.
            if (busy || EngineNatives.calls().size() != seen) {
                seen = EngineNatives.calls().size();
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 1000) {
                return;
            }
            Thread.sleep(50);
        }
    }
}
