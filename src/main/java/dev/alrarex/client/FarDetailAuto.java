package dev.alrarex.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The far ring's detail automaton: the AUTO policy of far detail. GPU time per frame goes
 * in, at most one rung change per update comes out.
 *
 * <p>It coarsens after consecutive measurement windows whose median GPU time exceeds the
 * frame budget, and refines after windows have stayed light for the finer rung's dwell.
 * After every measured change the step cost between the two rungs is learned, and a
 * refinement must predict that the finer median still clears the budget by a margin. A
 * refinement that is coarsened again soon after doubles that rung's dwell, up to a cap;
 * one that holds halves it again.</p>
 *
 * <p>The automaton is pure: it does no IO, holds no Minecraft types, and is driven by
 * explicit nanosecond timestamps.</p>
 */
final class FarDetailAuto {

    /** One rung of the ladder: a detail factor and a distance in blocks. */
    record Level(double factor, double distanceBlocks) {
        /** Status and dump token: "full", "2@4096", "3@1024". */
        String label() {
            // Any factor of 1 or less reads as full detail, whatever its distance.
            if (factor <= 1.0) return "full";
            // Whole factors print without a decimal, so 2.0 gives "2" and 2.5 stays "2.5".
            String f = factor == Math.rint(factor)
                    ? String.valueOf((int) factor) : String.valueOf(factor);
            // The distance is truncated to whole blocks in the label.
            return f + "@" + (int) distanceBlocks;
        }
    }

    /** The ladder, finest first: full detail and four rungs above it. */
    static final List<Level> LADDER = List.of(
            new Level(1.0, 0.0),
            new Level(2.0, 4096.0),
            new Level(2.0, 2048.0),
            new Level(2.0, 1024.0),
            new Level(3.0, 1024.0));

    /** Launch level. */
    static final int BALANCED = 2;

    /** Length of one measurement window. */
    static final long WINDOW_NANOS = 500_000_000L;

    /** Minimum GPU samples a window needs for its median to count; shorter windows are discarded. */
    static final int MIN_WINDOW_FRAMES = 8;

    /**
     * Consecutive heavy windows required before a coarsening step: a single heavy median is
     * treated as noise, two in a row as a trend.
     */
    static final int HEAVY_WINDOWS = 2;

    /** A window is light when its median is at most this fraction of the budget. */
    static final double LIGHT = 0.85;

    /**
     * With a learned step cost, a refinement additionally has to predict the finer median
     * under this fraction of the budget.
     */
    static final double REFINE_MARGIN = 0.95;

    /** Settle floor: the earliest a change may count as settled. */
    static final long SETTLE_MIN_NANOS = 500_000_000L;

    /** Settle cap: after this a change counts as settled even if the selection is not complete. */
    static final long SETTLE_MAX_NANOS = 5_000_000_000L;

    /** Default dwell: how long windows must stay light before refining to a rung. */
    static final long DWELL_NANOS = 5_000_000_000L;

    /** Ceiling for the dwell after repeated bounces. */
    static final long MAX_DWELL_NANOS = 60_000_000_000L;

    /** A refinement coarsened again within this time is a bounce: double that rung's dwell. */
    static final long BOUNCE_NANOS = 15_000_000_000L;

    /**
     * Largest gap between updates still counted as time at the current rung; longer gaps
     * restart the window.
     */
    static final long GAP_NANOS = 1_000_000_000L;

    private static final int MAX_SAMPLES = 1024;
    private static final int MAX_HISTORY = 4096;
    private static final long NONE = Long.MIN_VALUE;

    /** A committed level change and the reason, for status and dumps. */
    record Change(long nanos, int from, int to, double p50Ms, String reason) {}

    /** One decision window: the level it measured and its median GPU time. */
    record Window(long endNanos, int level, double p50Ms, int frames) {}

    private final double targetFps;
    private final long budgetNanos;
    private final Consumer<String> log;

    private int level;
    private final int startLevel;

    // window accumulation
    private final long[] samples = new long[MAX_SAMPLES];
    private final long[] sorted = new long[MAX_SAMPLES];
    private int count;
    private long windowStart;
    private long lastUpdate = NONE;

    // decision state
    private int heavyStreak;             // consecutive windows over budget (coarsening debounce)
    private long lightSince = NONE;      // first instant of the current streak of light windows
    private long lastChange;
    private boolean settled = true;      // true when the current level is being measured
    private double costBefore = Double.NaN;
    private int costFrom = -1;           // last change's from-level, -1 when not to be learned
    private final double[] cost;         // learned step cost of each rung over the next coarser
    private final long[] refineDwell;    // dwell before refining to each rung
    private final long[] refinedAt;      // when each rung was last refined to (NONE: not armed)
    private final long[] nanosAt;        // time spent at each rung; long gaps excluded

    // recording
    private final List<Change> changes = new ArrayList<>();
    private final List<Window> windows = new ArrayList<>();
    private final List<Long> settleNanos = new ArrayList<>();
    private double lastP50Ms = Double.NaN;

    FarDetailAuto(double targetFps, int startLevel, long now, Consumer<String> log) {
        // Written as a negation so NaN is rejected along with zero and negatives.
        if (!(targetFps > 0.0) || Double.isInfinite(targetFps)) {
            throw new IllegalArgumentException("Target FPS " + targetFps);
        }
        if (startLevel < 0 || startLevel >= LADDER.size()) {
            throw new IllegalArgumentException("Rung " + startLevel);
        }
        this.targetFps = targetFps;
        // Example: 60 FPS gives 16,666,667 ns.
        this.budgetNanos = Math.round(1_000_000_000.0 / targetFps);
        this.log = log;
        this.level = startLevel;
        this.startLevel = startLevel;
        this.windowStart = now;
        // Starting four bounce times (60 s) back, which equals the dwell cap, so the launch never
        // counts as a recent change against any dwell.
        this.lastChange = now - BOUNCE_NANOS * 4;
        this.cost = new double[LADDER.size()];
        Arrays.fill(cost, Double.NaN);
        this.refineDwell = new long[LADDER.size()];
        Arrays.fill(refineDwell, DWELL_NANOS);
        this.refinedAt = new long[LADDER.size()];
        Arrays.fill(refinedAt, NONE);
        this.nanosAt = new long[LADDER.size()];
    }

    int level() { return level; }
    Level current() { return LADDER.get(level); }
    double targetFps() { return targetFps; }
    long budgetNanos() { return budgetNanos; }
    /** Learned GPU cost of this rung over the next coarser one; NaN until measured. */
    double cost(int fromLevel) { return cost[fromLevel]; }
    /** Dwell required before refining to this rung; {@link #DWELL_NANOS} when fresh. */
    long refineDwell(int level) { return refineDwell[level]; }
    boolean settled() { return settled; }
    List<Change> changes() { return changes; }

    /**
     * Restart the measurement window and streaks without recording or crediting anything,
     * for interruptions that should carry no penalty.
     */
    void hold(long now) {
        restartWindow(now);
        heavyStreak = 0;
        lightSince = NONE;
        // Clearing the last update makes the next update credit no elapsed time.
        lastUpdate = NONE;
    }

    /** Buffer one frame's GPU time (nanoseconds); dropped if the buffer is full. */
    void sample(long gpuNanos) {
        // Non-positive readings are ignored. Once the buffer is full, later frames are dropped
        // until the window restarts.
        if (gpuNanos <= 0 || count == MAX_SAMPLES) return;
        samples[count++] = gpuNanos;
    }

    /**
     * Credit elapsed time to the current rung and run the control law. Call once per frame
     * (samples may arrive any time before it).
     *
     * @return true when a level change was made; the caller applies the new level.
     */
    boolean update(long now, int radiusBlocks, boolean applied, int missing) {
        // The whole gap is excluded from the time at any rung, and the streaks are dropped as
        // well.
        if (lastUpdate != NONE && now - lastUpdate > GAP_NANOS) {
            // Long pause: the gap is not counted and the window starts over.
            restartWindow(now);
            heavyStreak = 0;
            lightSince = NONE;
        } else if (lastUpdate != NONE) {
            // Time since the previous update goes to the rung held during it, before any change
            // below.
            nanosAt[level] += now - lastUpdate;
        }
        lastUpdate = now;

        // A rung with no effect at this radius is never held: step to the nearest effective finer one.
        if (!effective(level, radiusBlocks)) {
            // This loop ends because full detail is always effective. If no finer rung is
            // effective, the result is full detail.
            int to = finer(level, radiusBlocks);
            // The median is NaN because no window was measured, so this step's cost is never
            // learned.
            change(now, to, Double.NaN,
                    "rung beyond the " + radiusBlocks + "-block radius");
            return true;
        }

        if (!settled) {
            long since = now - lastChange;
            // Settled once the floor has passed and the selection is installed with nothing
            // missing, or at the cap regardless.
            if (since >= SETTLE_MIN_NANOS && (since >= SETTLE_MAX_NANOS || (applied && missing <= 0))) {
                settled = true;
                settleNanos.add(since);
                if (since >= SETTLE_MAX_NANOS) {
                    // Settled only by the cap: the step's cost is not learned.
                    costFrom = -1;
                    log.accept(String.format(Locale.ROOT,
                            "Far detail auto: %s not settled after %.1f s (%s, %d tiles"
                                    + " missing); measuring anyway",
                            current().label(), since / 1_000_000_000.0,
                            applied ? "selection installed" : "selection not installed",
                            missing));
                }
            }
            // While unsettled, every update discards the buffered samples, so no window spans the
            // transition.
            restartWindow(now); // measure the settled level, not the transition
            return false;
        }

        // The window is still under 500 ms.
        if (now - windowStart < WINDOW_NANOS) return false;

        int n = count;
        // Captured before the restart below moves windowStart to now.
        long streakStart = windowStart;
        if (n < MIN_WINDOW_FRAMES) {
            // Too few GPU samples for a credible median: discard the window.
            restartWindow(now);
            return false;
        }
        long median = median(n);
        restartWindow(now);

        // Record the window against the rung that produced it.
        double p50Ms = median / 1_000_000.0;
        lastP50Ms = p50Ms;
        // The oldest window is dropped once 4096 are kept. Reports can then only cover the
        // retained span.
        if (windows.size() == MAX_HISTORY) windows.remove(0);
        windows.add(new Window(now, level, p50Ms, n));
        learn(median);
        // A refinement that held for the bounce time was not a bounce: halve that rung's
        // dwell, down to the default.
        for (int i = 0; i < LADDER.size(); i++) {
            // The armed refinement held if the automaton is still at that rung or finer, and the
            // bounce time has passed.
            if (refinedAt[i] != NONE && now - refinedAt[i] >= BOUNCE_NANOS && level <= i) {
                refinedAt[i] = NONE;
                // Dwell halves back from 60 to 30, 15, 7.5, then stops at the 5 s floor.
                refineDwell[i] = Math.max(DWELL_NANOS, refineDwell[i] / 2);
            }
        }

        // A median exactly at the budget is not heavy.
        boolean heavy = median > budgetNanos;
        heavyStreak = heavy ? heavyStreak + 1 : 0;
        int coarser = coarser(level, radiusBlocks);
        // At the coarsest effective rung, heavy windows only keep the streak growing.
        if (heavy && heavyStreak >= HEAVY_WINDOWS && coarser >= 0) {
            // Coarsening a rung refined to within the bounce time doubles its dwell, up to the cap.
            if (refinedAt[level] != NONE && now - refinedAt[level] < BOUNCE_NANOS) {
                // Dwell doubles from 5 to 10, 20, 40, then stops at 60 s. The cap keeps the
                // doubling from growing.
                refineDwell[level] = Math.min(MAX_DWELL_NANOS, refineDwell[level] * 2);
            }
            // Disarmed so this coarsening cannot later be credited as a held refinement.
            refinedAt[level] = NONE;
            change(now, coarser, median, String.format(Locale.ROOT,
                    "GPU p50 %.2f ms over the %.2f ms budget for %d windows",
                    p50Ms, budgetNanos / 1e6, heavyStreak));
            return true;
        }

        // Refine once windows have stayed light, and the last change lies, at least the
        // finer rung's dwell back.
        int finer = level == 0 ? -1 : finer(level, radiusBlocks);
        double stepCost = finer < 0 ? Double.NaN : cost[finer];
        // Example at 60 FPS (16.67 ms budget): a window is light at or under 14.17 ms. With a
        // learned 3 ms step, a 13 ms median predicts 16 ms, which is over the 15.83 ms margin, so
        // the window is not light.
        boolean light = finer >= 0 && median <= LIGHT * budgetNanos
                && (Double.isNaN(stepCost) || median + stepCost <= REFINE_MARGIN * budgetNanos);
        if (!light) {
            lightSince = NONE;
            return false;
        }
        // The streak starts at the first light window's start, not its end, so that window's half
        // second counts toward the dwell.
        if (lightSince == NONE) lightSince = streakStart;
        long dwell = refineDwell[finer];
        // Both the light streak and the time since the last change of either kind must reach the
        // finer rung's dwell.
        if (now - lightSince < dwell || now - lastChange < dwell) return false;
        change(now, finer, median, String.format(Locale.ROOT,
                "GPU p50 %.2f ms, at most %.0f%% of the %.2f ms budget for %.1f s%s",
                p50Ms, LIGHT * 100.0, budgetNanos / 1e6,
                (now - lightSince) / 1_000_000_000.0,
                Double.isNaN(stepCost) ? ""
                        : String.format(Locale.ROOT, "; the step costs %.2f ms", stepCost / 1e6)));
        // Armed after change(), which leaves refinedAt untouched; a coarsening within the bounce
        // time doubles this rung's dwell.
        refinedAt[finer] = now;
        return true;
    }

    /** A rung has an effect at a radius when its distance lies inside it; full detail always does. */
    static boolean effective(int level, int radiusBlocks) {
        // The distance must be strictly inside the radius. For example, the 4096 rung has no
        // effect at a 4096-block radius.
        return level == 0 || LADDER.get(level).distanceBlocks() < radiusBlocks;
    }

    /** Next effective coarser rung, or -1 if there is none. */
    static int coarser(int level, int radiusBlocks) {
        for (int i = level + 1; i < LADDER.size(); i++) {
            if (effective(i, radiusBlocks)) return i;
        }
        return -1;
    }

    /** Nearest effective finer rung, or full detail if there is none. */
    static int finer(int level, int radiusBlocks) {
        // The loop stops above 0 because full detail is returned unconditionally after it.
        for (int i = level - 1; i > 0; i--) {
            if (effective(i, radiusBlocks)) return i;
        }
        return 0;
    }

    /** Switches to a rung, recording the change and arming the step-cost measurement. */
    private void change(long now, int to, double medianNanos, String reason) {
        int from = level;
        Change c = new Change(now, from, to, medianNanos / 1e6, reason);
        // The oldest change is dropped at the cap. levelAt then starts from the oldest retained
        // change.
        if (changes.size() == MAX_HISTORY) changes.remove(0);
        changes.add(c);
        log.accept(String.format(Locale.ROOT, "Far detail auto: %s -> %s (%s): %s",
                LADDER.get(from).label(), LADDER.get(to).label(),
                to > from ? "coarser" : "finer", reason));
        level = to;
        lastChange = now;
        settled = false;
        heavyStreak = 0;
        lightSince = NONE;
        costBefore = medianNanos;
        // Changes without a measured median arm nothing. These include the radius-forced steps,
        // whose median is NaN.
        costFrom = Double.isNaN(medianNanos) ? -1 : from;
        restartWindow(now);
    }

    /**
     * Learns the step cost of the last change from the first full window after it, averaged
     * with the earlier measurement of the same step.
     */
    private void learn(long medianNanos) {
        if (costFrom < 0) return;
        int from = costFrom;
        costFrom = -1;
        // The cost belongs to the finer rung of the pair, whichever way the step went. Coarsening
        // measures before minus after, and refining measures after minus before. A negative result
        // is clamped to zero.
        int finer = Math.min(from, level);
        int coarser = Math.max(from, level);
        double observed = Math.max(0.0, from == finer
                ? costBefore - medianNanos : medianNanos - costBefore);
        // This is a running average that gives the newest step half the weight. For example, a
        // stored 4 ms and an observed 2 ms give 3 ms.
        cost[finer] = Double.isNaN(cost[finer]) ? observed : (cost[finer] + observed) / 2.0;
        log.accept(String.format(Locale.ROOT,
                "Far detail auto: %s costs %.2f ms over %s (this change %.2f ms, settled in %.1f s)",
                LADDER.get(finer).label(), cost[finer] / 1e6, LADDER.get(coarser).label(),
                observed / 1e6,
                settleNanos.isEmpty() ? 0.0 : settleNanos.getLast() / 1_000_000_000.0));
    }

    private void restartWindow(long now) {
        count = 0;
        windowStart = now;
    }

    private long median(int n) {
        System.arraycopy(samples, 0, sorted, 0, n);
        Arrays.sort(sorted, 0, n);
        // For an even count this takes the lower middle value, e.g. index 3 of 8 samples.
        return sorted[(n - 1) / 2]; // lower median
    }

    // ---- reporting ---------------------------------------------------------------------

    /** Rung in effect at {@code nanos}, as far as the change history reaches. */
    int levelAt(long nanos) {
        // Before the first recorded change the rung was that change's origin. With no history, the
        // current rung has held all along.
        int at = changes.isEmpty() ? level : changes.getFirst().from();
        for (Change c : changes) {
            if (c.nanos() > nanos) break;
            at = c.to();
        }
        return at;
    }

    /** One status line. */
    String statusLine() {
        StringBuilder sb = new StringBuilder(String.format(Locale.ROOT,
                "Far detail auto: at %s, last GPU p50 %.2f ms of %.2f (%.0f FPS), %d changes;"
                        + " time at",
                current().label(), lastP50Ms, budgetNanos / 1e6, targetFps, changes.size()));
        for (int i = 0; i < LADDER.size(); i++) {
            sb.append(String.format(Locale.ROOT, " %s %.0f s",
                    LADDER.get(i).label(), nanosAt[i] / 1e9));
        }
        return sb.toString();
    }

    /** Report for the interval from {@code from} to {@code to}, plus session totals. */
    Map<String, Object> report(long from, long to) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("targetFps", targetFps);
        out.put("budgetMs", r(budgetNanos / 1e6));
        List<String> ladder = new ArrayList<>();
        for (Level l : LADDER) ladder.add(l.label());
        out.put("ladder", ladder);
        out.put("startLevel", LADDER.get(startLevel).label());
        out.put("levelNow", current().label());
        out.put("settledNow", settled);

        // Seconds at each rung within the interval, from the change history.
        double[] seconds = new double[LADDER.size()];
        int at = levelAt(from);
        long t = from;
        List<Map<String, Object>> inWindow = new ArrayList<>();
        for (Change c : changes) {
            // A change exactly at the interval start is already reflected by levelAt(from). One
            // exactly at the end is included.
            if (c.nanos() <= from) continue;
            if (c.nanos() > to) break;
            seconds[at] += (c.nanos() - t) / 1e9;
            t = c.nanos();
            at = c.to();
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("atS", r((c.nanos() - from) / 1e9));
            m.put("from", LADDER.get(c.from()).label());
            m.put("to", LADDER.get(c.to()).label());
            m.put("p50Ms", Double.isNaN(c.p50Ms()) ? null : r(c.p50Ms()));
            m.put("reason", c.reason());
            inWindow.add(m);
        }
        // The remaining span up to the interval end goes to the last rung reached.
        seconds[at] += (to - t) / 1e9;

        Map<String, Object> window = new LinkedHashMap<>();
        Map<String, Object> time = new LinkedHashMap<>();
        for (int i = 0; i < LADDER.size(); i++) {
            if (seconds[i] > 0) time.put(LADDER.get(i).label(), r(seconds[i]));
        }
        window.put("secondsAtLevel", time);
        window.put("changes", inWindow.size());
        window.put("changeList", inWindow);
        // Median GPU times of the windows that ended in the interval, per rung.
        Map<String, Object> medians = new LinkedHashMap<>();
        for (int i = 0; i < LADDER.size(); i++) {
            List<Double> values = new ArrayList<>();
            for (Window w : windows) {
                if (w.level() == i && w.endNanos() > from && w.endNanos() <= to) {
                    values.add(w.p50Ms());
                }
            }
            if (values.isEmpty()) continue;
            values.sort(null);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("windows", values.size());
            // This is the lower median of the window medians, matching median().
            m.put("p50OfWindowMediansMs", r(values.get((values.size() - 1) / 2)));
            m.put("minMs", r(values.getFirst()));
            m.put("maxMs", r(values.getLast()));
            medians.put(LADDER.get(i).label(), m);
        }
        window.put("gpuWindowMedians", medians);
        out.put("window", window);

        Map<String, Object> session = new LinkedHashMap<>();
        Map<String, Object> total = new LinkedHashMap<>();
        for (int i = 0; i < LADDER.size(); i++) {
            if (nanosAt[i] > 0) total.put(LADDER.get(i).label(), r(nanosAt[i] / 1e9));
        }
        session.put("secondsAtLevel", total);
        session.put("changes", changes.size());
        long settleMax = 0;
        long settleSum = 0;
        for (long s : settleNanos) {
            settleMax = Math.max(settleMax, s);
            settleSum += s;
        }
        session.put("settleMeanS",
                settleNanos.isEmpty() ? null : r(settleSum / 1e9 / settleNanos.size()));
        session.put("settleMaxS", settleNanos.isEmpty() ? null : r(settleMax / 1e9));
        Map<String, Object> costs = new LinkedHashMap<>();
        for (int i = 0; i < LADDER.size(); i++) {
            if (!Double.isNaN(cost[i])) costs.put(LADDER.get(i).label(), r(cost[i] / 1e6));
        }
        session.put("learnedStepCostMs", costs);
        out.put("session", session);
        return out;
    }

    private static double r(double v) {
        // Rounds to three decimals, e.g. 16.6666667 becomes 16.667.
        return Math.round(v * 1000.0) / 1000.0;
    }
}
