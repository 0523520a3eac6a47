package com.ads.graphics;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AdsUnityPlayerActivityTest {

    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences(GraphicsApiSelector.PREFS, Context.MODE_PRIVATE);

    private ActivityController<AdsUnityPlayerActivity> launch(String mode) {
        // commit writes synchronously, so the mode is stored before setup runs onCreate.
        prefs.edit().putString(GraphicsApiSelector.KEY_MODE, mode).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdsUnityPlayerActivity.class)
                .putExtra(UnityPlayerActivity.EXTRA_COMMAND_LINE, "-screen-fullscreen 1");
        // setup runs create, start, post-create, resume and visible, so the command line has been
        // logged by the time it returns.
        return Robolectric.buildActivity(AdsUnityPlayerActivity.class, intent).setup();
    }

    private static List<String> messages(String tag) {
        // Only the message text is compared, taken from the entries ShadowLog kept under that tag.
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void glesModeHandsTheEngineForceGles() {
        launch("gles");

        // One entry only: the line is logged once, with -force-gles appended after a space.
        assertEquals(List.of("command line: -screen-fullscreen 1 -force-gles"), messages(UnityPlayerActivity.TAG));
        assertEquals("gles: forced by config", prefs.getString(GraphicsApiSelector.KEY_LAST_DECISION, null));
    }

    @Test
    public void vulkanModeKeepsTheCommandLine() {
        launch("vulkan");

        assertEquals(List.of("command line: -screen-fullscreen 1"), messages(UnityPlayerActivity.TAG));
        assertEquals("vulkan: forced by config", prefs.getString(GraphicsApiSelector.KEY_LAST_DECISION, null));
    }

    @Test
    public void lifecycleLeavesBreadcrumbsInOrder() {
        ActivityController<AdsUnityPlayerActivity> app = launch("auto");
        app.windowFocusChanged(true).windowFocusChanged(false).windowFocusChanged(true);
        app.pause().stop();

        // Each breadcrumb ends with an elapsed time such as " +12ms" that changes from run to run.
        // Stripping it leaves a fixed sequence to compare.
        List<String> trail = messages(FirebaseCrashlytics.TAG).stream()
                .map(line -> line.replaceAll(" \\+\\d+ms$", ""))
                .collect(Collectors.toList());
        // window.focus appears only on the first gain of focus. The later regain logs just focus
        // and focused.
        assertEquals(Arrays.asList(
                "[start] activity.create", "[start] unity.player_create", "[start] activity.created",
                "[life] start", "[life] started", "[life] resume", "[life] resumed",
                "[start] window.focus", "[life] focus", "[life] focused",
                "[life] blur", "[life] blurred", "[life] focus", "[life] focused",
                "[life] pause", "[life] paused", "[life] stop", "[life] stopped"), trail);
    }
}
