package dev.alrarex.server;

import java.util.Arrays;
import java.util.Locale;

/**
 * Server tick timing: the work of each tick, from its start hook to its end hook, kept for the
 * last {@link #CAPACITY} ticks, plus run totals since the last {@link #resetTotals}.
 *
 * <p>The server thread writes and other threads (the LOD dispatcher, the dev status log) read,
 * so every method holds the monitor; a tick takes it twice.
 */
public final class TickMonitor {
    /** Ticks remembered: ten minutes at 20 ticks per second. */
    static final int CAPACITY = 12_000;
    /** The normal tick budget; ticks longer than this count as overruns in the totals. */
    private static final long BUDGET_NANOS = 50_000_000L;

    private final long[] durations = new long[CAPACITY];
    /** Ticks recorded so far; the newest sits at {@code (count - 1) % CAPACITY}. */
    private long count;
    /** The start of the tick that is running, or -1 between ticks. */
    private long startedNanos = -1;

    private long totalTicks;
    private long totalNanos;
    private long maxNanos;
    private long overruns;
    private long totalsSince = System.nanoTime();

    public synchronized void tickStarted(long nanoTime) {
        startedNanos = nanoTime;
    }

    /** Records the tick begun by the last {@link #tickStarted}; an end without a start is ignored. */
    public synchronized void tickEnded(long nanoTime) {
        if (startedNanos < 0) return;
        long work = Math.max(0L, nanoTime - startedNanos);
        startedNanos = -1;
        durations[(int) (count++ % CAPACITY)] = work;
        totalTicks++;
        totalNanos += work;
        maxNanos = Math.max(maxNanos, work);
        if (work > BUDGET_NANOS) overruns++;
    }

    /** The mean work of the last {@code ticks} ticks in milliseconds, 0 before the first tick. */
    public synchronized double meanMs(int ticks) {
        long[] recent = recent(ticks);
        if (recent.length == 0) return 0.0;
        long sum = 0;
        for (long work : recent) sum += work;
        return sum / 1e6 / recent.length;
    }

    /**
     * p50, p95, p99 and the maximum of the last {@code ticks} ticks in milliseconds, by nearest
     * rank; all 0 before the first tick.
     */
    public synchronized double[] recentPercentilesMs(int ticks) {
        long[] recent = recent(ticks);
        if (recent.length == 0) return new double[4];
        Arrays.sort(recent);
        return new double[] {
            rank(recent, 50), rank(recent, 95), rank(recent, 99), recent[recent.length - 1] / 1e6
        };
    }

    /** Starts the run totals afresh; the recent ticks stay. */
    public synchronized void resetTotals() {
        totalTicks = 0;
        totalNanos = 0;
        maxNanos = 0;
        overruns = 0;
        totalsSince = System.nanoTime();
    }

    /** The run totals in one line. */
    public synchronized String totalsLine() {
        return String.format(Locale.ROOT, "%d ticks over %.1f s, mean %.2f ms, max %.2f ms, %d over %d ms",
            totalTicks, (System.nanoTime() - totalsSince) / 1e9,
            totalTicks == 0 ? 0.0 : totalNanos / 1e6 / totalTicks, maxNanos / 1e6,
            overruns, BUDGET_NANOS / 1_000_000L);
    }

    /** The last {@code ticks} durations (at most those recorded and remembered), oldest first. */
    private long[] recent(int ticks) {
        int n = (int) Math.min(Math.max(0, ticks), Math.min(count, CAPACITY));
        long[] out = new long[n];
        for (int i = 0; i < n; i++) out[i] = durations[(int) ((count - n + i) % CAPACITY)];
        return out;
    }

    /** Nearest rank: the smallest value with at least {@code percent} % of the values at or below it. */
    private static double rank(long[] sorted, int percent) {
        int index = (int) Math.ceil(percent / 100.0 * sorted.length) - 1;
        return sorted[Math.max(0, index)] / 1e6;
    }
}
