/*
 * Detects main-thread stalls: one daemon thread posts a Runnable to the main looper and checks
 * every pollMs whether it has run. While the probe is unanswered, the time since posting is
 * exposed through currentBlockedMs; once it reaches thresholdMs the main thread's top frames are
 * captured once, and when the probe finally runs, the peak duration and that stack are stored as
 * one pending string for takeEpisode to consume. start and stop manage a single static instance,
 * and only the watch thread sends probes and writes the blocked time.
 */
package com.ads.diagnostics;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Lightweight UI-thread watchdog. A background thread periodically posts a
 * probe to the main looper and measures how long the main thread takes to reach
 * it. When a stall crosses {@code thresholdMs} the main-thread stack is captured
 * once per episode; the episode is published once the UI responds again.
 */
public final class AnrUiWatchdog {

    private static final int MAX_STACK_FRAMES = 14;

    private static volatile AnrUiWatchdog instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final long thresholdMs;
    private final long pollMs;

    private volatile boolean running;
    /**
     * Starts true, but watchLoop sends its first probe before polling, which clears it.
     */
    private volatile boolean acknowledged = true;
    private volatile long probeSentAt;

    private volatile long currentBlockedMs;

    private final Object episodeLock = new Object();
    /**
     * Guarded by episodeLock; holds only the latest finished episode, so a later one replaces an
     * untaken one.
     */
    private String pendingEpisode; // "blockedMs\nstack" produced by a finished episode

    private final Runnable probe = new Runnable() {
        @Override public void run() { acknowledged = true; }
    };

    private AnrUiWatchdog(long thresholdMs, long pollMs) {
        this.thresholdMs = thresholdMs;
        this.pollMs = pollMs;
    }

    public static synchronized void start(long thresholdMs, long pollMs) {
        if (instance != null) return;
        instance = new AnrUiWatchdog(thresholdMs, pollMs);
        instance.startInternal();
    }

    public static synchronized void stop() {
        AnrUiWatchdog inst = instance;
        if (inst == null) return;
        // The loop notices this only at its next check after the current sleep; the thread is not
        // interrupted.
        inst.running = false;
        instance = null;
    }

    /** Milliseconds the main thread has been blocked right now (0 when responsive). */
    public static long currentBlockedMs() {
        AnrUiWatchdog inst = instance;
        return inst == null ? 0L : inst.currentBlockedMs;
    }

    /**
     * Returns the pending recovered episode, if any, and consumes it. Null = nothing.
     */
    public static String takeEpisode() {
        AnrUiWatchdog inst = instance;
        // After stop clears the instance, any pending episode can no longer be taken.
        if (inst == null) return null;
        synchronized (inst.episodeLock) {
            String ep = inst.pendingEpisode;
            inst.pendingEpisode = null;
            return ep;
        }
    }

    private void startInternal() {
        running = true;
        Thread t = new Thread(new Runnable() {
            @Override public void run() { watchLoop(); }
        }, "AnrUiWatchdog");
        t.setDaemon(true);
        // Priority 2 is below Thread.NORM_PRIORITY, so the watcher yields to normal threads.
        t.setPriority(2);
        t.start();
    }

    private void watchLoop() {
        boolean capturedThisEpisode = false;
        String episodeStack = null;
        long episodePeak = 0L;

        sendProbe();
        while (running) {
            try {
                Thread.sleep(pollMs);
            } catch (InterruptedException e) {
                return;
            }
            if (acknowledged) {
                // UI recovered (or was never blocked). Close any open episode.
                if (capturedThisEpisode) {
                    publish(episodePeak, episodeStack);
                    capturedThisEpisode = false;
                    episodeStack = null;
                    episodePeak = 0L;
                }
                currentBlockedMs = 0L;
                sendProbe();
                continue;
            }

            // Uses the same uptime clock as sendProbe. With threshold 5000 and poll 1000, a probe
            // sent at 0 and still pending at 5000 triggers capture, and the peak keeps growing
            // until the probe runs.
            long blocked = SystemClock.uptimeMillis() - probeSentAt;
            currentBlockedMs = blocked;
            if (blocked >= thresholdMs) {
                if (!capturedThisEpisode) {
                    episodeStack = captureMainStack();
                    capturedThisEpisode = true;
                }
                episodePeak = blocked; // keep rising while the stall persists
            }
        }
    }

    private void sendProbe() {
        // Cleared before posting, so the probe's own write of true cannot be overwritten
        // afterwards.
        acknowledged = false;
        probeSentAt = SystemClock.uptimeMillis();
        mainHandler.post(probe);
    }

    private void publish(long blockedMs, String stack) {
        synchronized (episodeLock) {
            pendingEpisode = blockedMs + "\n" + (stack == null ? "" : stack);
        }
    }

    private static String captureMainStack() {
        try {
            StackTraceElement[] frames = Looper.getMainLooper().getThread().getStackTrace();
            if (frames == null || frames.length == 0) return "";
            // Keeps at most the innermost 14 frames, joined by newlines with no trailing one.
            int limit = Math.min(frames.length, MAX_STACK_FRAMES);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < limit; i++) {
                sb.append(frames[i].toString());
                if (i < limit - 1) sb.append('\n');
            }
            return sb.toString();
        } catch (Throwable ignored) {
            return "";
        }
    }

}
