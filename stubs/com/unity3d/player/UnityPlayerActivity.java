/*
 * Stand-in for the Unity engine's player activity; the engine itself is not here. onCreate passes
 * the command line that the launch intent carries through updateUnityCommandLineArguments and
 * logs the line that the engine would be started with.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class UnityPlayerActivity extends Activity {

    public static final String TAG = "Unity";
    /** Intent extra that carries the engine's command line. */
    public static final String EXTRA_COMMAND_LINE = "unity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String cmdLine = updateUnityCommandLineArguments(getIntent().getStringExtra(EXTRA_COMMAND_LINE));
        Log.i(TAG, "command line: " + cmdLine);
    }

    protected String updateUnityCommandLineArguments(String cmdLine) {
        return cmdLine;
    }
}
