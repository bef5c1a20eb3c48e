/*
 * Deprecated configuration facade that keeps no settings itself: each configuration method
 * forwards one call to an object returned by a static accessor on one of two imported classes. The
 * only state held here is the shared instance that getInstance creates lazily.
 */
package net.zalvovan.crash;

import android.content.Context;

import net.zalvovan.crash.impl.n;
import net.zalvovan.crash.impl.t;

@Deprecated
public final class CrashReportConfiguration {

    private static class InstanceHolder {
        private static CrashReportConfiguration instance;
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static CrashReportConfiguration getInstance() {
        if (InstanceHolder.instance == null)
            InstanceHolder.instance = new CrashReportConfiguration();

        return InstanceHolder.instance;
    }

    @Deprecated
    public CrashReportConfiguration() {
    }

    @Deprecated
    public CrashReportConfiguration(Context context) {
        // Configuration runs as part of construction, so this constructor needs no separate
        // createConfiguration call.
        createConfiguration(context);
    }

    @Deprecated
    public void createConfiguration(Context context) {
        n.b().a(context);
    }

    @Deprecated
    public void setUserKey(String userKey) {
        t.j().d(userKey);
    }

    @Deprecated
    public String getUserKey() {
        return n.b().a();
    }

    @Deprecated
    public String getUnityScriptingBackend() {
        return t.j().e();
    }

    @Deprecated
    public void setUnityScriptingBackend(String backend) {
        t.j().b(backend);
    }

    @Deprecated
    public void setUnityVersion(String version) {
        t.j().c(version);
    }

    @Deprecated
    public boolean isNDKSupport() {
        return t.j().d();
    }

    @Deprecated
    public void setNDKSupport(boolean isSupport) {
        t.j().b(isSupport);
    }
}
