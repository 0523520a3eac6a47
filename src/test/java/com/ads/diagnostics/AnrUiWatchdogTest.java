package com.ads.diagnostics;

import android.os.Looper;
import android.os.SystemClock;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main thread is the test's thread: SystemClock.sleep moves Robolectric's clock on as a stall
 * would, and idling the main looper is the main thread running again.
 */
@RunWith(RobolectricTestRunner.class)
public class AnrUiWatchdogTest {

    private static final long THRESHOLD_MS = 300;

    private final ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            Thread.sleep(5);
        }
    }

    /** Starts the watchdog and stalls the main thread once its probe waits there. */
    private void stall(long ms) throws InterruptedException {
        mainLooper.idle();
        AnrUiWatchdog.start(THRESHOLD_MS, 20);
        waitFor(() -> !mainLooper.isIdle());
        SystemClock.sleep(ms);
        waitFor(() -> AnrUiWatchdog.currentBlockedMs() == ms);
    }

    /** Lets the main thread run the probe and waits until the watchdog has seen it. */
    private void recover() throws InterruptedException {
        mainLooper.idle();
        waitFor(() -> AnrUiWatchdog.currentBlockedMs() == 0);
    }

    /** Stops the watchdog and waits for its thread, which may still send one probe, to end. */
    @After
    public void stopWatchdog() throws InterruptedException {
        AnrUiWatchdog.stop();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("AnrUiWatchdog")) thread.join(10_000);
        }
    }

    @Test
    public void stallPastThresholdGivesOneEpisodeWithTheMainStack() throws InterruptedException {
        stall(800);
        recover();

        String episode = AnrUiWatchdog.takeEpisode();
        String[] lines = episode.split("\n");
        assertEquals("800", lines[0]);
        assertEquals(1 + 14, lines.length);
        assertFalse("the watchdog's own stack", episode.contains("AnrUiWatchdog.watchLoop"));
        assertNull(AnrUiWatchdog.takeEpisode());
    }

    @Test
    public void stallBelowThresholdGivesNoEpisode() throws InterruptedException {
        stall(THRESHOLD_MS - 1);
        recover();

        assertNull(AnrUiWatchdog.takeEpisode());
    }

    @Test
    public void stopClearsBlockedTimeAndEpisode() throws InterruptedException {
        stall(800);
        AnrUiWatchdog.stop();
        mainLooper.idle();

        assertEquals(0, AnrUiWatchdog.currentBlockedMs());
        assertNull(AnrUiWatchdog.takeEpisode());
    }
}
