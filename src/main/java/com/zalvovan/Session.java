/*
 * Static createSession builds the single Session only after SessionImpl accepts the activity, and
 * getInstance stays null until then, so instance methods are reachable only after a successful
 * call. Those methods keep no state of their own: each forwards to the SessionImpl or
 * ChannelManager singleton, while onCreated and onNewIntent keep ActivityManager's activity
 * current.
 */
package com.zalvovan;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.plugin.IChannel;

import java.util.ArrayList;
import java.util.List;

/** The game's session with the platform: creation, sign-in, the player's values and channels. */
public class Session {
    /**
     * Replaced by each successful createSession; a failed call leaves any earlier instance in
     * place.
     */
    private static Session session = null;

    public interface SignInListener {
        void onSignIn(Result result);
    }

    public interface ConnectToChannelListener {
        void onConnect(Result result, List<ChannelConnectOption> channelConnectOptions);
    }

    public interface DisconnectFromChannelListener {
        void onDisconnect(Result result);
    }

    public interface ChannelSignInListener {
        void onChannelSignIn(Result result, String channelName);
    }

    public interface SelectChannelConnectOptionListener {
        void onSelect(Result result);
    }

    /** What the player may do with a channel account that another player holds. */
    public static class ChannelConnectOption {
        public enum ChannelConnectOptionType {
            /**
             * getValue returns the explicit number, 0 for cancel, 1 for load and 2 for update,
             * which does not depend on the declaration order.
             */
            CANCEL_CHANNEL_CONNECTION(0), LOAD_CHANNEL_CONNECTION(1), UPDATE_CHANNEL_CONNECTION(2);

            private final int value;

            ChannelConnectOptionType(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }
        }

        private final ChannelConnectOptionType type;
        private final String playerID;
        private final String channelName;
        private final String channelID;

        /**
         * All fields are final, so an option keeps the values it was built with.
         */
        public ChannelConnectOption(ChannelConnectOptionType type, String playerID, String channelName, String channelID) {
            this.type = type;
            this.playerID = playerID;
            this.channelName = channelName;
            this.channelID = channelID;
        }

        public ChannelConnectOptionType getType() {
            return type;
        }

        /** The player that this option leads to. */
        public String getPlayerID() {
            return playerID;
        }

        public String getChannelName() {
            return channelName;
        }

        public String getChannelID() {
            return channelID;
        }

        @Override
        public String toString() {
            // The text leaves out channelID.
            return type + "{playerID=" + playerID + ", channel=" + channelName + "}";
        }
    }

    /** @return false without an activity or a game code; the session then stays as it was */
    public static boolean createSession(Activity activity) {
        // SessionImpl gets the activity first; only when it accepts does a new Session replace the
        // field. Since instance methods read no fields, a Session obtained before a later
        // createSession still forwards to the same singletons.
        if (!SessionImpl.getInstance().createSession(activity)) {
            return false;
        }
        session = new Session();
        return true;
    }

    /** The session, null until createSession succeeds. */
    public static Session getInstance() {
        return session;
    }

    /**
     * Only records the activity with ActivityManager; it does not create the session.
     */
    public static void onCreated(Activity activity) {
        ActivityManager.getInstance().setActivity(activity);
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        // The activity is set before the intent is routed, so a plugin handling the link sees the
        // activity that received it; ActivityManager ignores intents whose scheme is not the
        // game's nm scheme.
        ActivityManager.getInstance().setActivity(activity);
        ActivityManager.getInstance().onNewIntent(intent);
    }

    public void signIn(SignInListener listener) {
        SessionImpl.getInstance().signIn(listener);
    }

    public void resetSession() {
        SessionImpl.getInstance().resetSession();
    }

    public void connectToChannel(String channelName, ConnectToChannelListener listener) {
        // An unknown channel name is answered at once on the calling thread with code 196611 and
        // an empty list, never null, so the listener is dereferenced here and must not be null. A
        // known channel is given the listener and answers it itself.
        IChannel channel = ChannelManager.getInstance().getChannel(channelName);
        if (channel == null) {
            listener.onConnect(new Result(196611, channelName + " is not in the plugin list"), new ArrayList<ChannelConnectOption>());
            return;
        }
        channel.signIn(listener);
    }

    public void disconnectFromChannel(String channelName, DisconnectFromChannelListener listener) {
        ChannelManager.getInstance().disconnectFromChannel(channelName, listener);
    }

    public void selectChannelConnectOption(ChannelConnectOption option, SelectChannelConnectOptionListener listener) {
        ChannelManager.getInstance().selectChannelConnectOption(option, listener);
    }

    public void setChannelSignInListener(ChannelSignInListener listener) {
        SessionImpl.getInstance().setChannelSignInListener(listener);
    }

    public String getGameToken() {
        return SessionImpl.getInstance().getGameToken();
    }

    public String getPlayerID() {
        return SessionImpl.getInstance().getPlayerID();
    }

    /** The id of the player's account on that channel, "" when it is not linked. */
    public String getChannelID(String channelName) {
        // ChannelManager may give null for an unlinked channel; that becomes "" so callers need no
        // null check.
        String id = ChannelManager.getInstance().getChannelID(channelName);
        return id == null ? "" : id;
    }

    public String getCountryCode() {
        return SessionImpl.getInstance().getCountryCode();
    }

    public String getJoinedCountryCode() {
        return SessionImpl.getInstance().getJoinedCountryCode();
    }

    public String getRegion() {
        return SessionImpl.getInstance().getRegion();
    }

    public String getIPAddress() {
        return SessionImpl.getInstance().getIPAddress();
    }

    public String getWorld() {
        return SessionImpl.getInstance().getWorld();
    }

    public void setWorld(String world) {
        SessionImpl.getInstance().setWorld(world);
    }

    public void removeWorld() {
        SessionImpl.getInstance().removeWorld();
    }

    public String getConnectedChannelsByAuthServer() {
        return SessionImpl.getInstance().getConnectedChannelsByAuthServer();
    }

    /**
     * Each lifecycle method below forwards its arguments unchanged to SessionImpl.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        SessionImpl.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public void onResume() {
        SessionImpl.getInstance().onResume();
    }

    public void onPause() {
        SessionImpl.getInstance().onPause();
    }

    public void onStop() {
        SessionImpl.getInstance().onStop();
    }

    public void onDestroy() {
        SessionImpl.getInstance().onDestroy();
    }

    /**
     * Configuration here is android.content.res.Configuration: the single-type import shadows
     * com.zalvovan.Configuration from this package, so the SDK's settings class must be named by
     * its full name in this file.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        SessionImpl.getInstance().onConfigurationChanged(newConfig);
    }
}
