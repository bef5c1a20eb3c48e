package nmss.app;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the anti-cheat library's NmssSa (the library cannot be had here). It guards nothing:
 * it keeps what it is given, so a test can read it, and hands out one value per certificate name,
 * made when that name is first asked for.
 */
public class NmssSa {
    private static final NmssSa instance = new NmssSa();

    public String runClassName;
    public boolean detectApkIntgErrorAsked;
    public boolean useForceClose;
    public boolean verbose;
    public float[] point;
    public final Map<String, String> certValues = new HashMap<>();

    public static NmssSa getInstObj() {
        return instance;
    }

    public synchronized void run(String className) {
        runClassName = className;
    }

    public synchronized String getCertValue(String certName) {
        if (!certValues.containsKey(certName)) {
            certValues.put(certName, UUID.randomUUID().toString());
        }
        return certValues.get(certName);
    }

    public synchronized void detectApkIntgError(boolean bUseForceClose, boolean bVerbose) {
        detectApkIntgErrorAsked = true;
        useForceClose = bUseForceClose;
        verbose = bVerbose;
    }

    public synchronized void GetPoint(float x, float y) {
        point = new float[] {x, y};
    }
}
