/*
 * Drives GraphicsApiSelector.shouldForceGles through Robolectric's activity manager shadow, which
 * sets the low-RAM flag and total memory. It also drives it through the selector's preferences,
 * which set the mode, allow-low-RAM, the minimum RAM and the minimum Vulkan level. It then reads
 * the decision string that the call stores. decide ties each boolean result to the stored string's
 * "gles: " or "vulkan: " prefix.
 */
package com.ads.graphics;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GraphicsApiSelectorTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(GraphicsApiSelector.PREFS, Context.MODE_PRIVATE);
    private final ShadowActivityManager activityManager =
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));

    /**
     * Only totalMem is set. The shadow hands this info back to the selector's memory query.
     */
    private void totalMemory(long bytes) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = bytes;
        activityManager.setMemoryInfo(info);
    }

    /** The stored decision, checked against what shouldForceGles returned. */
    private String decide() {
        boolean gles = GraphicsApiSelector.shouldForceGles(app);
        String decision = prefs.getString(GraphicsApiSelector.KEY_LAST_DECISION, null);
        // The decision doubles as the failure message, so a mismatch shows which rule fired.
        assertEquals(decision, gles, decision.startsWith("gles: "));
        return decision;
    }

    @Test
    public void unknownModeFallsThroughToAuto() {
        prefs.edit().putString(GraphicsApiSelector.KEY_MODE, "metal").commit();
        activityManager.setIsLowRamDevice(true);

        // An unrecognised mode such as metal is not treated as forced, so the low-RAM rule still
        // applies.
        assertEquals("gles: low-ram device", decide());
    }

    @Test
    public void lowRamDeviceGetsGlesUnlessAllowed() {
        activityManager.setIsLowRamDevice(true);
        // 8,000,000,000 bytes / 1024 / 1024 = 7629 MB, as the vulkan message below shows. The
        // low-RAM flag wins over that amount until it is allowed.
        totalMemory(8_000_000_000L);
        assertEquals("gles: low-ram device", decide());

        prefs.edit().putBoolean(GraphicsApiSelector.KEY_ALLOW_LOW_RAM, true).commit();
        assertEquals("vulkan: ram 7629MB, vulkan ok", decide());
    }

    @Test
    public void ramBelowMinimumGetsGlesAndNoReadingSkipsTheRule() {
        totalMemory(4096L * 1024 * 1024);
        // 4096 MB is under the default minimum of 5000 named in the message. Lowering the minimum
        // to 4000 lets it pass.
        assertEquals("gles: ram 4096MB < 5000", decide());

        prefs.edit().putInt(GraphicsApiSelector.KEY_MIN_RAM_MB, 4000).commit();
        assertEquals("vulkan: ram 4096MB, vulkan ok", decide());

        // A total of 0 counts as no reading. With the default minimum of 5000 back, the RAM rule
        // is skipped and Vulkan is kept.
        totalMemory(0);
        prefs.edit().remove(GraphicsApiSelector.KEY_MIN_RAM_MB).commit();
        assertEquals("vulkan: ram 0MB, vulkan ok", decide());
    }

    @Test
    public void vulkanBelowMinimumGetsGles() {
        totalMemory(8_000_000_000L);
        // Only the minimum Vulkan level is raised. The level the selector finds on this host is
        // below 1.3, so gles is chosen.
        prefs.edit().putInt(GraphicsApiSelector.KEY_MIN_VULKAN, GraphicsApiSelector.VULKAN_1_3).commit();

        assertEquals("gles: vulkan below 1.3", decide());
    }
}
