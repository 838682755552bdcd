package com.telvario.pos.printer;

/**
 * Reconnection pacing: retries after 1, 2, 4, 8 and 15 s, then every 30 s
 * until stopped.
 */
public final class ReconnectPolicy {
    private static final long[] RAMP_MS = {1000, 2000, 4000, 8000, 15000};
    private static final long SLOW_MS = 30_000;

    private int attempt = 0;
    private boolean stopped = false;

    /** Delay before the next retry; advances the ramp. */
    public synchronized long nextDelayMs() {
        // From the sixth call on, every delay is 30 s.
        long d = attempt < RAMP_MS.length ? RAMP_MS[attempt] : SLOW_MS;
        attempt++;
        return d;
    }

    /** Restart the ramp and allow retries again. */
    public synchronized void reset() {
        attempt = 0;
        // Also clears a previous stop().
        stopped = false;
    }

    /** Whether another retry should be scheduled. */
    public synchronized boolean shouldRetry() {
        // Independent of the attempt count; only stop() ends retries.
        return !stopped;
    }

    /** Stop all future retries. */
    public synchronized void stop() {
        stopped = true;
    }
}
