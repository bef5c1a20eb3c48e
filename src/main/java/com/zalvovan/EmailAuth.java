/*
 * Static facade that routes email-auth calls to whichever implementation is registered under the
 * "EmailAuth" channel name. Each method looks the channel up in ChannelManager and checks whether
 * it is an EmailAuthImpl or an EmailAuthV2Impl. It then calls that class's getInstance()
 * singleton, not the channel object it found. When nothing is registered, or the channel is of
 * neither type, no exception is thrown: execute returns -1, getToken returns a new EmailAuthToken
 * and getValues returns an empty map. A channel must be registered before these calls give real
 * results.
 */
package com.zalvovan;

import com.zalvovan.core.ChannelManager;
import com.zalvovan.emailauth.EmailAuthImpl;
import com.zalvovan.emailauth.EmailAuthToken;
import com.zalvovan.emailauth.EmailAuthV2Impl;
import com.zalvovan.emailauth.Request;
import com.zalvovan.plugin.IChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class EmailAuth {

    /**
     * Key the implementation must be registered under in ChannelManager; all three methods look it
     * up with this exact string.
     */
    public static final String CHANNEL_NAME = "EmailAuth";
    public static final String NONE = "NONE";
    public static final String EXPIRED = "EXPIRED";
    public static final String WAIT = "WAIT";
    public static final String DONE = "DONE";
    public static final int AUTHENTICATE = 21;
    public static final int ACCOUNT_SETTING = 22;
    public static final int SET_RECOVERY_EMAIL = 23;
    public static final int SUCCESS = 0;
    public static final int CANCELED = 4;
    @Deprecated
    public static final int MAIL_TYPE_REGISTRATION = 1;
    @Deprecated
    public static final int MAIL_TYPE_MODIFICATION = 2;
    @Deprecated
    public static final int SEND_PASSWORD_CHANGE_EMAIL = 13;
    @Deprecated
    public static final int GET_USER = 11;
    @Deprecated
    public static final int SIGN_IN = 12;
    @Deprecated
    public static final int GET_EMAIL_STATUS = 14;
    @Deprecated
    public static final int GET_PROFILE = 15;
    @Deprecated
    public static final int REFRESH_ACCESS_TOKEN = 16;
    @Deprecated
    public static final int SIGN_UP = 17;
    private static final String TAG = EmailAuth.class.getName();

    /**
     * Returns the implementation's int result, or -1 when no usable channel is found, so -1 here
     * may not come from any implementation.
     */
    public static int execute(Request request) {
        String param = "";
        Log.APICalled("int EmailAuth.execute()", param);

        IChannel emailAuthImpl = ChannelManager.getInstance().getChannel(CHANNEL_NAME);
        if (emailAuthImpl == null) {
            Log.e(TAG, "execute: EmailAuth is not initialized");
            return -1;
        }

        // The first instanceof test that matches decides which singleton handles the request.
        if (emailAuthImpl instanceof EmailAuthImpl)
            return EmailAuthImpl.getInstance().execute(request);
        else if (emailAuthImpl instanceof EmailAuthV2Impl)
            return EmailAuthV2Impl.getInstance().execute(request);

        Log.e(TAG, "execute: EmailAuth is not initialized");
        return -1;
    }

    /**
     * Never returns null: both failure paths return a fresh EmailAuthToken built with its
     * no-argument constructor.
     */
    public static EmailAuthToken getToken() {
        String param = "";
        Log.APICalled("EmailAuthToken EmailAuth.getToken()", param);

        IChannel emailAuthImpl = ChannelManager.getInstance().getChannel(CHANNEL_NAME);
        if (emailAuthImpl == null) {
            Log.e(TAG, "execute: EmailAuth is not initialized");
            return new EmailAuthToken();
        }

        if (emailAuthImpl instanceof EmailAuthImpl)
            return EmailAuthImpl.getInstance().getToken();
        else if (emailAuthImpl instanceof EmailAuthV2Impl)
            return EmailAuthV2Impl.getInstance().getToken();

        Log.e(TAG, "execute: EmailAuth is not initialized");

        return new EmailAuthToken();
    }

    /**
     * The keys set is passed on unchanged; on failure the caller gets a new, modifiable, empty
     * HashMap.
     */
    public static Map<String, Object> getValues(Set<String> keys) {
        String param = "";
        Log.APICalled("Map<String, Object> EmailAuth.getValues()", param);

        IChannel emailAuthImpl = ChannelManager.getInstance().getChannel(CHANNEL_NAME);
        if (emailAuthImpl == null) {
            Log.e(TAG, "getValues: EmailAuth is not initialized");
            return new HashMap<String, Object>();
        }

        if (emailAuthImpl instanceof EmailAuthImpl)
            return EmailAuthImpl.getInstance().getValues(keys);
        else if (emailAuthImpl instanceof EmailAuthV2Impl)
            return EmailAuthV2Impl.getInstance().getValues(keys);

        Log.e(TAG, "getValues: EmailAuth is not initialized");
        return new HashMap<String, Object>();
    }
}
