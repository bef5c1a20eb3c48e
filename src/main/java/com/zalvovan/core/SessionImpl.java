/*
 * Holds the state of the session on this device and creates the plugins listed in the plugin XML.
 * createSession stores the activity, makes a device key on first use, creates the plugins once and
 * starts loading the server constants. signIn waits for those constants through loadConstants,
 * sends the stored player id and device data, and onSignedIn takes the answer into the session.
 * Plugins hear of session creation, sign-in, change of player, reset and the activity's lifecycle
 * calls through forEach, in file order. ChannelManager reads the game token, player id and auth
 * URL from here and writes back the player's channels.
 */
package com.zalvovan.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.Util;
import com.zalvovan.auth.AuthDataManager;
import com.zalvovan.enngb.R;
import com.zalvovan.log.impl.CommonLogManager;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.network.SessionNetwork;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.plugin.ILifecycle;
import com.zalvovan.plugin.ISessionPlugin;
import com.zalvovan.plugin.ITransfer;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.plugin.Transfer;
import com.zalvovan.storage.SessionDataManager;
import com.zalvovan.storage.UtilsDataManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * The session: the server constants, the player signed in on this device, and the plugins of
 * res/xml/nmplugin.xml, which it starts and keeps informed.
 */
public class SessionImpl {
    private static final String TAG = "SessionImpl";
    private static final SessionImpl instance = new SessionImpl();

    /**
     * Plugin objects by their XML name, in file order, which is the order in which forEach calls
     * them.
     */
    private final Map<String, Object> plugins = new LinkedHashMap<>();
    /**
     * Keyed by each screen plugin's location and sorted so that getUIView can take the nearest
     * lower key. A later plugin with the same location replaces the earlier one.
     */
    private final TreeMap<Integer, IUIView> uiViews = new TreeMap<>();
    private final List<Runnable> waitingForConstants = new ArrayList<>();
    private Map<String, String> constants = new HashMap<>();
    /**
     * Null before the first answer and while a load is running.
     */
    private Result constantsResult = null;
    private boolean loadingConstants = false;
    /** Counts the loads of the constants, so that the answer to a load that a newer one replaced is dropped. */
    private int constantsLoad = 0;
    /** Whether the plugins have heard of this session's creation, which they do once its constants are in. */
    private boolean pluginsCreated = true;

    private String gameToken = "";
    private String world = null;
    private String region = "";
    private String joinedCountryCode = "";
    private String connectedChannels = "{}";
    private String advertisingID = "";
    private Session.ChannelSignInListener channelSignInListener;
    /**
     * Null until the first sign-in of this process and after resetSession; onSignedIn prefers it
     * to the stored id as the previous player.
     */
    private String signedInPlayerID;

    public static SessionImpl getInstance() {
        return instance;
    }

    private Context context() {
        return ActivityManager.getInstance().getApplicationContext();
    }

    /**
     * Starts the session for this activity: the plugins, the advertising id and the constants.
     *
     * @return false without an activity or a game code
     */
    public synchronized boolean createSession(Activity activity) {
        if (activity == null) {
            return false;
        }
        // Set first, because context() and the game code read below both need the activity manager
        // to have a context.
        ActivityManager.getInstance().setActivity(activity);
        if (TextUtils.isEmpty(ConfigurationImpl.getInstance().getGameCode())) {
            Log.e(TAG, "createSession: no gameCode in nmconfiguration");
            return false;
        }
        Context context = context();
        // Made once and kept in storage, so later sessions use the same device key.
        if (TextUtils.isEmpty(SessionDataManager.getDeviceKey(context))) {
            SessionDataManager.setDeviceKey(context, UUID.randomUUID().toString());
        }
        // Plugins are created only on the first call; later calls reuse them.
        if (plugins.isEmpty()) {
            loadPlugins(context);
        }
        lookUpAdvertisingID(context);
        // Clearing both flags forces a fresh constants load even while one is running. The counter
        // in loadConstants drops the older answer, and the new load, if it succeeds, tells the
        // plugins of the creation.
        pluginsCreated = false;
        loadingConstants = false;
        loadConstants(null);
        return true;
    }

    /** Creates each plugin of res/xml/nmplugin.xml through its getInstance(). */
    private void loadPlugins(Context context) {
        // A parse error stops the reading, and the plugins added so far are kept.
        try (XmlResourceParser parser = context.getResources().getXml(R.xml.nmplugin)) {
            String name = null;
            int location = 0;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Expects <plugin name=".." location="n">class name</plugin>. location defaults to
                // 0, and name is cleared after the first text so that only that text counts.
                if (event == XmlPullParser.START_TAG && "plugin".equals(parser.getName())) {
                    name = parser.getAttributeValue(null, "name");
                    location = parser.getAttributeIntValue(null, "location", 0);
                } else if (event == XmlPullParser.TEXT && name != null) {
                    addPlugin(name, parser.getText().trim(), location);
                    name = null;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "nmplugin cannot be read: " + e);
        }
    }

    private void addPlugin(String name, String className, int location) {
        try {
            // Calls a public static no-argument getInstance by reflection; a class without one is
            // logged and skipped by the catch below.
            Object plugin = Class.forName(className).getMethod("getInstance").invoke(null);
            plugins.put(name, plugin);
            // One object may be a channel, a screen and a transfer target at once, and it is
            // registered as each of them.
            if (plugin instanceof IChannel) {
                ChannelManager.getInstance().addChannel((IChannel) plugin);
            }
            if (plugin instanceof IUIView) {
                ((IUIView) plugin).setLocation(location, 0);
                uiViews.put(location, (IUIView) plugin);
            }
            if (plugin instanceof ITransfer) {
                Transfer.register((ITransfer) plugin);
            }
        } catch (Exception e) {
            Log.e(TAG, "plugin " + name + " (" + className + ") cannot be loaded: " + e);
        }
    }

    /** The plugin of that name, ignoring case; null when there is none. */
    public Object getPlugin(String name) {
        // Scans in file order; the first name that matches without regard to case wins.
        for (Map.Entry<String, Object> plugin : plugins.entrySet()) {
            if (plugin.getKey().equalsIgnoreCase(name)) {
                return plugin.getValue();
            }
        }
        return null;
    }

    /** The screen plugin for a UIView location: the one whose first location is the nearest below it. */
    public IUIView getUIView(int location) {
        // For example, with screens at 0 and 100, location 150 gives the one at 100, 50 gives the
        // one at 0, and -1 gives null.
        Map.Entry<Integer, IUIView> entry = uiViews.floorEntry(location);
        return entry == null ? null : entry.getValue();
    }

    private void lookUpAdvertisingID(final Context context) {
        // Runs off the calling thread. Until it finishes, or if it fails, sign-in sends "" as the
        // advertising id.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    advertisingID = info.getId() == null ? "" : info.getId();
                    UtilsDataManager.setIsLimitAdTrackingEnabled(context, info.isLimitAdTrackingEnabled());
                } catch (Exception e) {
                    Log.w(TAG, "no advertising id: " + e);
                }
            }
        });
    }

    /** Runs the task once the constants are loaded (or have failed to load), loading them if needed. */
    private synchronized void loadConstants(Runnable task) {
        if (task != null) {
            // With the constants already loaded, the task runs at once on the calling thread,
            // under this lock.
            if (constantsResult != null && constantsResult.isSuccess()) {
                task.run();
                return;
            }
            // Otherwise the task is queued. A failed earlier load is not reused, so a new task
            // starts a new load.
            waitingForConstants.add(task);
        }
        // A running load will run the queued task, so two signIn calls during one load share a
        // single request.
        if (loadingConstants) {
            return;
        }
        loadingConstants = true;
        constantsResult = null;
        final int load = ++constantsLoad;
        SessionNetwork.getGMC2(context(), ConfigurationImpl.getInstance().getGameCode(), ConfigurationImpl.getInstance().getZone(),
                new SessionNetwork.GetGMC2Listener() {
                    @Override
                    public void onGetGMC2(Result result, Map<String, String> loaded) {
                        List<Runnable> tasks;
                        boolean created = false;
                        synchronized (SessionImpl.this) {
                            // The answer to a load that a newer one replaced is dropped, and its
                            // tasks wait for the newer load.
                            if (load != constantsLoad) {
                                return;
                            }
                            loadingConstants = false;
                            constantsResult = result;
                            if (result.isSuccess()) {
                                // A failed load keeps the previous constants.
                                constants = loaded;
                                created = !pluginsCreated;
                                pluginsCreated = true;
                            }
                            // Tasks are copied and then run outside the lock, after the creation
                            // notice, so a task may call back into this object.
                            tasks = new ArrayList<>(waitingForConstants);
                            waitingForConstants.clear();
                        }
                        Log.d(TAG, "constants: " + result);
                        if (created) {
                            forEach(ISessionPlugin.class, ISessionPlugin::onCreatedSession);
                        }
                        for (Runnable waiting : tasks) {
                            waiting.run();
                        }
                    }
                }, true);
    }

    public void signIn(final Session.SignInListener listener) {
        loadConstants(new Runnable() {
            @Override
            public void run() {
                // Tasks also run after a failed load, so the failure reaches the listener instead
                // of a sign-in. listener must not be null.
                if (!constantsResult.isSuccess()) {
                    listener.onSignIn(constantsResult);
                    return;
                }
                final Context context = context();
                // Sends the stored player id, which is empty after resetSession and holds the new
                // player after a LOAD option.
                SessionNetwork.signIn(SessionDataManager.getPlayerID(context), getDeviceKey(), Util.getNMDeviceKey(),
                        getCountryCode(), advertisingID, new HttpAsyncTask.HttpAsyncTaskListener() {
                            @Override
                            public void onReceive(Result result, String response) {
                                listener.onSignIn(result.isSuccess() ? onSignedIn(context, response) : result);
                            }
                        });
            }
        });
    }

    /** Takes in the auth server's answer to a sign-in. */
    private Result onSignedIn(Context context, String response) {
        JSONObject data;
        try {
            JSONObject root = new JSONObject(response);
            // A missing errorCode counts as -1 and is an error; a missing resultData throws below
            // and gives 196613.
            int errorCode = root.optInt("errorCode", -1);
            if (errorCode != 0) {
                return new Result(65538, errorCode, root.optString("errorMessage"));
            }
            data = root.getJSONObject("resultData");
        } catch (JSONException e) {
            return new Result(196613, "sign-in answer is not JSON: " + e.getMessage());
        }
        // a load stores the loaded player before signing in, so the player signed in before is kept here
        String previousPlayer = signedInPlayerID != null ? signedInPlayerID : SessionDataManager.getPlayerID(context);
        String playerID = data.optString("playerId");
        JSONObject channels = data.optJSONObject("channels");
        synchronized (this) {
            signedInPlayerID = playerID;
            gameToken = data.optString("gameToken");
            region = data.optString("region");
            joinedCountryCode = data.optString("joinedCountryCode");
            connectedChannels = channels == null ? "{}" : channels.toString();
        }
        // The new id is stored before the plugins hear of the sign-in, so getPlayerID already
        // returns it in their callbacks.
        SessionDataManager.setPlayerID(context, playerID);
        Map<String, Object> values = new HashMap<>();
        // Passes every field of resultData to AuthDataManager, not only the fields read above.
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            values.put(key, data.opt(key));
        }
        AuthDataManager.update(context, values);
        // A first sign-in on a device, with no previous player, is not a change. A previous "A"
        // and an answer of "B" is a change: the channels missing from B's list are forgotten, and
        // each plugin gets onUpdatedSession(4) before onSignedSession.
        boolean playerChanged = !TextUtils.isEmpty(previousPlayer) && !previousPlayer.equals(playerID);
        if (playerChanged) ChannelManager.getInstance().forgetChannelsOtherThan(channels);
        forEach(ISessionPlugin.class, plugin -> {
            if (playerChanged) plugin.onUpdatedSession(4);
            plugin.onSignedSession();
        });
        // Runs after the plugins are told; with no listener set, autoSignIn starts nothing.
        ChannelManager.getInstance().autoSignIn(channelSignInListener);
        // Returns a fresh success whatever message the server sent.
        return new Result(0, "Success");
    }

    /** Forgets the player of this device, so that the next sign-in makes a new one. */
    public void resetSession() {
        // Region and joined country code keep their values until the next sign-in.
        synchronized (this) {
            gameToken = "";
            signedInPlayerID = null;
            world = null;
            connectedChannels = "{}";
        }
        // The empty stored id makes getPlayerID return "", and it is what the next signIn sends.
        SessionDataManager.setPlayerID(context(), "");
        forEach(ISessionPlugin.class, ISessionPlugin::onInitializedSession);
    }

    public void setChannelSignInListener(Session.ChannelSignInListener listener) {
        channelSignInListener = listener;
    }

    /** A server constant, null when there is none of that name. */
    public synchronized String getUrl(String key) {
        // The map is empty before the first successful load, so every key gives null until then.
        return constants.get(key);
    }

    /** The game token of this sign-in, "" before it; the same String until the next sign-in. */
    public synchronized String getGameToken() {
        return gameToken;
    }

    public String getPlayerID() {
        Context context = context();
        // Reads storage rather than signedInPlayerID, so it follows the id written by onSignedIn
        // or by a LOAD option; it gives "" without a context.
        return context == null ? "" : SessionDataManager.getPlayerID(context);
    }

    public String getDeviceKey() {
        Context context = context();
        return context == null ? "" : SessionDataManager.getDeviceKey(context);
    }

    public String getCountryCode() {
        Context context = context();
        return context == null ? "" : SessionDataManager.getCountryCode(context);
    }

    public synchronized String getJoinedCountryCode() {
        return joinedCountryCode;
    }

    public synchronized String getRegion() {
        return region;
    }

    public String getCity() {
        Context context = context();
        return context == null ? "" : SessionDataManager.getCity(context);
    }

    public String getIPAddress() {
        Context context = context();
        return context == null ? "" : SessionDataManager.getClientIP(context);
    }

    public synchronized String getWorld() {
        return world;
    }

    public synchronized void setWorld(String world) {
        this.world = world;
        // The log manager is told while this object's lock is held.
        CommonLogManager.getInstance().responseUpdateEventOnMainThread();
    }

    public synchronized void removeWorld() {
        world = null;
        CommonLogManager.getInstance().responseUpdateEventOnMainThread();
    }

    /** The channels that the auth server links to this player, as JSON by channel key. */
    public synchronized String getConnectedChannelsByAuthServer() {
        return connectedChannels;
    }

    /** Takes in the channels that the auth server now links to this player; null leaves them. */
    synchronized void setConnectedChannels(JSONObject channels) {
        // Receives the channels of each successful answer from ChannelManager.requestChannel.
        if (channels != null) {
            connectedChannels = channels.toString();
        }
    }

    /** The cookies that the platform's pages read. */
    public Map<String, String> getCommonCookies() {
        // Builds a new map with three entries on each call.
        Map<String, String> cookies = new HashMap<>();
        cookies.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
        cookies.put("playerId", getPlayerID());
        cookies.put("countryCode", getCountryCode());
        return cookies;
    }

    /** Hands the call to each plugin that takes it. */
    private <T> void forEach(Class<T> kind, Consumer<T> call) {
        // Walks the plugins in file order and skips those that are not of the given kind.
        for (Object plugin : plugins.values()) {
            if (kind.isInstance(plugin)) call.accept(kind.cast(plugin));
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Lifecycle calls go to every ILifecycle plugin in file order.
        forEach(ILifecycle.class, plugin -> plugin.onActivityResult(requestCode, resultCode, data));
    }

    public void onResume() {
        forEach(ILifecycle.class, ILifecycle::onResume);
    }

    public void onPause() {
        forEach(ILifecycle.class, ILifecycle::onPause);
    }

    public void onStop() {
        forEach(ILifecycle.class, ILifecycle::onStop);
    }

    public void onDestroy() {
        forEach(ILifecycle.class, ILifecycle::onDestroy);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        forEach(ILifecycle.class, plugin -> plugin.onConfigurationChanged(newConfig));
    }
}
