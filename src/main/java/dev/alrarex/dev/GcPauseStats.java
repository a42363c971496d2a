/*
 * Attributes GC activity to the frames of one benchmark window. The report rebuilds each frame's
 * start instant from the durations, then sorts events into pauses before the window, pauses inside
 * it and concurrent cycles inside it. Pauses mark the frames they overlap, and those marks feed
 * both the slowest-percent groups and the slowest-frame list. The longest pauses are listed with
 * the frame each began in. The collector, cause and percentile summaries are filled by separate
 * helpers that get the already filtered lists.
 */
package dev.alrarex.dev;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Per-pause attribution of a benchmark window: how long each GC pause lasted and which of the
 * window's frames it overlapped. Pure maths over {@link GcEvent}s and the per-frame durations.
 */
final class GcPauseStats {
  /** Pauses longer than this many milliseconds are counted under {@code over4Ms}. */
  static final long LONG_PAUSE_MS = 4;

  /** Longest pauses carried into the report. */
  static final int LISTED_PAUSES = 20;

  /** Slowest frames carried into the report. */
  static final int LISTED_FRAMES = 10;

  private GcPauseStats() {}

  /**
   * Attributes one recorded window's events.
   *
   * @param events GC events over the run; only those overlapping the window are attributed
   * @param windowStartNanos nanosecond start of the recorded frames
   * @param frameDurationsNanos the recorded frames' durations, in order
   * @return the report map
   */
  static Map<String, Object> report(List<GcEvent> events, long windowStartNanos, long[] frameDurationsNanos) {
    int n = frameDurationsNanos.length;
    // Prefix sums with one extra slot, so starts[n] is the window end; e.g. start 1000 and
    // durations 10, 20 give starts 1000, 1010, 1030.
    long[] starts = new long[n + 1];
    starts[0] = windowStartNanos;
    for (int i = 0; i < n; i++) {
      starts[i + 1] = starts[i] + frameDurationsNanos[i];
    }
    long windowEnd = starts[n];

    List<GcEvent> pauses = new ArrayList<>();
    List<GcEvent> cycles = new ArrayList<>();
    // Pauses that ended before the window opened.
    int pausesBefore = 0;
    long maxPauseBeforeMs = 0;
    for (GcEvent event : events) {
      // Events starting at or after the window end are dropped entirely and are not counted
      // anywhere.
      if (event.startNanos() >= windowEnd) {
        continue; // after the window
      }
      // Only pauses are counted before the window; concurrent cycles that ended before it are
      // discarded.
      if (event.endNanos() <= windowStartNanos) {
        if (event.pause()) {
          pausesBefore++;
          maxPauseBeforeMs = Math.max(maxPauseBeforeMs, event.durationMs());
        }
        continue;
      }
      (event.pause() ? pauses : cycles).add(event);
    }

    // Which frames each pause overlapped.
    boolean[] overlapped = new boolean[n];
    List<Map<String, Object>> listed = new ArrayList<>();
    // Sorting a copy leaves pauses in input order for the overlap marking and the summary.
    List<GcEvent> longestFirst = new ArrayList<>(pauses);
    longestFirst.sort(
        Comparator.comparingLong(GcEvent::durationMs).reversed().thenComparingLong(GcEvent::startNanos));
    for (GcEvent pause : pauses) {
      // A pause starting before the window maps to frame 0, so frames from the window start on are
      // marked while they begin before the pause ends.
      int first = frameAt(starts, n, pause.startNanos());
      for (int i = first; i < n && starts[i] < pause.endNanos(); i++) {
        overlapped[i] = true;
      }
    }
    // Only the LISTED_PAUSES longest pauses are listed; ties go to the earlier start.
    for (GcEvent pause : longestFirst.subList(0, Math.min(LISTED_PAUSES, longestFirst.size()))) {
      int first = frameAt(starts, n, pause.startNanos());
      int count = 0;
      for (int i = first; i < n && starts[i] < pause.endNanos(); i++) {
        count++;
      }
      Map<String, Object> entry = new LinkedHashMap<>();
      entry.put("atS", FrameStats.round((pause.startNanos() - windowStartNanos) / 1e9, 3));
      entry.put("collector", pause.collector());
      entry.put("cause", pause.cause());
      entry.put("ms", pause.durationMs());
      entry.put("frame", first);
      // With an empty window a pause spanning the window start still gets first == n == 0, so
      // there is no frame time to report.
      entry.put("frameMs", first < n ? FrameStats.round(frameDurationsNanos[first] / 1e6, 3) : null);
      entry.put("framesOverlapped", count);
      listed.add(entry);
    }

    int overlappedFrames = 0;
    for (boolean hit : overlapped) {
      if (hit) {
        overlappedFrames++;
      }
    }

    Integer[] slowestFirst = new Integer[n];
    for (int i = 0; i < n; i++) {
      slowestFirst[i] = i;
    }
    // Object sort is stable, so frames of equal duration keep their earlier-first order.
    Arrays.sort(slowestFirst, (a, b) -> Long.compare(frameDurationsNanos[b], frameDurationsNanos[a]));

    Map<String, Object> report = new LinkedHashMap<>();
    report.put("pauses", pauseSummary(pauses));
    report.put("concurrentCycles", cycleSummary(cycles));
    report.put("framesOverlappingPause", overlappedFrames);
    // k is the slowest-1% frame count, at least 1; e.g. 250 frames give ceil(2.5) = 3.
    report.put("slowestOnePercent", slowest(frameDurationsNanos, slowestFirst, overlapped, Math.max(1, ceilDiv(n, 100))));
    report.put(
        "slowestPointOnePercent", slowest(frameDurationsNanos, slowestFirst, overlapped, Math.max(1, ceilDiv(n, 1000))));
    report.put("longestPauses", listed);
    List<Map<String, Object>> frames = new ArrayList<>();
    for (int i = 0; i < Math.min(LISTED_FRAMES, n); i++) {
      int frame = slowestFirst[i];
      Map<String, Object> entry = new LinkedHashMap<>();
      entry.put("frame", frame);
      entry.put("atS", FrameStats.round((starts[frame] - windowStartNanos) / 1e9, 3));
      entry.put("ms", FrameStats.round(frameDurationsNanos[frame] / 1e6, 3));
      entry.put("pause", overlapped[frame]);
      frames.add(entry);
    }
    report.put("slowestFrames", frames);
    Map<String, Object> before = new LinkedHashMap<>();
    before.put("pauses", pausesBefore);
    before.put("maxMs", maxPauseBeforeMs);
    report.put("beforeWindow", before);
    return report;
  }

  /** The recorded frame whose wall window contains {@code nanos} (clamped to the window). */
  static int frameAt(long[] starts, int n, long nanos) {
    // Instants before the window clamp to frame 0, keeping binarySearch's insertion point away
    // from -1.
    if (nanos < starts[0]) {
      return 0;
    }
    int found = Arrays.binarySearch(starts, 0, n + 1, nanos);
    // An instant on a boundary belongs to the frame starting there; others to the frame containing them.
    int index = found >= 0 ? found : -found - 2;
    // An instant at or past the window end yields n, one past the last frame.
    return Math.min(index, n);
  }

  private static Map<String, Object> pauseSummary(List<GcEvent> pauses) {
    // Sorted ascending so nearestRank and the max can index directly.
    long[] ms = pauses.stream().mapToLong(GcEvent::durationMs).sorted().toArray();
    Map<String, Object> summary = new LinkedHashMap<>();
    summary.put("count", ms.length);
    summary.put("totalMs", Arrays.stream(ms).sum());
    summary.put("p50Ms", ms.length == 0 ? null : nearestRank(ms, 50));
    summary.put("p99Ms", ms.length == 0 ? null : nearestRank(ms, 99));
    summary.put("maxMs", ms.length == 0 ? null : ms[ms.length - 1]);
    // Strictly greater than LONG_PAUSE_MS, so a pause of exactly 4 ms is not counted.
    summary.put("over4Ms", Arrays.stream(ms).filter(v -> v > LONG_PAUSE_MS).count());
    summary.put("byCollector", byCollector(pauses));
    summary.put("byCause", byCause(pauses));
    return summary;
  }

  private static Map<String, Object> cycleSummary(List<GcEvent> cycles) {
    Map<String, Object> summary = new LinkedHashMap<>();
    summary.put("count", cycles.size());
    summary.put("totalMs", cycles.stream().mapToLong(GcEvent::durationMs).sum());
    // An empty cycle list reports 0 here, unlike the null used for the pause percentiles.
    summary.put("maxMs", cycles.stream().mapToLong(GcEvent::durationMs).max().orElse(0));
    summary.put("allocationStall", cycles.stream().filter(c -> c.cause().equals("Allocation Stall"))
        .count());
    summary.put("byCollector", byCollector(cycles));
    summary.put("byCause", byCause(cycles));
    return summary;
  }

  private static Map<String, Object> byCollector(List<GcEvent> events) {
    // TreeMap orders collectors by name; each slot holds count, total ms and max ms in that order.
    Map<String, long[]> totals = new TreeMap<>();
    for (GcEvent event : events) {
      long[] entry = totals.computeIfAbsent(event.collector(), c -> new long[3]);
      entry[0]++;
      entry[1] += event.durationMs();
      entry[2] = Math.max(entry[2], event.durationMs());
    }
    Map<String, Object> result = new LinkedHashMap<>();
    totals.forEach((name, entry) -> {
      Map<String, Object> values = new LinkedHashMap<>();
      values.put("count", entry[0]);
      values.put("totalMs", entry[1]);
      values.put("maxMs", entry[2]);
      result.put(name, values);
    });
    return result;
  }

  private static Map<String, Object> byCause(List<GcEvent> events) {
    Map<String, Long> counts = new TreeMap<>();
    for (GcEvent event : events) {
      counts.merge(event.cause(), 1L, Long::sum);
    }
    // Copying from the TreeMap keeps causes in sorted order in the report.
    return new LinkedHashMap<>(counts);
  }

  private static Map<String, Object> slowest(
      long[] durations, Integer[] slowestFirst, boolean[] overlapped, int k) {
    int n = durations.length;
    Map<String, Object> result = new LinkedHashMap<>();
    // An empty window reports zero frames even though the caller passes k = 1.
    result.put("frames", n == 0 ? 0 : k);
    if (n == 0) {
      result.put("withPause", 0);
      result.put("minFrameMs", null);
      return result;
    }
    int withPause = 0;
    // For n >= 1, k = max(1, ceil(n / 100)) never exceeds n, so these indices stay in range.
    for (int i = 0; i < k; i++) {
      if (overlapped[slowestFirst[i]]) {
        withPause++;
      }
    }
    result.put("withPause", withPause);
    // The k-th slowest frame is the fastest in the group, so this is the group's duration
    // threshold.
    result.put("minFrameMs", FrameStats.round(durations[slowestFirst[k - 1]] / 1e6, 3));
    return result;
  }

  /** Nearest-rank percentile over a sorted array — the {@link FrameStats#percentile} convention. */
  private static long nearestRank(long[] sorted, double percent) {
    // E.g. sorted 1, 2, 9: p50 gives rank ceil(1.5) = 2, so 2 ms, and p99 gives rank ceil(2.97) =
    // 3, so 9 ms.
    int rank = (int) Math.ceil(percent / 100.0 * sorted.length);
    return sorted[Math.clamp(rank - 1, 0, sorted.length - 1)];
  }

  /**
   * Meant for non-negative value and positive divisor; e.g. 250 by 1000 gives 1.
   */
  private static int ceilDiv(int value, int divisor) {
    return (value + divisor - 1) / divisor;
  }
}
