package dev.alrarex.dev;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Frame-time statistics over a measurement window's per-frame durations: average fps, the fps of
 * the slowest 1%/0.1% of frames, and nearest-rank frame-time percentiles.
 */
record FrameStats(
    int count,
    double totalSeconds,
    double avgFps,
    double onePercentLowFps,
    double pointOnePercentLowFps,
    double meanMs,
    double minMs,
    double p50Ms,
    double p95Ms,
    double p99Ms,
    double maxMs) {

  private static final double NANOS_PER_MS = 1_000_000.0;

  /** @throws IllegalArgumentException on an empty window or a non-positive frame time */
  static FrameStats of(long[] durationsNanos) {
    int n = durationsNanos.length;
    if (n == 0) {
      throw new IllegalArgumentException("no frames recorded");
    }
    // Sorts a copy, so the caller's array keeps its recorded frame order.
    long[] sorted = durationsNanos.clone();
    Arrays.sort(sorted);
    // After sorting this is the minimum, so one check covers every frame and keeps totalSeconds
    // above zero.
    if (sorted[0] <= 0) {
      throw new IllegalArgumentException("frame durations must be positive");
    }
    long total = sum(sorted, 0, n);
    double totalSeconds = total / 1e9;
    // The low-fps frame counts round up: 250 frames give 3 frames for 1% and 1 for 0.1%.
    return new FrameStats(
        n,
        totalSeconds,
        n / totalSeconds,
        lowFps(sorted, Math.max(1, ceilDiv(n, 100))),
        lowFps(sorted, Math.max(1, ceilDiv(n, 1000))),
        total / NANOS_PER_MS / n,
        sorted[0] / NANOS_PER_MS,
        percentile(sorted, 50),
        percentile(sorted, 95),
        percentile(sorted, 99),
        sorted[n - 1] / NANOS_PER_MS);
  }

  /** Nearest-rank percentile over a sorted NANOSECOND array, in milliseconds. */
  static double percentile(long[] sortedNanos, double percent) {
    int n = sortedNanos.length;
    // Example with 10 samples: p95 gives rank ceil(9.5) = 10, index 9; p50 gives rank 5, index 4.
    // The clamp maps percent 0 to index 0.
    int rank = (int) Math.ceil(percent / 100.0 * n);
    int index = Math.clamp(rank - 1, 0, n - 1);
    return sortedNanos[index] / NANOS_PER_MS;
  }

  /** FPS over the slowest {@code k} frames of a sorted array: k frames in their own wall time. */
  private static double lowFps(long[] sortedNanos, int k) {
    int n = sortedNanos.length;
    long slowest = sum(sortedNanos, n - k, n);
    // Example: 3 slowest frames totalling 60 ms give 3 / 0.06 = 50 fps.
    return k / (slowest / 1e9);
  }

  private static long sum(long[] values, int from, int to) {
    long total = 0;
    for (int i = from; i < to; i++) {
      total += values[i];
    }
    return total;
  }

  private static int ceilDiv(int value, int divisor) {
    return (value + divisor - 1) / divisor;
  }

  /** The six-point frame-time milliseconds block. */
  Map<String, Object> frameMsMap() {
    Map<String, Object> ms = new LinkedHashMap<>();
    ms.put("mean", round(meanMs, 3));
    ms.put("min", round(minMs, 3));
    ms.put("p50", round(p50Ms, 3));
    ms.put("p95", round(p95Ms, 3));
    ms.put("p99", round(p99Ms, 3));
    ms.put("max", round(maxMs, 3));
    return ms;
  }

  /** Rounds to the given number of decimals for report readability. */
  static double round(double value, int decimals) {
    double scale = Math.pow(10, decimals);
    // Math.round rounds halves up: 1.0005 at 3 decimals can give 1.001.
    return Math.round(value * scale) / scale;
  }
}
