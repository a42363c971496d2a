package dev.alrarex.render.metal;

import dev.alrarex.dev.BenchStats;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.LongSupplier;

/**
 * CPU-side timing of the queue-touching half of each frame, exposed through the
 * bench stats service as the {@code queue} section.
 *
 * <p>Submit and wait figures are wall-clock durations of the submit call and of
 * its fence wait; they are not GPU execution times. LOD GPU times come from the
 * Metal command buffers. Each series keeps a fixed ring of samples, and the
 * report window is applied at report time from the sample timestamps.
 */
public final class QueueTimings {
    /** How many samples a series keeps. Power of two so indexing is a mask. */
    private static final int CAPACITY = 1 << 15;

    /** The report window in seconds, at least one; {@code -Dalrarex.benchSeconds=N} sets it. */
    private static final long WINDOW_NANOS
            = Math.max(1, Integer.getInteger("alrarex.benchSeconds", 0)) * 1_000_000_000L;

    /**
     * 32768 samples with two longs each is 512 KiB per series.
     */
    private static final Series END_SUBMIT = new Series();
    private static final Series END_WAIT = new Series();
    private static final Series LOD_SUBMIT = new Series();

    /** How long the LOD flush waits for its own submission. */
    private static final Series LOD_WAIT = new Series();

    /** GPU execution of our LOD command buffers. */
    private static final Series LOD_GPU = new Series();

    /** CPU time to encode and commit the LOD passes. */
    private static final Series LOD_ENCODE = new Series();

    /** Time spent in the native LOD call. */
    private static final Series LOD_NATIVE = new Series();

    /**
     * Routes submit samples to the LOD series or the frame-end series. Only the flag value at the
     * moment of each submit matters.
     */
    private static boolean lodFlush;
    private static volatile LongSupplier drawableNanos;

    /**
     * Per-frame sums. They accumulate until drainFrame adds them to a row and zeroes them.
     */
    private static long frameAcquire;
    private static long frameSubmit;
    private static long frameWait;
    private static long framePresent;
    private static long frameEncode;

    /** Time the CPU spent encoding this frame, measured with the encoder's own clock. */
    private static long frameEncodeCpu;
    private static LongSupplier encodeCpuClock;

    static {
        BenchStats.register(new BenchStats() {
            @Override
            public String name() {
                return "queue";
            }

            @Override
            public Map<String, Object> snapshot() {
                // Samples older than the window are excluded. So are samples overwritten in the
                // ring, whatever the window length.
                long since = System.nanoTime() - WINDOW_NANOS;
                Map<String, Object> values = new LinkedHashMap<>();
                values.put("measure",
                        "wall ms of RenderPearl submit() and of its fence wait "
                        + "(awaitSubmitCompletion), per submit; LOD GPU ms from the Metal "
                        + "command buffer's GPUStartTime/GPUEndTime; LOD encode is the CPU "
                        + "time to encode and commit the Metal pass");
                values.put("frameEndSubmitMs", END_SUBMIT.summary(since));
                values.put("frameEndWaitMs", END_WAIT.summary(since));
                values.put("lodFlushSubmitMs", LOD_SUBMIT.summary(since));
                values.put("lodFlushWaitMs", LOD_WAIT.summary(since));
                values.put("lodGpuMs", LOD_GPU.summary(since));
                values.put("lodEncodeMs", LOD_ENCODE.summary(since));
                values.put("lodNativeMs", LOD_NATIVE.summary(since));
                return values;
            }
        });
    }

    /**
     * Static-only holder.
     */
    private QueueTimings() {
    }

    /** Loads the class, which registers the bench stats section. */
    public static void init() {
    }

    static void lodFlush(boolean active) {
        lodFlush = active;
    }

    /** Record one {@code RenderPearl.submit} and its fence wait. */
    public static void submitted(long totalNanos, long waitNanos) {
        // One timestamp serves both series, so a submit and its wait fall in the same window.
        long now = System.nanoTime();
        (lodFlush ? LOD_SUBMIT : END_SUBMIT).add(now, totalNanos);
        (lodFlush ? LOD_WAIT : END_WAIT).add(now, waitNanos);
        frameSubmit += totalNanos;
        frameWait += waitNanos;
    }

    /** Source of the encoder's own CPU clock. */
    public static void timeEncodeCpu(LongSupplier clock) {
        encodeCpuClock = clock;
    }

    /** Encoder CPU-clock reading, or 0 when it is not wired. */
    static long encodeCpuNow() {
        // Read into a local once, so the null check and the call see the same clock.
        var clock = encodeCpuClock;
        return clock == null ? 0 : clock.getAsLong();
    }

    /** Add this encode's CPU self-time to the current frame's total. */
    static void lodEncodeCpu(long nanos) {
        frameEncodeCpu += nanos;
    }

    /** Register where a frame's summed {@code nextTexture()} time comes from. */
    static void drawableNanos(LongSupplier source) {
        drawableNanos = source;
    }

    /** Add duration of one {@code nextTexture()} call to the current frame's total. */
    public static void acquired(long nanos) {
        frameAcquire += nanos;
    }

    /** Add duration of one {@code presentTexture()}+{@code rotate()} pair to the current frame's total. */
    public static void presented(long nanos) {
        framePresent += nanos;
    }

    /** Add the per-frame totals into the caller's row, then reset them. */
    public static void drainFrame(long[] row, int acquire, int submit, int wait, int present, int encode,
            int drawable, int encodeCpu) {
        // Values are added into row rather than assigned, so a row can span several frames. The
        // indices choose the columns.
        row[encodeCpu] += frameEncodeCpu;
        frameEncodeCpu = 0;
        LongSupplier drawables = drawableNanos;
        if (drawables != null) {
            row[drawable] += drawables.getAsLong();
        }
        row[acquire] += frameAcquire;
        row[submit] += frameSubmit;
        row[wait] += frameWait;
        row[present] += framePresent;
        row[encode] += frameEncode;
        frameEncode = 0;
        frameAcquire = framePresent = frameWait = frameSubmit = 0;
    }

    /** A finished LOD command buffer's GPU execution time, in milliseconds. */
    static void lodGpu(double milliseconds) {
        // Stored as nanoseconds: 1.2345678 ms becomes 1234568 ns.
        LOD_GPU.add(System.nanoTime(), Math.round(milliseconds * 1e6));
    }

    /** Time spent inside the native LOD call. */
    static void lodNative(long nanos) {
        LOD_NATIVE.add(System.nanoTime(), nanos);
    }

    /** Encode time only, without the fence wait. */
    static void lodEncode(long nanos) {
        LOD_ENCODE.add(System.nanoTime(), nanos);
        frameEncode += nanos;
    }

    /**
     * Mean milliseconds and sample count of the LOD GPU times recorded at or
     * after {@code sinceNanos}.
     */
    public static double[] lodGpuSince(long sinceNanos) {
        return LOD_GPU.meanSince(sinceNanos);
    }

    /** One timestamped ring of samples. */
    private static final class Series {
        private final long[] at = new long[CAPACITY];
        private final long[] nanos = new long[CAPACITY];
        private long count;

        void add(long now, long value) {
            // count is the total ever added. The mask keeps the slot in range, so the oldest
            // sample is overwritten: the 32769th add lands back in slot 0.
            int slot = (int) (count++ & (CAPACITY - 1));
            at[slot] = now;
            nanos[slot] = value;
        }

        /** Mean in milliseconds and count of the kept samples taken at or after {@code since}. */
        double[] meanSince(long since) {
            // Before the ring fills, only the first count slots hold samples. Order does not
            // matter, because the filter is by timestamp.
            int available = (int) Math.min(count, CAPACITY);
            long total = 0;
            int n = 0;
            for (int i = 0; i < available; i++) {
                if (at[i] < since) {
                    continue;
                }
                total += nanos[i];
                n++;
            }
            // With no matching samples, the result is {0, 0}.
            return new double[] {n == 0 ? 0 : (total / 1e6) / n, n};
        }

        Map<String, Object> summary(long since) {
            int available = (int) Math.min(count, CAPACITY);
            long[] values = new long[available];
            int n = 0;
            for (int i = 0; i < available; i++) {
                if (at[i] >= since) {
                    values[n++] = nanos[i];
                }
            }
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("samples", n);
            if (n == 0) {
                return out;
            }
            long[] sorted = Arrays.copyOf(values, n);
            Arrays.sort(sorted);
            long total = 0;
            for (long value : sorted) {
                total += value;
            }
            out.put("mean", round(total / 1e6 / n));
            out.put("p50", round(sorted[rank(n, 50)] / 1e6));
            out.put("p95", round(sorted[rank(n, 95)] / 1e6));
            out.put("p99", round(sorted[rank(n, 99)] / 1e6));
            out.put("max", round(sorted[n - 1] / 1e6));
            return out;
        }

        /** Nearest-rank percentile index. {@code n} is never zero here. */
        private static int rank(int n, int percent) {
            // Example: n = 10 gives p95 index ceil(9.5) - 1 = 9 and p50 index 4. n = 1 gives index
            // 0 for every percent.
            return Math.max(0, (int) Math.ceil(percent / 100.0 * n) - 1);
        }

        private static double round(double value) {
            // Three decimals: 1.23456 becomes 1.235.
            return Math.round(value * 1000) / 1000.0;
        }
    }
}
