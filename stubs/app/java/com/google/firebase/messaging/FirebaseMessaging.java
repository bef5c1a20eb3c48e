package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

/**
 * Stand-in for Firebase Cloud Messaging's client (com.google.firebase:firebase-messaging, which
 * cannot be had here): the device's source of push tokens. It reaches no messaging server: it
 * makes one random token for this process and gives it at once, and it keeps the auto-init
 * switch, which decides whether the messaging service registers by itself.
 */
public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    private final String token = "push-" + UUID.randomUUID();
    private volatile boolean autoInitEnabled = true;

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        // Already finished here; Firebase fetches the token asynchronously.
        return new Task<>(token, null);
    }

    public boolean isAutoInitEnabled() {
        return autoInitEnabled;
    }

    public void setAutoInitEnabled(boolean enabled) {
        autoInitEnabled = enabled;
    }
}
