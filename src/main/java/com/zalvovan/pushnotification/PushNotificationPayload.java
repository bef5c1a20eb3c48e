package com.zalvovan.pushnotification;

import java.util.HashMap;

/** What a local notification shows and carries: its type, its message and extra values for the game. */
public class PushNotificationPayload {
    private int type;
    private String message;
    /**
     * Put into the alarm intent as a Serializable extra, so its keys and values must be
     * serializable too.
     */
    private HashMap extras;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public HashMap getExtras() {
        return extras;
    }

    public void setExtras(HashMap extras) {
        this.extras = extras;
    }
}
