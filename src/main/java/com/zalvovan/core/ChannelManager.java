/*
 * Keeps the channel plugins that pass their configuration check, by name and in the order they
 * were added, and links a player's account on a channel to the player of this session. A link
 * request asks the auth server, through requestChannel, who holds the channel account. It then
 * answers at once, links the account through link, or hands the listener options that
 * selectChannelConnectOption runs later. Every successful auth answer passes its channel list to
 * SessionImpl.setConnectedChannels, and a sign-in as a different player makes
 * forgetChannelsOtherThan clear the stored ids and tokens of the channels that player lacks.
 */
package com.zalvovan.core;

import android.content.Context;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.network.SessionNetwork;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.storage.ChannelDataManager;
import com.zalvovan.storage.SessionDataManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.zalvovan.Session.ChannelConnectOption.ChannelConnectOptionType.CANCEL_CHANNEL_CONNECTION;
import static com.zalvovan.Session.ChannelConnectOption.ChannelConnectOptionType.LOAD_CHANNEL_CONNECTION;
import static com.zalvovan.Session.ChannelConnectOption.ChannelConnectOptionType.UPDATE_CHANNEL_CONNECTION;

/** The sign-in channels of res/xml/nmplugin.xml, by name, and the player's links to them. */
public class ChannelManager {
    private static final String TAG = "ChannelManager";
    private static final ChannelManager instance = new ChannelManager();

    /**
     * Keyed by IChannel.getName. As a LinkedHashMap it lets getChannels list channels in the order
     * addChannel took them; a second channel of the same name replaces the first one's value but
     * keeps its place.
     */
    private final Map<String, IChannel> channels = new LinkedHashMap<>();

    public static ChannelManager getInstance() {
        return instance;
    }

    /** Registers a channel plugin once its configuration checks out, and starts it. */
    synchronized void addChannel(IChannel channel) {
        // A channel that fails the check is only logged: it is not initialized and getChannel
        // cannot find it, so requests that name it answer 196611.
        if (!channel.checkConfiguration()) {
            Log.e(TAG, "channel " + channel.getName() + " is not configured; left out");
            return;
        }
        // initialize and print run before the put, so getChannel never returns a channel that has
        // not been initialized.
        channel.initialize();
        channel.print();
        channels.put(channel.getName(), channel);
    }

    public synchronized List<IChannel> getChannels() {
        // Returns a copy, so callers such as autoSignIn and forgetChannelsOtherThan iterate
        // without holding this object's lock while the channels run.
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
        // Without an application context the answer is null, the same as for an unlinked channel.
        Context context = ActivityManager.getInstance().getApplicationContext();
        return context == null ? null : ChannelDataManager.getConnectedChannelID(context, key);
    }

    /**
     * Forgets the stored id and token of each channel that the player's channels of a sign-in
     * answer (keyed by the channel's idKey without "Key") do not list.
     */
    void forgetChannelsOtherThan(JSONObject playerChannels) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        for (IChannel channel : getChannels()) {
            // Cuts the last three characters without checking that they are "Key": an idKey of
            // "abcKey" looks up "abc", and an idKey shorter than three characters makes substring
            // throw.
            String key = channel.getIdKey().substring(0, channel.getIdKey().length() - "Key".length());
            // A null answer, a missing key and an empty value all count as unlinked, so a null
            // playerChannels clears every channel.
            if (playerChannels == null || TextUtils.isEmpty(playerChannels.optString(key))) {
                // The stored values are keyed by the channel's name, not by the key derived above.
                ChannelDataManager.setConnectedChannelID(context, channel.getName(), null);
                ChannelDataManager.setChannelToken(context, channel.getName(), null);
            }
        }
    }

    /** Signs in again, without asking the user, to each channel that the player has linked. */
    void autoSignIn(Session.ChannelSignInListener listener) {
        for (IChannel channel : getChannels()) {
            // A null listener skips every channel, so no auto sign-in starts without someone to
            // answer it.
            if (!TextUtils.isEmpty(getChannelID(channel.getName())) && listener != null) {
                channel.autoSignIn(listener);
            }
        }
    }

    /**
     * Asks the auth server which player holds this channel account and answers the listener once:
     * success when it is this player's, or when it is new to all and then linked to this player
     * through the channel's setChannel; 327682 with the options when another player holds it.
     */
    public void requestPlayerInfoByChannelID(final String channelName, final String channelID, final Session.ConnectToChannelListener listener) {
        final IChannel channel = getChannel(channelName);
        if (channel == null) {
            answer(listener, new Result(196611, channelName + " is not in the plugin list"));
            return;
        }
        requestChannel(channel, channelID, new HolderListener() {
            @Override
            public void onHolder(Result result, String holderID) {
                // Read from storage, so after a LOAD option this is already the id of the loaded
                // player.
                String playerID = SessionImpl.getInstance().getPlayerID();
                // A failed request is passed on unchanged. On success holderID is never null,
                // because requestChannel leaves data null only when the result has failed.
                if (!result.isSuccess() || playerID.equals(holderID)) {
                    answer(listener, result);
                } else if (TextUtils.isEmpty(holderID)) {
                    link(channel, channelID, listener);
                } else if (listener != null) {
                    listener.onConnect(new Result(327682, channelName + " account " + channelID + " is used by player " + holderID),
                            options(channel, channelID, playerID, holderID));
                }
            }
        });
    }

    /**
     * Builds up to three options: load and update together when the channel offers options, and
     * cancel when it offers cancelling. With neither, the list is empty and the listener gets only
     * the 327682 result. Load carries the holder's id; update and cancel carry this player's id.
     */
    private List<Session.ChannelConnectOption> options(IChannel channel, String channelID, String playerID, String holderID) {
        List<Session.ChannelConnectOption> options = new ArrayList<>();
        if (channel.provideOption()) {
            options.add(new Session.ChannelConnectOption(LOAD_CHANNEL_CONNECTION, holderID, channel.getName(), channelID));
            options.add(new Session.ChannelConnectOption(UPDATE_CHANNEL_CONNECTION, playerID, channel.getName(), channelID));
        }
        if (channel.provideCancelOption()) {
            options.add(new Session.ChannelConnectOption(CANCEL_CHANNEL_CONNECTION, playerID, channel.getName(), channelID));
        }
        return options;
    }

    /**
     * Runs the chosen option: links the account to this player, or hands this device to the player
     * that holds it and signs in again as that player, or signs the channel out (131073).
     */
    public void selectChannelConnectOption(final Session.ChannelConnectOption option, final Session.SelectChannelConnectOptionListener listener) {
        // listener must not be null here or in the callbacks below, because it is called without a
        // check.
        IChannel channel = getChannel(option.getChannelName());
        if (channel == null) {
            listener.onSelect(new Result(196611, option.getChannelName() + " is not in the plugin list"));
            return;
        }
        final SessionImpl session = SessionImpl.getInstance();
        switch (option.getType()) {
            case UPDATE_CHANNEL_CONNECTION:
                // Update links the account to this player through link and drops the options list
                // that link's answer carries.
                link(channel, option.getChannelID(), new Session.ConnectToChannelListener() {
                    @Override
                    public void onConnect(Result result, List<Session.ChannelConnectOption> options) {
                        listener.onSelect(result);
                    }
                });
                break;
            case LOAD_CHANNEL_CONNECTION:
                // Load asks the channel to move from this player to the option's player, which is
                // the holder, using this session's game token.
                channel.setChannel(session.getPlayerID(), option.getPlayerID(), session.getGameToken(), new Session.ConnectToChannelListener() {
                    @Override
                    public void onConnect(Result result, List<Session.ChannelConnectOption> options) {
                        if (!result.isSuccess()) {
                            listener.onSelect(result);
                            return;
                        }
                        // Stored before signIn so that the sign-in goes out as the holder.
                        // onSignedIn then finds the previous player in signedInPlayerID and treats
                        // the sign-in as a change of player.
                        SessionDataManager.setPlayerID(ActivityManager.getInstance().getApplicationContext(), option.getPlayerID());
                        session.signIn(new Session.SignInListener() {
                            @Override
                            public void onSignIn(Result result) {
                                listener.onSelect(result);
                            }
                        });
                    }
                });
                break;
            // Cancel and any other type end up here; the sign-out result is ignored and the
            // listener always hears 131073.
            default:
                channel.signOut(new Session.DisconnectFromChannelListener() {
                    @Override
                    public void onDisconnect(Result result) {
                        listener.onSelect(new Result(131073, "the channel connection was cancelled"));
                    }
                });
        }
    }

    /** Signs the channel out, then unlinks it from this player on the auth server. */
    public void disconnectFromChannel(String channelName, final Session.DisconnectFromChannelListener listener) {
        final IChannel channel = getChannel(channelName);
        if (channel == null) {
            listener.onDisconnect(new Result(196611, channelName + " is not in the plugin list"));
            return;
        }
        // Signs out first. A failed sign-out is reported, and the auth server is not asked to
        // unlink.
        channel.signOut(new Session.DisconnectFromChannelListener() {
            @Override
            public void onDisconnect(Result result) {
                if (!result.isSuccess()) {
                    listener.onDisconnect(result);
                    return;
                }
                // A null channelID makes requestChannel send setChannel with an empty id; the
                // listener hears that request's result, and the holder id is ignored.
                requestChannel(channel, null, new HolderListener() {
                    @Override
                    public void onHolder(Result result, String holderID) {
                        listener.onDisconnect(result);
                    }
                });
            }
        });
    }

    /** Links the account to this player through the channel, then takes in the player's channels. */
    private void link(final IChannel channel, final String channelID, final Session.ConnectToChannelListener listener) {
        SessionImpl session = SessionImpl.getInstance();
        // Passes the current player as both arguments, so the account is linked to this player.
        channel.setChannel(session.getPlayerID(), session.getPlayerID(), session.getGameToken(), new Session.ConnectToChannelListener() {
            @Override
            public void onConnect(Result result, List<Session.ChannelConnectOption> options) {
                if (!result.isSuccess()) {
                    answer(listener, result);
                    return;
                }
                // Queries again after linking so that the session's channel list comes from the
                // server's answer. The listener hears this result, not setChannel's.
                requestChannel(channel, channelID, new HolderListener() {
                    @Override
                    public void onHolder(Result result, String holderID) {
                        answer(listener, result);
                    }
                });
            }
        });
    }

    /**
     * Null listeners are allowed on this path, and the options list is a new empty one, never
     * null.
     */
    private static void answer(Session.ConnectToChannelListener listener, Result result) {
        if (listener != null) {
            listener.onConnect(result, new ArrayList<Session.ChannelConnectOption>());
        }
    }

    /**
     * Receives requestChannel's mapped result and the answer's playerId, which is null when there
     * was no resultData.
     */
    private interface HolderListener {
        void onHolder(Result result, String holderID);
    }

    /**
     * Asks the auth server which player holds the account (channelID not null), or unlinks this
     * player's account on the channel (channelID null), and takes in the player's channels from the
     * answer.
     */
    private void requestChannel(IChannel channel, String channelID, final HolderListener listener) {
        SessionImpl session = SessionImpl.getInstance();
        HttpAsyncTask.HttpAsyncTaskListener answer = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                JSONObject data = null;
                if (result.isSuccess()) {
                    try {
                        JSONObject root = new JSONObject(response);
                        // A missing errorCode counts as -1, so only an explicit 0 is success. For
                        // example, {"errorCode":5,"errorMessage":"x"} becomes Result(65538, 5,
                        // "x").
                        int errorCode = root.optInt("errorCode", -1);
                        if (errorCode != 0) {
                            result = new Result(65538, errorCode, root.optString("errorMessage"));
                        } else {
                            // A success code without resultData throws here and becomes the 196613
                            // result below.
                            data = root.getJSONObject("resultData");
                            SessionImpl.getInstance().setConnectedChannels(data.optJSONObject("channels"));
                        }
                    } catch (JSONException e) {
                        result = new Result(196613, "channel answer is not JSON: " + e.getMessage());
                    }
                } else if (result.getHttpStatusCode() != 0) {
                    result = new Result(65538, result.getHttpStatusCode(), result.getMessage());
                }
                Log.d(TAG, "channel " + result);
                // optString yields "" for a missing playerId, which requestPlayerInfoByChannelID
                // treats as no holder.
                listener.onHolder(result, data == null ? null : data.optString("playerId"));
            }
        };
        // This is null when the constants have not loaded or have no authUrl.
        String authUrl = session.getUrl("authUrl");
        if (channelID == null) {
            SessionNetwork.setChannel(authUrl, session.getDeviceKey(), session.getPlayerID(), session.getGameToken(), channel.getCode(), "", answer);
        } else {
            SessionNetwork.getChannel(authUrl, session.getDeviceKey(), session.getPlayerID(), session.getGameToken(), channel.getCode(), channelID, answer);
        }
    }
}
