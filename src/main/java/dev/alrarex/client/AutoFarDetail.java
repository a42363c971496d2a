package dev.alrarex.client;

import dev.alrarex.VoxelClient;
import dev.alrarex.dev.BenchStats;

import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The far-detail auto controller, wired in through the dev flag {@code -Dalrarex.lodFarDetail}:
 * it watches the GPU frame time and moves along the far-LOD quality ladder toward a target FPS,
 * only while a shader pack draws the LODs.
 *
 * <ul>
 *   <li>{@code =auto} / {@code =auto:<fps>} holds the frame rate (default 60 FPS) and reports to BENCH.</li>
 *   <li>{@code =sweep} forces rungs of the ladder instead of running the controller.</li>
 * </ul>
 *
 * <p>The decision logic is {@link FarDetailAuto}; this class is the wiring. The LOD passes read
 * their values through {@link #farFactor}/{@link #farDistance}.
 */
public final class AutoFarDetail {
    /** Frame rate held by a plain {@code auto}. */
    static final double DEFAULT_TARGET_FPS = 60.0;
    /** Lowest accepted target frame rate. */
    static final double MIN_TARGET_FPS = 20.0;
    /** Highest accepted target frame rate. */
    static final double MAX_TARGET_FPS = 240.0;

    /** How often the controller's status line is logged. */
    private static final long STATUS_NANOS = 30_000_000_000L;
    /** Optional bounded measurement window for {@code =auto} in seconds (0 = since install). */
    private static final int BENCH_SECONDS = Integer.getInteger("alrarex.benchSeconds", 0);

    private static final String SPEC = System.getProperty("alrarex.lodFarDetail", "").trim().toLowerCase(Locale.ROOT);
    /**
     * Parsed once at class load. It is NaN unless the spec starts with auto, and then install()
     * never starts the controller.
     */
    private static final double TARGET_FPS = parseTarget(SPEC, message -> VoxelClient.LOGGER.warn(message));

    /**
     * {@code -Dalrarex.lodFarDetail=sweep}: a benchmark driver, not the controller. Rungs of the
     * ladder are forced through {@link #force}, and their factor and distance are handed out while
     * a shader pack draws the LODs.
     */
    static final boolean SWEEP = SPEC.equals("sweep");

    /**
     * Stays null under the sweep, because install() returns first. active() is then false, and the
     * controller branches fall back to the configured values.
     */
    private static FarDetailAuto controller;
    private static GpuFrameClock clock;
    /** Set once the GPU clock fails to start; the configured far detail then applies. */
    private static boolean failed;
    private static long installedNanos;
    private static long lastStatus;

    /** Sweep state: the forced rung, a pending change, and whether the renderer reported it applied. */
    private static int forced = -1;
    private static boolean forcedChanged;
    private static boolean sweepApplied;
    /** The missing count the renderer last reported under the sweep; -1 before the first report. */
    private static int sweepMissing = -1;

    private AutoFarDetail() {}

    /**
     * The target frame rate, or {@code NaN} when the spec does not ask for the controller.
     * {@code auto} holds {@link #DEFAULT_TARGET_FPS}; {@code auto:<fps>} holds the given rate;
     * an {@code auto:} value that is not a rate in range is warned about and falls back to the default.
     */
    static double parseTarget(String spec, Consumer<String> warn) {
        // A null spec counts as empty and gives NaN. Trimming and lowercasing here means callers
        // may pass the raw text.
        String value = spec == null ? "" : spec.trim().toLowerCase(Locale.ROOT);
        if (!value.equals("auto") && !value.startsWith("auto:")) return Double.NaN;
        if (!value.equals("auto")) {
            try {
                // For example, "auto:144" gives 144. "auto:10" is out of range and "auto:abc"
                // fails to parse; both warn and give 60.
                double fps = Double.parseDouble(value.substring("auto:".length()));
                if (fps >= MIN_TARGET_FPS && fps <= MAX_TARGET_FPS) return fps;
            } catch (NumberFormatException ignored) {
                // fall through to the warning
            }
        } else {
            return DEFAULT_TARGET_FPS;
        }
        // The warning quotes the spec exactly as it was passed in.
        warn.accept("Far detail auto: target \"" + spec + "\" is not a frame rate between "
                + (int) MIN_TARGET_FPS + " and " + (int) MAX_TARGET_FPS + "; using " + (int) DEFAULT_TARGET_FPS);
        return DEFAULT_TARGET_FPS;
    }

    /** Starts the controller when the spec asks for it; under the sweep, the sweep's driver instead. */
    static void install() {
        if (SWEEP) {
            FarDetailSweepDev.install();
            return;
        }
        // Idempotent: a second call leaves the running controller alone.
        if (Double.isNaN(TARGET_FPS) || controller != null) return;
        installedNanos = System.nanoTime();
        lastStatus = installedNanos;
        controller = new FarDetailAuto(TARGET_FPS, FarDetailAuto.BALANCED, installedNanos, VoxelClient.LOGGER::info);
        StringBuilder ladder = new StringBuilder();
        for (FarDetailAuto.Level level : FarDetailAuto.LADDER) {
            ladder.append(ladder.isEmpty() ? "" : ", ").append(level.label());
        }
        VoxelClient.LOGGER.info(String.format(Locale.ROOT,
                "Far detail auto: on (dev flag), target %.0f FPS = %.2f ms of GPU per frame, rungs [%s], starting at %s; only while a shader pack draws the LODs",
                TARGET_FPS, controller.budgetNanos() / 1.0e6, ladder, controller.current().label()));
        BenchStats.register(new BenchStats() {
            @Override public String name() { return "farDetailAuto"; }
            @Override public Map<String, Object> snapshot() {
                long now = System.nanoTime();
                // With alrarex.benchSeconds=30 the report covers only the last 30 s (now minus
                // 30e9 ns); with 0 it covers everything since install.
                long from = BENCH_SECONDS > 0 ? now - (long) BENCH_SECONDS * 1_000_000_000L : installedNanos;
                return controller.report(from, now);
            }
        });
    }

    /** True once the controller runs and its GPU clock has not failed. */
    static boolean active() {
        return controller != null && !failed;
    }

    /** Render-thread frame start: bracket the frame's GPU work with a timestamp query. */
    public static void renderFrameStart() {
        if (!active()) return;
        try {
            // The clock is made lazily on the first active frame. LinkageError is caught as well,
            // so a missing GPU timer API fails once, sets failed for good and leaves the
            // configured far detail in effect.
            if (clock == null) clock = GpuFrameClock.create();
            clock.begin();
        } catch (RuntimeException | LinkageError error) {
            failed = true;
            VoxelClient.LOGGER.warn("Far detail auto: no GPU timestamps ({}); the far detail setting applies",
                    error.toString());
        }
    }

    /** Closes the frame's GPU bracket. Skipped once failed. */
    public static void frameGpuEnd() {
        // Nothing is ended before the first begin, or after a failure.
        if (clock != null && !failed) clock.end();
    }

    /**
     * Per-frame update: feeds the GPU timings to the controller and applies its decision, or
     * reports the sweep's installed state.
     *
     * @param pack              whether a shader pack drew the LODs this frame (the controller's gate)
     * @param radiusBlocks      the far ring's reach
     * @param installedFactor   the far detail the renderer reports it is actually drawing with
     * @param installedDistance the far distance the renderer reports it is actually drawing with
     * @param missing           the renderer's missing count
     * @return whether the settings just changed
     */
    static boolean frame(boolean pack, int radiusBlocks, double installedFactor,
                         double installedDistance, int missing) {
        if (SWEEP) {
            FarDetailAuto.Level level = forced < 0 ? null : FarDetailAuto.LADDER.get(forced);
            // Exact equality: the renderer must report the forced rung's own values. Until the
            // first force, level is null and nothing counts as applied.
            sweepApplied = pack && level != null
                    && installedFactor == level.factor() && installedDistance == level.distanceBlocks();
            sweepMissing = missing;
            // The change flag is consumed, so each force is reported by one frame only.
            boolean changed = forcedChanged;
            forcedChanged = false;
            return changed;
        }
        if (!active() || clock == null) return false;
        // Only pack frames are marked. Polling runs on every active frame, so timings that have
        // finished still reach the controller.
        if (pack) clock.mark();
        clock.poll(controller::sample);
        if (!pack) return false;
        long now = System.nanoTime();
        if (!LodStatus.fullCoverage()) {
            // Settings are only judged on frames with full LOD coverage; hold the controller until then.
            controller.hold(now);
            return false;
        }
        FarDetailAuto.Level level = controller.current();
        // Tells the controller whether the renderer is already drawing its current rung.
        boolean applied = installedFactor == level.factor() && installedDistance == level.distanceBlocks();
        boolean changed = controller.update(now, radiusBlocks, applied, missing);
        // The status line is logged at most once per 30 s.
        if (now - lastStatus >= STATUS_NANOS) {
            lastStatus = now;
            VoxelClient.LOGGER.info(controller.statusLine());
        }
        return changed;
    }

    /**
     * The far-detail multiplier the meshers use: the sweep's forced rung or the controller's
     * current rung while a shader pack draws the LODs, else the configured value.
     */
    static double farFactor(boolean pack, double configured) {
        // Forced is -1 until the first force, and then the configured value applies.
        if (pack && SWEEP && forced >= 0) return FarDetailAuto.LADDER.get(forced).factor();
        return pack && active() ? controller.current().factor() : configured;
    }

    /**
     * The far distance the meshers use: the sweep's forced rung or the controller's current rung
     * while a shader pack draws the LODs, else the configured value.
     */
    static double farDistance(boolean pack, double configured) {
        if (pack && SWEEP && forced >= 0) return FarDetailAuto.LADDER.get(forced).distanceBlocks();
        return pack && active() ? controller.current().distanceBlocks() : configured;
    }

    /** Forces a ladder rung under the sweep; the next {@link #frame} reports the change. */
    static void force(int rung) {
        // rung must be a valid LADDER index, because it is later read unchecked. Forcing the same
        // rung again changes nothing.
        if (!SWEEP || rung == forced) return;
        forced = rung;
        forcedChanged = true;
        // Cleared so that sweepSettled() waits for a frame that confirms the new rung.
        sweepApplied = false;
    }

    /** Whether the newest forced rung is installed in the renderer and nothing is missing. */
    static boolean sweepSettled() {
        // Stays false until the first frame report, since sweepMissing starts at -1.
        return sweepApplied && sweepMissing == 0;
    }
}
