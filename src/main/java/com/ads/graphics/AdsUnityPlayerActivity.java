/*
 * Wraps each lifecycle callback of the Unity activity in a pair of trace events, one before and
 * one after the superclass call, so a hang or crash inside the engine's handling shows which step
 * never finished. updateUnityCommandLineArguments appends -force-gles when GraphicsApiSelector
 * asks for it. The first time the window gains focus is also recorded as a startup stage.
 */
package com.ads.graphics;

import android.os.Bundle;
import android.util.Log;

import com.ads.diagnostics.StartupTrace;
import com.unity3d.player.UnityPlayerActivity;

import uk.lgl.Main;

/**
 * Startup and lifecycle tracing extension of UnityPlayerActivity. Each callback
 * records a Crashlytics breadcrumb. The graphics-api selection is fed in
 * through {@link #updateUnityCommandLineArguments(String)}.
 */
public class AdsUnityPlayerActivity extends UnityPlayerActivity {

    private static final String TAG = "AdsGraphics";

    /**
     * Per activity instance, so the window.focus stage is logged once and every later focus change
     * is logged only as a life event.
     */
    private boolean focusedOnce;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before the first trace stage and before the superclass sets up the player.
        Main.StartWithoutPermission(this);
        StartupTrace.stage("activity.create");
        super.onCreate(savedInstanceState);
        StartupTrace.stage("activity.created");
    }

    @Override
    protected String updateUnityCommandLineArguments(String cmdLine) {
        try {
            Log.i(TAG, "device: " + GraphicsApiSelector.describeDevice(this));
            if (GraphicsApiSelector.shouldForceGles(this)) {
                cmdLine = append(cmdLine, "-force-gles");
            }
        } catch (Throwable t) {
            // Never block startup on diagnostics.
            Log.w(TAG, "command line update failed, keeping build default", t);
        }
        StartupTrace.stage("unity.player_create");
        return cmdLine;
    }

    @Override
    protected void onStart() {
        StartupTrace.life("start");
        super.onStart();
        StartupTrace.life("started");
    }

    @Override
    protected void onResume() {
        StartupTrace.life("resume");
        super.onResume();
        StartupTrace.life("resumed");
    }

    @Override
    protected void onPause() {
        StartupTrace.life("pause");
        super.onPause();
        StartupTrace.life("paused");
    }

    @Override
    protected void onStop() {
        StartupTrace.life("stop");
        super.onStop();
        StartupTrace.life("stopped");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus && !focusedOnce) {
            focusedOnce = true;
            StartupTrace.stage("window.focus");
        }
        StartupTrace.life(hasFocus ? "focus" : "blur");
        super.onWindowFocusChanged(hasFocus);
        StartupTrace.life(hasFocus ? "focused" : "blurred");
    }

    private static String append(String base, String arg) {
        // A null or empty base yields just the argument, with no leading space; "-a" plus
        // "-force-gles" gives "-a -force-gles".
        if (base == null || base.length() == 0) return arg;
        return base + " " + arg;
    }
}
