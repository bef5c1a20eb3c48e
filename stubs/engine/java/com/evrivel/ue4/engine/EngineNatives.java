package com.evrivel.ue4.engine;

import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the engine's native side: each native callback of com.zalvovan.enngb.* arrives here
 * (through the shadows beside this file), is printed as one line "Name(arg, ...)" and is kept for
 * a test to read.
 */
public final class EngineNatives {
    private static final List<String> calls = new ArrayList<>();

    private EngineNatives() {
    }

    static void call(String name, Object... args) {
        StringBuilder line = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            line.append(i == 0 ? "" : ", ").append(args[i]);
        }
        String text = line.append(')').toString();
        synchronized (calls) {
            calls.add(text);
        }
        System.out.println(text);
    }

    /** The callbacks received so far, oldest first. */
    public static List<String> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    /** Runs the main looper until a callback of that name has come, for 10 seconds at most: the first such callback. */
    public static String await(String name) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            for (String call : calls()) {
                if (call.startsWith(name + "(")) return call;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no " + name + " in " + calls());
    }

    public static void clear() {
        synchronized (calls) {
            calls.clear();
        }
    }
}
