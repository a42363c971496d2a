package dev.alrarex.dev;

/**
 * One garbage-collection event: the collector, the action, what triggered it, its start and end
 * as {@link System#nanoTime} values, and its duration in milliseconds.
 */
record GcEvent(String collector, String action, String cause, long startNanos, long endNanos, long durationMs) {
  /** Whether this is a pause rather than a concurrent cycle. */
  boolean pause() {
    // Concurrent work is recognised by the collector name ending in " Cycles" or the action "end
    // of GC cycle"; anything else counts as a pause.
    return !collector.endsWith(" Cycles") && !action.equals("end of GC cycle");
  }
}
