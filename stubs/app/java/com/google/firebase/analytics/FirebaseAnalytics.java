package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics, which cannot be had
 * here). It sends nothing: it keeps each logged event with its parameters and the user id set at
 * the time, so a test can read them.
 */
public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    public final List<Event> events = new ArrayList<>();
    private String userId;

    public static class Event {
        public final String name;
        public final Bundle params;
        public final String userId;

        Event(String name, Bundle params, String userId) {
            this.name = name;
            this.params = params;
            this.userId = userId;
        }
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public synchronized void setUserId(String id) {
        userId = id;
    }

    public synchronized void logEvent(String name, Bundle params) {
        // Keeps any name; Firebase drops events whose names break its naming rules.
        events.add(new Event(name, params == null ? new Bundle() : new Bundle(params), userId));
    }
}
