package dev.alrarex.dev;

import java.util.Arrays;

/**
 * Growable per-frame nanosecond sink: a plain {@code long[]} with manual doubling, avoiding boxed
 * longs.
 */
final class FrameTimes {
  private long[] nanos;
  private int size;

  FrameTimes(int initialCapacity) {
    // The floor of 16 also keeps doubling from sticking at a zero capacity.
    nanos = new long[Math.max(16, initialCapacity)];
  }

  void add(long durationNanos) {
    if (size == nanos.length) {
      nanos = Arrays.copyOf(nanos, nanos.length * 2);
    }
    nanos[size++] = durationNanos;
  }

  int size() {
    return size;
  }

  /** The recorded samples, trimmed to {@link #size()}. */
  long[] toArray() {
    // Returns a copy, so later add() calls do not change it.
    return Arrays.copyOf(nanos, size);
  }
}
