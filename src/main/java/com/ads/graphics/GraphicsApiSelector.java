/*
 * Chooses whether to force GLES or keep the build default by reading override settings from a
 * private preferences file, then testing, in order, the system low-RAM flag, total memory and the
 * reported Vulkan hardware version. The first rule that applies wins, and every outcome passes
 * through remember, which logs it and stores it as the last decision. Any exception returns false,
 * which leaves the Unity command line untouched.
 */
package com.ads.graphics;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

/**
 * Decides which graphics API Unity is started with.
 *
 * <p>The decision is made in Java before the engine starts; the last decision is
 * stored under {@link #KEY_LAST_DECISION}.
 */
public final class GraphicsApiSelector {

    private static final String TAG = "AdsGraphics";

    public static final String PREFS = "ads_graphics";

    /** "auto" | "gles" | "vulkan" — the override mode. */
    public static final String KEY_MODE = "mode";
    /** Minimum total RAM (MB) under which auto mode forces GLES. */
    public static final String KEY_MIN_RAM_MB = "min_ram_mb";
    /** Packed Vulkan version (VK_API_VERSION style); 0 = any version is fine. */
    public static final String KEY_MIN_VULKAN = "min_vulkan_version";
    /** When false (default), auto mode forces GLES on low-RAM devices. */
    public static final String KEY_ALLOW_LOW_RAM = "allow_low_ram";
    /** Human-readable line of the last decision. */
    public static final String KEY_LAST_DECISION = "last_decision";

    /**
     * Compared with totalMem in whole megabytes, so a device reporting 4096 MB falls below it and
     * gets GLES in auto mode.
     */
    private static final int DEFAULT_MIN_RAM_MB = 5000;
    private static final boolean DEFAULT_ALLOW_LOW_RAM = false;
    /**
     * Zero skips the Vulkan version check.
     */
    private static final int DEFAULT_MIN_VULKAN = 0;

    public static final int VULKAN_1_0 = 0x00400003;
    public static final int VULKAN_1_1 = 0x00401000;
    public static final int VULKAN_1_2 = 0x00402000;
    public static final int VULKAN_1_3 = 0x00403000;

    private GraphicsApiSelector() { }

    /**
     * @return true when GLES must be forced via {@code -force-gles} for this device.
     */
    public static boolean shouldForceGles(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String mode = prefs.getString(KEY_MODE, "auto");

            // Any mode other than gles or vulkan, unknown strings included, falls through to the
            // auto rules.
            if ("gles".equals(mode)) return remember(prefs, true, "forced by config");
            if ("vulkan".equals(mode)) return remember(prefs, false, "forced by config");

            // auto: low-class devices and anything below the hardware floor get GLES.
            if (isLowRam(context) && !prefs.getBoolean(KEY_ALLOW_LOW_RAM, DEFAULT_ALLOW_LOW_RAM)) {
                return remember(prefs, true, "low-ram device");
            }
            long ramMb = totalRamMb(context);
            int minRamMb = prefs.getInt(KEY_MIN_RAM_MB, DEFAULT_MIN_RAM_MB);
            // A RAM reading of 0, from a missing ActivityManager, skips this rule instead of
            // forcing GLES.
            if (ramMb > 0 && ramMb < minRamMb) {
                return remember(prefs, true, "ram " + ramMb + "MB < " + minRamMb);
            }
            int minVulkan = prefs.getInt(KEY_MIN_VULKAN, DEFAULT_MIN_VULKAN);
            if (minVulkan > 0 && !hasVulkan(context, minVulkan)) {
                return remember(prefs, true, "vulkan below " + versionName(minVulkan));
            }
            return remember(prefs, false, "ram " + ramMb + "MB, vulkan ok");
        } catch (Throwable t) {
            // Selection must never block startup: fall back to the build default.
            Log.w(TAG, "graphics api selection failed, keeping build default", t);
            return false;
        }
    }

    private static boolean remember(SharedPreferences prefs, boolean gles, String reason) {
        String decision = (gles ? "gles" : "vulkan") + ": " + reason;
        Log.i(TAG, decision);
        // apply persists in the background; the decision returned and logged does not wait for it.
        prefs.edit().putString(KEY_LAST_DECISION, decision).apply();
        return gles;
    }

    private static boolean isLowRam(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am != null && am.isLowRamDevice();
    }

    private static long totalRamMb(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return 0;
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        // Integer division truncates: 8,000,000,000 bytes gives 7629 MB.
        return info.totalMem / (1024L * 1024L);
    }

    private static boolean hasVulkan(Context context, int minVersion) {
        PackageManager pm = context.getPackageManager();
        if (pm == null) return false;
        // True only when the device's Vulkan hardware feature version is at least minVersion; a
        // missing PackageManager counts as no Vulkan.
        return pm.hasSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION, minVersion);
    }

    private static String versionName(int packed) {
        // Major comes from bits 22 and up, minor from bits 12 to 21; VULKAN_1_3 (0x00403000)
        // decodes to "1.3" and VULKAN_1_0 to "1.0".
        int major = (packed >> 22) & 0x3FF;
        int minor = (packed >> 12) & 0x3FF;
        return major + "." + minor;
    }

    /** Short device summary for logging. */
    public static String describeDevice(Context context) {
        // Queries the system services again on each call and does not read the stored decision.
        return "ram=" + totalRamMb(context) + "MB"
                + ", lowRam=" + isLowRam(context)
                + ", vulkan1.3=" + hasVulkan(context, VULKAN_1_3)
                + ", vulkan1.1=" + hasVulkan(context, VULKAN_1_1)
                + ", sdk=" + Build.VERSION.SDK_INT;
    }
}
