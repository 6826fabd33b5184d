/*
 * Collects in-process performance counters, all of them static: request durations and failures,
 * slow frame gaps, and press-to-frame latency. Nothing is recorded until enable is called. The two
 * duration queues keep only their newest 120 entries.
 */
package com.cysator.tinghua;

import android.os.SystemClock;

import java.util.ArrayDeque;

final class NativeDiagnostics {
    private static volatile boolean enabled;
    private static final ArrayDeque<Long> requests = new ArrayDeque<>();
    private static final ArrayDeque<Long> presses = new ArrayDeque<>();
    private static long calls;
    private static long failures;
    private static long slowFrames;
    private static long lastFrame;

    static void enable() {
        enabled = true;
    }

    /**
     * Drops the oldest duration once 120 are held, so the queue is a sliding window of recent
     * requests.
     */
    static synchronized void request(long microseconds, boolean success) {
        if (!enabled) return;
        calls += 1;
        if (!success) failures += 1;
        if (requests.size() == 120) requests.removeFirst();
        requests.addLast(microseconds);
    }

    static void frame(long now) {
        if (!enabled) return;
        // A frame counts as slow when it arrives more than 32,000,000 after the previous one,
        // which is 32 ms for nanosecond timestamps. The first frame after a reset only sets the
        // baseline.
        if (lastFrame != 0 && now - lastFrame > 32_000_000L) slowFrames += 1;
        lastFrame = now;
    }

    static void resetFrames() {
        lastFrame = 0;
    }

    /**
     * Measures in microseconds from a System.nanoTime start to now.
     */
    static synchronized void pressFrame(long startedNanos) {
        if (!enabled) return;
        long microseconds = (System.nanoTime() - startedNanos) / 1_000L;
        if (presses.size() == 120) presses.removeFirst();
        presses.addLast(microseconds);
    }

    /**
     * Milliseconds since boot, which keeps counting through deep sleep.
     */
    static long now() {
        return SystemClock.elapsedRealtime();
    }

    static void queue(int entries, int cursor, int reason) {}
}
