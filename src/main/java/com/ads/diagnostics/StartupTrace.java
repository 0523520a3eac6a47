/*
 * Writes one-line breadcrumbs to the Crashlytics log: stage markers timed from process start,
 * which also go to logcat, and plain lifecycle events. The Crashlytics instance is fetched lazily
 * on the first write and cached, and the first failure sets a flag that silences every later
 * Crashlytics write.
 */
package com.ads.diagnostics;

import android.os.SystemClock;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Breadcrumb trail of the app's startup lifecycle, recorded via the Crashlytics
 * {@code log()} API.
 *
 * <p>Two kinds of events are emitted:
 * <ul>
 *   <li>{@code [start]} — startup stage markers with the elapsed time since
 *       process start, also written to logcat.</li>
 *   <li>{@code [life]}  — Activity lifecycle / focus events.</li>
 * </ul>
 *
 * <p>All calls are guarded: if Crashlytics is unavailable the trace logs a
 * warning once and disables itself.
 */
public final class StartupTrace {

    private static final String TAG = "AdsStartup";

    private static volatile FirebaseCrashlytics crashlytics;
    private static volatile boolean disabled;

    private StartupTrace() { }

    /** Records a startup stage marker with the time since process start. */
    public static void stage(String name) {
        String line = "[start] " + name + " +" + sinceProcessStartMs() + "ms";
        Log.i(TAG, line);
        write(line);
    }

    /** Records an Activity lifecycle / focus transition. */
    public static void life(String event) {
        write("[life] " + event);
    }

    private static long sinceProcessStartMs() {
        // Both values come from the uptime clock; a process started at 1000 ms uptime and asking
        // at 1850 reports +850ms.
        return SystemClock.uptimeMillis() - android.os.Process.getStartUptimeMillis();
    }

    private static void write(String line) {
        // Once disabled, life events are dropped entirely, while stage still reaches logcat.
        if (disabled) return;
        try {
            FirebaseCrashlytics fc = crashlytics;
            if (fc == null) {
                fc = FirebaseCrashlytics.getInstance();
                crashlytics = fc;
            }
            fc.log(line);
        } catch (Throwable t) {
            // Crashlytics missing/broken: tracing is observation-only, never block startup.
            disabled = true;
            Log.w(TAG, "crashlytics unavailable, startup trace goes to logcat only", t);
        }
    }
}
