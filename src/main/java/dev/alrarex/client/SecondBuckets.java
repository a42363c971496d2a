package dev.alrarex.client;

import java.util.Arrays;

/// Sixty-four one-second buckets per metric, holding the sum and the maximum
/// of the values added in that second. A bucket is tagged with its second and
/// reset when a new second reuses it; queries only count buckets whose tag lies
/// inside the requested window.
public final class SecondBuckets {
    public static final int SECONDS = 64;

    private final int metrics;
    /**
     * Tags start at Long.MIN_VALUE so an unused bucket never falls inside a window.
     */
    private final long[] second = new long[SECONDS];
    private final double[][] sums;
    private final double[][] maxima;

    public SecondBuckets(int metrics) {
        this.metrics = metrics;
        this.sums = new double[metrics][SECONDS];
        this.maxima = new double[metrics][SECONDS];
        Arrays.fill(second, Long.MIN_VALUE);
    }

    public void add(long nowNanos, int metric, double value) {
        int slot = slot(nowNanos);
        sums[metric][slot] += value;
        // Maxima start at 0 each second, so a second holding only negative values reports a
        // maximum of 0.
        if (value > maxima[metric][slot]) maxima[metric][slot] = value;
    }

    /// Sum over the seconds ending with the current second:
    /// window=1 is this second's running total, window=5 the last five.
    public double sum(long nowNanos, int metric, int seconds) {
        long now = nowNanos / 1_000_000_000L;
        double total = 0;
        for (int i = 0; i < SECONDS; i++) {
            // Example: at second 100 a window of 5 counts buckets tagged 96 to 100. Windows longer
            // than 64 seconds still see only 64 buckets.
            if (second[i] > now - seconds && second[i] <= now) total += sums[metric][i];
        }
        return total;
    }

    /// Number of seconds in the window with a nonzero sum for the metric.
    public int seconds(long nowNanos, int metric, int seconds) {
        long now = nowNanos / 1_000_000_000L;
        int count = 0;
        for (int i = 0; i < SECONDS; i++) {
            // A second whose values cancel to a sum of 0 is not counted.
            if (second[i] > now - seconds && second[i] <= now && sums[metric][i] != 0) count++;
        }
        return count;
    }

    /// Max of the per-second maxima recorded over the window. Returns 0.0
    /// when the metric was never recorded inside the window.
    public double max(long nowNanos, int metric, int seconds) {
        long now = nowNanos / 1_000_000_000L;
        double max = 0;
        for (int i = 0; i < SECONDS; i++) {
            if (second[i] > now - seconds && second[i] <= now) {
                max = Math.max(max, maxima[metric][i]);
            }
        }
        return max;
    }

    /// Returns the bucket for this second, resetting it when it still holds an
    /// older second.
    private int slot(long nowNanos) {
        long s = nowNanos / 1_000_000_000L;
        // floorMod keeps the slot within 0 to 63 even for negative seconds. Second 65 reuses slot
        // 1, resetting second 1.
        int slot = Math.floorMod(s, SECONDS);
        // Buckets are only reset when `add` reuses them. Queries rely on the tag check to skip
        // stale ones.
        if (second[slot] != s) {
            second[slot] = s;
            for (int m = 0; m < metrics; m++) {
                sums[m][slot] = 0;
                maxima[m][slot] = 0;
            }
        }
        return slot;
    }
}
