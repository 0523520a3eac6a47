/*
 * Runs the game's Java layer on Robolectric as its Android host and prints what it does: the
 * activity launched as Android launches it, then the calls that the game's scripts make. Run with
 * mvn -B -q test -Dtest=Start; it asserts nothing.
 */
package com.ads;

import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import com.ads.currency.CurrencyNativeBridge;
import com.ads.diagnostics.AnrUiWatchdog;
import com.ads.graphics.AdsUnityPlayerActivity;

import java.security.Security;
import java.util.function.BooleanSupplier;

import keystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;

        ActivityController<AdsUnityPlayerActivity> app =
                Robolectric.buildActivity(AdsUnityPlayerActivity.class).setup();
        app.windowFocusChanged(true);
        app.pause().stop();

        // The game's scripts: the device installs its keystore at process start.
        Security.addProvider(new AndroidKeyStoreProvider());
        CurrencyNativeBridge.init();
        redeem(1, "session-a", 250);
        redeem(2, "session-b", 100);

        ShadowLooper main = shadowOf(Looper.getMainLooper());
        main.idle();
        AnrUiWatchdog.start(300, 50);
        waitFor(() -> !main.isIdle()); // the watchdog's probe waits on the main looper
        SystemClock.sleep(800); // the main thread stalls
        waitFor(() -> AnrUiWatchdog.currentBlockedMs() >= 300);
        System.out.println("blocked during the stall: " + AnrUiWatchdog.currentBlockedMs() + " ms");
        main.idle(); // the main thread runs again
        String[] episode = new String[1];
        waitFor(() -> (episode[0] = AnrUiWatchdog.takeEpisode()) != null);
        System.out.println("episode:\n" + episode[0]);
        AnrUiWatchdog.stop();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.nanoTime() + 5_000_000_000L; !condition.getAsBoolean() && System.nanoTime() < end; ) {
            Thread.sleep(10);
        }
    }

    private static void redeem(int kind, String sessionId, int value) {
        byte[] token = CurrencyNativeBridge.issue(kind, sessionId, value);
        System.out.println("issue(" + kind + ", " + sessionId + ", " + value + "): " + token.length
                + " bytes " + Base64.encodeToString(token, Base64.NO_WRAP));
        System.out.println("  redeem with " + sessionId + ": " + CurrencyNativeBridge.redeem(token, sessionId));
        System.out.println("  redeem with another-session: " + CurrencyNativeBridge.redeem(token, "another-session"));
    }
}
