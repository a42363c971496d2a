/*
 * Records one sample per frame of how many visible tiles had nothing to draw, and one sample per
 * tile of how long it stayed missing before becoming resident. Each kind of sample sits in its own
 * ring that keeps the last 65,536 entries. frame() also reports the first frames in which the
 * whole view and level 0 had nothing missing, and these are later timed from openedNanos.
 * trackWaits() must get the current missing list to close waits, and window() summarises both
 * rings over a recent span into a map of named values.
 */
package dev.alrarex.client;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/// Per-frame view completeness and tile arrival waits, each kept in a fixed ring.
final class ViewDetail {

    /**
     * Must stay a power of two, because every index wraps with & (CAPACITY - 1).
     */
    static final int CAPACITY = 1 << 16;

    private final long openedNanos;

    private final long[] times = new long[CAPACITY];
    private final int[] missing = new int[CAPACITY];
    /**
     * Slot the next frame is written to; frames counts every frame ever recorded, so min(frames,
     * CAPACITY) slots hold data.
     */
    private int next;
    private long frames;
    /**
     * Zero means the milestone has not been reached; once set it is never cleared.
     */
    private long viewCompleteNanos;
    private long level0CompleteNanos;

    /// Keyed by tile: when it was first seen missing and the call it was last seen in.
    private final HashMap<Object, long[]> waitingSince = new HashMap<>();
    /**
     * Advanced by each trackWaits call that is not skipped; an entry whose stored call differs
     * from the current one was absent from this call's list.
     */
    private long waitCall;
    private final long[] waitEnds = new long[CAPACITY];
    private final long[] waitNanos = new long[CAPACITY];
    private int nextWait;
    private long waits;

    ViewDetail(long openedNanos) {
        this.openedNanos = openedNanos;
    }

    /// The milestones this frame reached for the first time.
    record Milestones(boolean viewComplete, boolean level0Complete) {}

    /**
     * Overwrites the oldest sample once the ring is full. A milestone flag is true only in the
     * frame that first reports zero missing, and later frames with missing tiles do not reset it.
     */
    Milestones frame(long nowNanos, int visibleMissing, int visibleMissingLevel0) {
        times[next] = nowNanos;
        missing[next] = visibleMissing;
        next = (next + 1) & (CAPACITY - 1);
        frames++;

        var view = false;
        var level0 = false;
        if (viewCompleteNanos == 0 && visibleMissing == 0) {
            viewCompleteNanos = nowNanos;
            view = true;
        }
        if (level0CompleteNanos == 0 && visibleMissingLevel0 == 0) {
            level0CompleteNanos = nowNanos;
            level0 = true;
        }
        return new Milestones(view, level0);
    }

    /// `visibleMissing` holds one key per visible tile with nothing to draw, so an empty list is a complete view. `resident` classifies a tile having left the call.
    <K> void trackWaits(long nowNanos, List<K> visibleMissing, Predicate<K> resident) {
        // Returns without advancing waitCall when there is no wait to start or close.
        if (visibleMissing.isEmpty() && waitingSince.isEmpty()) {
            return;
        }
        var call = ++waitCall;
        for (var key : visibleMissing) {
            var wait = waitingSince.get(key);
            if (wait == null) {
                waitingSince.put(key, new long[]{nowNanos, call});
            } else {
                wait[1] = call;
            }
        }
        var it = waitingSince.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            var wait = entry.getValue();
            if (wait[1] == call) {
                continue;
            }
            // The entry is removed whether or not the tile arrived, so a tile that drops out and
            // later goes missing again starts a fresh wait.
            it.remove();
            @SuppressWarnings("unchecked")
            var key = (K) entry.getKey();
            if (!resident.test(key)) {
                continue; // left the missing list without becoming resident, so not an arrival
            }
            // Example: a tile first missing at 100 ms, still listed at 150 ms, then gone and
            // resident at 180 ms records a wait of 80 ms that ends at 180 ms.
            waitEnds[nextWait] = nowNanos;
            waitNanos[nextWait] = nowNanos - wait[0];
            nextWait = (nextWait + 1) & (CAPACITY - 1);
            waits++;
        }
    }

    /**
     * Milliseconds from openedNanos to the first complete-view frame, or null until that frame.
     */
    Long viewCompleteMs() {
        return viewCompleteNanos == 0 ? null : (viewCompleteNanos - openedNanos) / 1_000_000;
    }

    Long level0CompleteMs() {
        return level0CompleteNanos == 0 ? null : (level0CompleteNanos - openedNanos) / 1_000_000;
    }

    /// Frame completeness and arrival wait percentiles over the last `windowNanos`.
    Map<String, Object> window(long nowNanos, long windowNanos) {
        var from = nowNanos - windowNanos;
        var stored = (int) Math.min(frames, CAPACITY);
        // Oldest stored slot: with next = 5 and 10 frames stored, start is 65,531, and the loop
        // walks forward through the wrap to slot 4.
        var start = (next - stored) & (CAPACITY - 1);
        var count = 0;
        var incomplete = 0;
        var sum = 0L;
        var max = 0;
        var longest = 0L;
        // Start time of the current run of incomplete frames, or -1 when the latest sample was
        // complete. A run ends at the next complete frame, so samples at 0, 16 and 32 ms with 3, 2
        // and 0 missing give a run of 32 ms.
        long gapStart = -1;
        for (var i = 0; i < stored; i++) {
            var slot = (start + i) & (CAPACITY - 1);
            var time = times[slot];
            if (time < from) {
                continue;
            }
            count++;
            sum += missing[slot];
            max = Math.max(max, missing[slot]);
            if (missing[slot] > 0) {
                incomplete++;
                if (gapStart < 0) {
                    gapStart = time;
                }
            } else if (gapStart >= 0) {
                longest = Math.max(longest, time - gapStart);
                gapStart = -1;
            }
        }
        // A run still open at the newest frame is measured up to nowNanos.
        if (gapStart >= 0) {
            longest = Math.max(longest, nowNanos - gapStart);
        }
        var values = new LinkedHashMap<String, Object>();
        values.put("frames", count);
        values.put("incompleteShare", count == 0 ? null : (double) incomplete / count);
        values.put("longestIncompleteMs", longest / 1e6);
        values.put("meanVisibleMissing", count == 0 ? null : (double) sum / count);
        values.put("maxVisibleMissing", max);
        var storedWaits = (int) Math.min(waits, CAPACITY);
        var inWindow = new long[storedWaits];
        var n = 0;
        // Slots are scanned by index, not by age. Before the ring wraps, the first storedWaits
        // slots hold data, and after it wraps every slot does, so order does not matter once the
        // values are filtered and sorted.
        for (var i = 0; i < storedWaits; i++) {
            if (waitEnds[i] >= from) {
                inWindow[n++] = waitNanos[i];
            }
        }
        var sorted = Arrays.copyOf(inWindow, n);
        Arrays.sort(sorted);
        values.put("tilesArrivedInView", n);
        // Lower median and nearest-rank 95th percentile: with n = 10 these are indices 4 and 9,
        // and with n = 20 they are indices 9 and 18.
        values.put("visibleWaitMsP50", n == 0 ? null : sorted[(n - 1) / 2] / 1e6);
        values.put("visibleWaitMsP95", n == 0 ? null : sorted[(int) Math.ceil(0.95 * n) - 1] / 1e6);
        values.put("visibleWaitMsMax", n == 0 ? null : sorted[n - 1] / 1e6);
        return values;
    }
}
