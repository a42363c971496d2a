package dev.alrarex.client;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Locale;
import java.util.function.LongSupplier;

/** A feedback loop that watches the JVM's GC pause counter and throttles how many
    generation tasks run concurrently with the game. */
final class GenerationPacer {

    /** Length of the pause window the controller judges, in one-second samples. */
    static final int WINDOW_SECONDS = 10;
    /**
     * The pause thresholds apply to the sum over the window. Above 20 ms halves the task count; at
     * or below 10 ms it may add one; anything in between holds.
     */
    static final long HIGH_MILLIS = 20;
    static final long LOW_MILLIS = 10;
    /**
     * Decreases are at least 2 s apart. An increase needs 10 s since the last change of either
     * kind.
     */
    static final long DECREASE_SPACING_NANOS = 2_000_000_000L;
    static final long INCREASE_CALM_NANOS = 10_000_000_000L;
    static final int START_TASKS = 2;

    private static final long SECOND = 1_000_000_000L;

    private final int maxTasks;
    private final LongSupplier pauseMillis;
    private final long[] perSecond = new long[WINDOW_SECONDS];
    private boolean smooth;
    private volatile int allowed;
    private long lastSampleNanos = Long.MIN_VALUE;
    private long lastPauseMillis = -1;
    private int filled;
    private int slot;
    private long lastChangeNanos;
    private long decreases;
    private long increases;
    private long allowedSum;
    private long samples;

    GenerationPacer(int maxTasks, LongSupplier pauseMillis, boolean smooth, long nowNanos) {
        this.maxTasks = Math.max(1, maxTasks);
        this.pauseMillis = pauseMillis;
        this.lastChangeNanos = nowNanos;
        setSmooth(smooth, nowNanos);
    }

    /** @param smooth true to start low and adapt to GC pauses; false to allow all tasks */
    void setSmooth(boolean smooth, long nowNanos) {
        // allowed is 0 only before the first call, so the constructor always initialises it, even
        // when smooth is false and the field already matches.
        if (smooth != this.smooth || allowed == 0) {
            this.smooth = smooth;
            this.allowed = smooth ? Math.min(START_TASKS, maxTasks) : maxTasks;
            this.lastChangeNanos = nowNanos;
        }
    }

    boolean smooth() {
        return smooth;
    }

    /** How many generation tasks may run at once. */
    int allowed() {
        return allowed;
    }

    /** @param nowNanos the monotonic clock; samples at most once per second. */
    void update(long nowNanos) {
        // The first call always samples; later calls sample at most once per second.
        if (lastSampleNanos != Long.MIN_VALUE && nowNanos - lastSampleNanos < SECOND) return;
        long total = pauseMillis.getAsLong();
        // The first sample only sets the baseline, because there is no earlier total to subtract.
        if (lastPauseMillis >= 0) {
            // Clamped so a counter that moves backwards records 0 instead of a negative pause.
            perSecond[slot] = Math.max(0, total - lastPauseMillis);
            // Ring buffer; filled counts the valid slots and stops at WINDOW_SECONDS.
            slot = (slot + 1) % WINDOW_SECONDS;
            filled = Math.min(WINDOW_SECONDS, filled + 1);
            allowedSum += allowed;
            samples++;
            // Fast mode keeps sampling for reports but never changes the allowed count.
            if (smooth) adjust(nowNanos);
        }
        lastPauseMillis = total;
        lastSampleNanos = nowNanos;
    }

    private void adjust(long nowNanos) {
        long window = windowMillis();
        if (window > HIGH_MILLIS) {
            if (allowed > 1 && nowNanos - lastChangeNanos >= DECREASE_SPACING_NANOS) {
                // Halving never goes below one task: 8 → 4 → 2 → 1.
                allowed = Math.max(1, allowed / 2);
                lastChangeNanos = nowNanos;
                decreases++;
            }
        } else if (window <= LOW_MILLIS && filled == WINDOW_SECONDS
                && allowed < maxTasks && nowNanos - lastChangeNanos >= INCREASE_CALM_NANOS) {
            allowed++;
            lastChangeNanos = nowNanos;
            increases++;
        }
    }

    /**
     * Slots fill from index 0 upward, so the first filled slots are exactly the valid ones.
     */
    long windowMillis() {
        long sum = 0;
        for (int i = 0; i < filled; i++) sum += perSecond[i];
        return sum;
    }

    /** Status line describing the controller's current state. */
    String line() {
        return String.format(Locale.ROOT,
                "generation speed %s: %d of %d tasks, GC pauses %d ms per %d s, %d slower, %d faster, mean %.1f tasks",
                smooth ? "smooth" : "fast", allowed, maxTasks, windowMillis(), WINDOW_SECONDS,
                decreases, increases, meanAllowed());
    }

    double meanAllowed() {
        // Before the first sample, this returns the current allowed count.
        return samples == 0 ? allowed : (double) allowedSum / samples;
    }

    long decreases() {
        return decreases;
    }

    long increases() {
        return increases;
    }

    /** Cumulative GC pause time in milliseconds; a collection time of -1 (unavailable) counts as zero. */
    static LongSupplier gcPauseMillis() {
        // The bean list is fixed at this call; the supplier re-reads only their times.
        List<GarbageCollectorMXBean> beans = ManagementFactory.getGarbageCollectorMXBeans().stream()
                .filter(bean -> !bean.getName().endsWith("Cycles")) // count pause beans only, not whole cycles
                .toList();
        return () -> {
            long total = 0;
            for (GarbageCollectorMXBean bean : beans) total += Math.max(0, bean.getCollectionTime());
            return total;
        };
    }
}
