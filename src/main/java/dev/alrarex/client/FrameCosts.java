/*
 * Records a timing row per frame into a fixed ring of longs and turns recorded rows into nested
 * summary maps. install allocates the ring and gives QueueTimings a CPU clock. From then on, each
 * frameStart finishes the shared current row (frame length, GC count change, drained queue
 * timings), commits it and clears it. Between frameStart calls, the render, stage and intake
 * recorders add into that row. commit copies the row into the ring and logs it when our own cost
 * passes the slow threshold; snapshot picks rows by start time and summarize builds percentiles,
 * budget counts, means and top-frame lists from them.
 */
package dev.alrarex.client;

import dev.alrarex.VoxelClient;
import dev.alrarex.dev.BenchStats;
import dev.alrarex.render.metal.QueueTimings;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Where a frame's time goes, recorded only when `-Dalrarex.benchSeconds` or
 * `-Dalrarex.slowFrameMs` is set. A benchmark run registers a summary of the
 * last benchSeconds of frames; any frame whose own work exceeds slowFrameMs is
 * logged (rate limited).
 *
 * "Our work" is the LOD session frame + the Metal command-buffer encode + chunk
 * intake; everything else shows only in the `frame` total (tick start to the next).
 */
public final class FrameCosts {
    /**
     * Column indices into a frame row; FIELDS (26) is the row width. GC and RESELECT hold counts,
     * while every other column holds nanoseconds.
     */
    static final int START = 0, FRAME = 1, TICK = 2, RENDER = 3, CPU_RENDER = 4, ACQUIRE = 5, SUBMIT = 6, WAIT = 7, PRESENT = 8,
        LOD = 9, SELECT = 10, REQUEST = 11, UPLOAD = 12, EVICT = 13, CULL = 14, LOCK = 15, ENCODE = 16, INTAKE = 17, GC = 18, RESELECT = 19, DRAWABLE = 20, DIRTY = 21, VISIBLE = 22, SETUP = 23, FINISH = 24, OURS_CPU = 25, FIELDS = 26;
    /**
     * Output key for each column, indexed by the constants above, so the two must stay in the same
     * order.
     */
    static final String[] NAMES = {"start", "frame", "tick", "renderFrame", "cpuRender", "acquire", "submit", "fenceWait", "present", "lod", "select", "request", "upload", "evict", "cull", "lockWait", "encode", "intake", "gcPauses", "reselect", "nextDrawable", "dirty", "markVisible", "lodSetup", "lodFinish", "oursThreadCpu"};

    private static final int BENCH_SECONDS = Integer.getInteger("alrarex.benchSeconds", 0);
    /**
     * A negative property is clamped to 0 and milliseconds are scaled to nanoseconds, so 5 becomes
     * 5_000_000.
     */
    private static final long SLOW_NANOS = Math.max(0, Long.getLong("alrarex.slowFrameMs", 0L)) * 1_000_000L;
    private static final boolean ENABLED = BENCH_SECONDS > 0 || SLOW_NANOS > 0;

    // 65536 frames ~ 18 minutes at 60 fps.
    private static final int CAPACITY = 1 << 16;
    /**
     * TOP caps the slow-without-GC list and both top-frame lists at 15 entries.
     */
    private static final int TOP = 15;
    /**
     * At most LOG_BURST slow-frame lines are logged per LOG_PERIOD_NANOS (10 s) window.
     */
    private static final int LOG_BURST = 40;
    private static final long LOG_PERIOD_NANOS = 10_000_000_000L;

    // Ring entry: FIELDS longs per frame.
    private static long[] ring;
    /**
     * Total frames committed; it never wraps, and its low 16 bits pick the ring slot.
     */
    private static long count;
    /**
     * The row being filled for the open frame, shared by every recorder and cleared in frameStart.
     */
    private static final long[] current = new long[FIELDS];
    /**
     * 0 means no render span is open, so an unmatched renderFrameEnd is ignored.
     */
    private static long renderStart;
    private static long gcAtStart;
    private static List<GarbageCollectorMXBean> collectors;

    private static long logPeriodStart;
    private static int loggedInPeriod;

    private FrameCosts() {}

    /**
     * Recording begins here: until the ring exists, frameStart returns early, although add and
     * lodStages still write into current.
     */
    static void install() {
        if (!ENABLED) return;
        ring = new long[CAPACITY * FIELDS];
        collectors = ManagementFactory.getGarbageCollectorMXBeans();
        QueueTimings.timeEncodeCpu(FrameCosts::threadCpuNanos);
        if (BENCH_SECONDS > 0) {
            BenchStats.register(new BenchStats() {
                @Override
                public String name() {
                    return "frameCosts";
                }

                @Override
                public java.util.Map<String, Object> snapshot() {
                    // Window start for the benchmark summary: with benchSeconds 30, only rows
                    // starting in the last 30 s are used. The int times long product is computed
                    // as a long.
                    return FrameCosts.snapshot(System.nanoTime() - BENCH_SECONDS * 1_000_000_000L);
                }
            });
        }
        VoxelClient.LOGGER.info("Frame costs recorded ({}), slow LOD frames logged above {} ms", BENCH_SECONDS > 0 ? "benchmark" : "log only", SLOW_NANOS / 1_000_000L);
    }

    /** Called once per frame; closes out the previous frame and starts a new one. */
    public static void frameStart() {
        if (!ENABLED || ring == null) return;
        long now = System.nanoTime();
        long gc = gcCount();
        // START is 0 only before the first frame, so the first call commits nothing.
        if (current[START] != 0) {
            current[FRAME] = now - current[START];
            // Number of collections that completed during the frame, summed over all collectors.
            current[GC] = gc - gcAtStart;
            // Pull the previous frame's queue timings into its row before storing it.
            QueueTimings.drainFrame(current, ACQUIRE, SUBMIT, WAIT, PRESENT, ENCODE, DRAWABLE, OURS_CPU);
            // Must run before the fill below, which wipes the row.
            commit();
        }
        java.util.Arrays.fill(current, 0L);
        current[START] = now;
        gcAtStart = gc;
    }

    /** Called at the start of the frame's render. */
    public static void renderFrameStart() {
        // Skipped until a frame is open, so TICK always measures from a real frame start.
        if (!ENABLED || current[START] == 0) return;
        renderStart = System.nanoTime();
        // TICK is the time from frame start to render start.
        current[TICK] = renderStart - current[START];
    }

    public static void renderFrameEnd(long cpuRenderNanos) {
        if (!ENABLED || renderStart == 0) return;
        // Accumulates, so several render spans in one frame add up.
        current[RENDER] += System.nanoTime() - renderStart;
        current[CPU_RENDER] = cpuRenderNanos;
        renderStart = 0;
    }

    /** Adds time to one field of the current frame. */
    static void add(int field, long nanos) {
        if (!ENABLED) return;
        // No bounds check: field must be below FIELDS.
        current[field] += nanos;
    }

    /** The LOD session's own CPU-side split for the current frame. */
    static void lodStages(long dirty, long select, long request, long upload, long evict, long cull, long lockWait, boolean reselect) {
        if (!ENABLED) return;
        current[DIRTY] += dirty;
        current[SELECT] += select;
        current[REQUEST] += request;
        current[UPLOAD] += upload;
        current[EVICT] += evict;
        current[CULL] += cull;
        current[LOCK] += lockWait;
        // Counts the calls that reported a reselect; this is not a time.
        if (reselect) current[RESELECT]++;
    }

    /** Time spent on chunk intake in the current frame. */
    public static void intake(long nanos) {
        add(INTAKE, nanos);
    }

    static boolean enabled() {
        return ENABLED;
    }

    private static final ThreadMXBean THREADS = java.lang.management.ManagementFactory.getThreadMXBean();

    /** CPU time of the calling thread, or 0 when frame costs are off. */
    static long threadCpuNanos() {
        // getCurrentThreadCpuTime reports -1 when the JVM has CPU timing disabled.
        return ENABLED ? THREADS.getCurrentThreadCpuTime() : 0;
    }

    /** The renderer's own per-frame cost: the session frame plus the command-buffer encode plus chunk intake. */
    static long ours(long[] row) {
        // For example, lod 3 ms + encode 1 ms + intake 0.5 ms gives 4.5 ms. Tick, present and GC
        // time are not included.
        return row[LOD] + row[ENCODE] + row[INTAKE];
    }

    private static void commit() {
        // CAPACITY is a power of two, so the mask equals count mod 65536; frame 65537 lands in
        // slot 1 and overwrites the oldest row.
        int slot = (int) (count++ & (CAPACITY - 1));
        System.arraycopy(current, 0, ring, slot * FIELDS, FIELDS);
        // The threshold is tested against our own cost, not the whole frame time.
        if (SLOW_NANOS > 0 && ours(current) > SLOW_NANOS) logSlow(current);
    }

    private static void logSlow(long[] row) {
        // The frame's start time serves as the clock for the rate-limit window.
        long now = row[START];
        if (now - logPeriodStart > LOG_PERIOD_NANOS) {
            logPeriodStart = now;
            loggedInPeriod = 0;
        }
        // The 41st slow frame within a window and later ones are dropped; the counter resets only
        // when a new window opens.
        if (++loggedInPeriod > LOG_BURST) return;
        VoxelClient.LOGGER.info("Slow LOD frame: ours {} ms (lod {}: select {}, request {}, upload {}, evict {}, cull {}, lock {}, other {}; encode {}; intake {}), frame {} ms (tick {}, cpuRender {}, submit {}, wait {}), gc {}, reselect {}",
            ms(ours(row)), ms(row[LOD]), ms(row[SELECT]), ms(row[REQUEST]), ms(row[UPLOAD]), ms(row[EVICT]), ms(row[CULL]), ms(row[LOCK]),
            ms(lodOther(row)), ms(row[ENCODE]), ms(row[INTAKE]), ms(row[FRAME]), ms(row[TICK]), ms(row[CPU_RENDER]), ms(row[SUBMIT]), ms(row[WAIT]), row[GC], row[RESELECT]);
    }

    private static long lodOther(long[] row) {
        // LOD time not covered by a measured sub-stage, clamped at 0. Lock wait and markVisible
        // are not subtracted. Example: lod 5 ms with the subtracted stages summing to 4 ms leaves
        // 1 ms.
        return Math.max(0, row[LOD] - row[DIRTY] - row[SELECT] - row[REQUEST] - row[UPLOAD] - row[EVICT] - row[CULL] - row[SETUP] - row[FINISH]);
    }

    private static String ms(long nanos) {
        // ROOT locale keeps a dot as the decimal separator.
        return String.format(java.util.Locale.ROOT, "%.2f", nanos / 1e6);
    }

    private static long gcCount() {
        long total = 0;
        // getCollectionCount returns -1 when the count is undefined, so such collectors add 0.
        for (GarbageCollectorMXBean bean : collectors) total += Math.max(0, bean.getCollectionCount());
        return total;
    }

    /** Percentiles and slowest-frame means over the frames recorded at or after sinceNanos. */
    static Map<String, Object> snapshot(long sinceNanos) {
        List<long[]> rows = new ArrayList<>();
        // Before the ring wraps, only the first count slots hold rows.
        int available = (int) Math.min(count, CAPACITY);
        for (int i = 0; i < available; i++) {
            long[] row = java.util.Arrays.copyOfRange(ring, i * FIELDS, (i + 1) * FIELDS);
            // Never-written slots are all zeros, so they fail both tests.
            if (row[START] >= sinceNanos && row[FRAME] > 0) rows.add(row);
        }
        // After a wrap, slot order is no longer time order.
        rows.sort(Comparator.comparingLong(row -> row[START]));
        return summarize(rows);
    }

    /** Summary over frame rows sorted by time (row[START]). */
    static Map<String, Object> summarize(List<long[]> rows) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("measure", "per frame, System.nanoTime on the render thread: ours = LOD session frame + Metal encode + chunk intake; frame = runTick start to the next; submit includes fenceWait");
        out.put("frames", rows.size());
        // Returning early avoids percentiles on an empty array, which would divide by zero and
        // index -1.
        if (rows.isEmpty()) return out;
        // Earliest start time; atSeconds offsets are measured from it.
        long first = rows.get(0)[START];

        long[] ours = new long[rows.size()];
        for (int i = 0; i < ours.length; i++) ours[i] = ours(rows.get(i));
        out.put("oursMs", percentiles(ours));
        // How many frames our work took longer than each budget.
        Map<String, Object> over = new LinkedHashMap<>();
        for (int budget : new int[]{1, 2, 4, 8, 16}) {
            int n = 0;
            for (long nanos : ours) {
                // The comparison is strict, so a frame of exactly 4 ms does not count as over the
                // 4 ms budget.
                if (nanos > budget * 1_000_000L) n++;
            }
            over.put(budget + "ms", n);
        }
        out.put("oursFramesOver", over);
        // The same thresholds over frames with no GC pause - the share of our
        // time that is not a collector's fault.
        Map<String, Object> overWithoutGc = new LinkedHashMap<>();
        // Stays 0 if every frame had a GC pause.
        long maxOursWithoutGcNanos = 0;
        for (int i = 0; i < ours.length; i++) {
            if (rows.get(i)[GC] == 0L) maxOursWithoutGcNanos = Math.max(maxOursWithoutGcNanos, ours[i]);
        }
        for (int budget : new int[]{1, 2, 4, 8, 16}) {
            int n = 0;
            for (int i = 0; i < ours.length; i++) {
                if (rows.get(i)[GC] != 0L) continue;
                if (ours[i] > budget * 1_000_000L) n++;
            }
            overWithoutGc.put(budget + "ms", n);
        }
        out.put("oursFramesOverWithoutGcPause", overWithoutGc);
        out.put("oursMaxMsWithoutGcPause", round(maxOursWithoutGcNanos / 1e6));
        // Where the above-4ms-without-GC frames go (LOD session plus command-buffer
        // encode, and their thread CPU time).
        List<Map<String, Object>> slowWithoutGc = new ArrayList<>();
        // Walks rows in time order, so the list holds the earliest 15 qualifying frames, not the
        // slowest ones.
        for (int i = 0; i < ours.length && slowWithoutGc.size() < TOP; i++) {
            long[] row = rows.get(i);
            if (row[GC] != 0L || ours[i] <= 4_000_000L) continue;
            Map<String, Object> slow = new LinkedHashMap<>();
            slow.put("atSeconds", round((row[START] - first) / 1e9));
            slow.put("oursMs", round(ours[i] / 1e6));
            slow.put("lodAndEncodeMs", round((row[LOD] + row[ENCODE]) / 1e6));
            slow.put("lodAndEncodeThreadCpuMs", round(row[OURS_CPU] / 1e6));
            slowWithoutGc.add(slow);
        }
        out.put("oursOver4MsWithoutGcPause", slowWithoutGc);

        Map<String, Object> stages = new LinkedHashMap<>();
        // The key order in this array is the key order of stagesMs in the output.
        for (int stage : new int[]{LOD, DIRTY, SETUP, SELECT, REQUEST, VISIBLE, UPLOAD, EVICT, CULL, FINISH, LOCK, ENCODE, INTAKE, OURS_CPU, TICK, CPU_RENDER, ACQUIRE, SUBMIT, WAIT, PRESENT, DRAWABLE}) {
            long[] values = new long[rows.size()];
            for (int i = 0; i < values.length; i++) values[i] = rows.get(i)[stage];
            stages.put(NAMES[stage], percentiles(values));
        }
        // Submit minus the fence wait: the cost of the call itself.
        long[] submitWithoutWait = new long[rows.size()];
        for (int i = 0; i < submitWithoutWait.length; i++) {
            // Clamped so a wait larger than the submit never gives a negative value.
            submitWithoutWait[i] = Math.max(0, rows.get(i)[SUBMIT] - rows.get(i)[WAIT]);
        }
        stages.put("submitWithoutWait", percentiles(submitWithoutWait));
        long[] lodOther = new long[rows.size()];
        for (int i = 0; i < lodOther.length; i++) lodOther[i] = lodOther(rows.get(i));
        stages.put("lodOther", percentiles(lodOther));
        out.put("stagesMs", stages);

        List<long[]> slowest = new ArrayList<>(rows);
        // Sorted by whole frame time, descending; topFrames reuses this list.
        slowest.sort(Comparator.comparingLong((long[] row) -> row[FRAME]).reversed());
        // Ceiling of 1% with at least one row: 250 rows gives (250+99)/100 = 3, and 50 rows gives
        // 1. The 0.1% line gives 1 for 250 rows.
        out.put("slowest1Percent", means(slowest.subList(0, Math.max(1, (rows.size() + 99) / 100))));
        out.put("slowest0.1Percent", means(slowest.subList(0, Math.max(1, (rows.size() + 999) / 1000))));
        out.put("all", means(rows));

        // The worst frames by our own cost and by frame time across the whole run.
        List<long[]> byOurs = new ArrayList<>(rows);
        // Sorted by our cost instead of frame time, so the two top lists can differ.
        byOurs.sort(Comparator.comparingLong(FrameCosts::ours).reversed());
        out.put("topOurs", listRows(byOurs.subList(0, Math.min(TOP, byOurs.size())), first));
        out.put("topFrames", listRows(slowest.subList(0, Math.min(TOP, slowest.size())), first));
        return out;
    }

    private static Map<String, Object> percentiles(long[] nanos) {
        // Sorts a clone so the caller's array keeps its row order; summarize indexes ours by row
        // afterwards.
        long[] sorted = nanos.clone();
        java.util.Arrays.sort(sorted);
        int n = sorted.length;
        long sum = 0;
        for (long value : sorted) sum += value;
        Map<String, Object> map = new LinkedHashMap<>();
        // Callers guarantee n > 0.
        map.put("mean", round(sum / 1e6 / n));
        map.put("p50", round(sorted[rank(n, 50)] / 1e6));
        map.put("p99", round(sorted[rank(n, 99)] / 1e6));
        map.put("p99.9", round(sorted[rank(n, 99.9)] / 1e6));
        map.put("max", round(sorted[n - 1] / 1e6));
        return map;
    }

    private static int rank(int n, double percent) {
        // Nearest-rank index: for n = 10, p50 gives ceil(5) - 1 = 4 and p99 gives ceil(9.9) - 1 =
        // 9. The clamp keeps small n in range.
        return Math.clamp((int) Math.ceil(percent / 100.0 * n) - 1, 0, n - 1);
    }

    private static Map<String, Object> means(List<long[]> rows) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("frames", rows.size());
        // Column 0 (START) is an absolute timestamp, so both loops start at 1.
        double[] sums = new double[FIELDS];
        int gcFrames = 0;
        double ours = 0;
        for (long[] row : rows) {
            for (int field = 1; field < FIELDS; field++) sums[field] += row[field];
            if (row[GC] > 0) gcFrames++;
            ours += ours(row);
        }
        // Guards against division by zero when the list is empty.
        int n = Math.max(1, rows.size());
        for (int field = 1; field < FIELDS; field++) {
            // GC and RESELECT are averaged as counts; all other columns are converted to
            // milliseconds.
            boolean count = field == GC || field == RESELECT;
            map.put(NAMES[field], round(count ? sums[field] / n : sums[field] / 1e6 / n));
        }
        map.put("ours", round(ours / 1e6 / n));
        // Computed from summed totals, so unlike the per-frame stage it is not clamped at 0.
        map.put("submitWithoutWait", round((sums[SUBMIT] - sums[WAIT]) / 1e6 / n));
        map.put("framesWithGcPause", gcFrames);
        return map;
    }

    private static List<Map<String, Object>> listRows(List<long[]> rows, long firstNanos) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (long[] row : rows) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("atSeconds", round((row[START] - firstNanos) / 1e9));
            map.put("ours", round(ours(row) / 1e6));
            for (int field = 1; field < FIELDS; field++) {
                boolean count = field == GC || field == RESELECT;
                // Counts are left unscaled, stored as doubles.
                map.put(NAMES[field], count ? (double) row[field] : round(row[field] / 1e6));
            }
            list.add(map);
        }
        return list;
    }

    private static double round(double value) {
        // Rounds to three decimals, so 1.23456 becomes 1.235.
        return Math.round(value * 1000) / 1000.0;
    }
}
