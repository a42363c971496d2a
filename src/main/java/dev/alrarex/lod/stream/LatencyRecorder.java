package dev.alrarex.lod.stream;

import java.util.Arrays;

/**
 * Bounded nanosecond sample ring behind one {@link LodWorld.Percentiles} metric. The ring keeps
 * the most recent samples; the summary sorts a copy outside the lock so recording threads never
 * stall behind the sort.
 */
final class LatencyRecorder {
    private final long[] samples;
    private int next;
    private long count;

    LatencyRecorder(int capacity) {
        samples = new long[capacity];
    }

    synchronized void record(long nanos) {
        samples[next] = nanos;
        // Once full, each sample overwrites the oldest one.
        next = (next + 1) % samples.length;
        count++;
    }

    LodWorld.Percentiles summary() {
        long total;
        long[] copy;
        synchronized (this) {
            total = count;
            // Before the ring fills, only the first count slots are real. After a wrap, slot order
            // does not matter because the copy is sorted.
            copy = Arrays.copyOf(samples, (int) Math.min(count, samples.length));
        }
        // No samples yields all zeros rather than NaN.
        if (copy.length == 0) return new LodWorld.Percentiles(0, 0, 0, 0, 0);
        Arrays.sort(copy);
        return new LodWorld.Percentiles(
                total,
                millis(copy, 0.50),
                millis(copy, 0.95),
                millis(copy, 0.99),
                copy[copy.length - 1] / 1_000_000d);
    }

    private static double millis(long[] sorted, double quantile) {
        // Nearest rank: 100 samples at 0.95 gives round(94.05) = 94, the 95th smallest.
        int index = (int) Math.min(sorted.length - 1, Math.round(quantile * (sorted.length - 1)));
        return sorted[index] / 1_000_000d;
    }
}
