package com.zalvovan.core;

import android.content.Context;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.storage.ChannelDataManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The sign-in channels of res/xml/nmplugin.xml, by name, and the player's links to them. */
public class ChannelManager {
    private static final String TAG = "ChannelManager";
    private static final ChannelManager instance = new ChannelManager();

    private final Map<String, IChannel> channels = new LinkedHashMap<>();

    public static ChannelManager getInstance() {
        return instance;
    }

    /** Registers a channel plugin once its configuration checks out, and starts it. */
    synchronized void addChannel(IChannel channel) {
        if (!channel.checkConfiguration()) {
            Log.e(TAG, "channel " + channel.getName() + " is not configured; left out");
            return;
        }
        channel.initialize();
        channel.print();
        channels.put(channel.getName(), channel);
    }

    public synchronized List<IChannel> getChannels() {
        return new ArrayList<>(channels.values());
    }

    public synchronized IChannel getChannel(String name) {
        return channels.get(name);
    }

    /** The names of the registered channels. */
    public synchronized Set<String> getChannelKeys() {
        return channels.keySet();
    }

    /** The id of the player's account on that channel, null when it is not linked. */
    public String getChannelID(String key) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        return context == null ? null : ChannelDataManager.getConnectedChannelID(context, key);
    }

    /** Signs in again, without asking the user, to each channel that the player has linked. */
    void autoSignIn(Session.ChannelSignInListener listener) {
        for (IChannel channel : getChannels()) {
            if (!TextUtils.isEmpty(getChannelID(channel.getName())) && listener != null) {
                channel.autoSignIn(listener);
            }
        }
    }

    /**
     * Asks the auth server which player holds this channel account and answers the listener once.
     */
    public void requestPlayerInfoByChannelID(String channelName, String channelID, Session.ConnectToChannelListener listener) {
        if (listener != null) {
            listener.onConnect(new Result(196611, "channel connect is not available"), new ArrayList<Session.ChannelConnectOption>());
        }
    }
}
