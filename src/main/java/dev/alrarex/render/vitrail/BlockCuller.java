package dev.alrarex.render.vitrail;

import dev.alrarex.VoxelClient;
import dev.alrarex.lod.TileKey;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs the block horizon walk on a worker thread over the drawn tiles' 8x8 block heights and
 * publishes a mask of visible blocks per tile. A result holds while the epoch is unchanged and
 * the camera stays within its margin of the point the walk was made from.
 */
final class BlockCuller implements AutoCloseable {
    /** Camera distance a result stays valid for. */
    static final double MARGIN = 2.0;
    /** Camera distance from the last walk that asks for a new one. */
    static final double RESTART = 1.0;
    /** Share of drawn tiles the last result must cover to avoid a new walk. */
    static final double COVERAGE = 0.9;
    /** Age after which a walk restarts to pick up drawn tiles the result lacks. */
    static final long REFRESH_MILLIS = 1000;
    private static final int BINS = 2048;

    /** A tile's walk input: its census heights. */
    record Input(TileKey key, int[] maxTop, int[] minSolid) {}

    /** One walk: the camera point, per-tile visible-block masks, and the epoch it was started under. */
    record Result(double x, double y, double z, double margin,
                  Map<TileKey, Long> masks, int blocks, int hidden, long nanos, long epoch) {}

    /**
     * A single daemon worker runs walks one at a time and does not keep the JVM alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(job -> {
        Thread thread = new Thread(job, "alrarex block culler");
        thread.setDaemon(true);
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        return thread;
    });
    /**
     * Used only by walks on the worker thread. walkNow builds its own.
     */
    private final BlockHorizon horizon = new BlockHorizon(BINS);
    /**
     * Written by the worker and read by the calling thread.
     */
    private volatile Result result;
    /**
     * The worker never reads running, startedNanos, epoch or startedKeys. It gets the epoch as a
     * captured copy.
     */
    private Future<?> running;
    private long startedNanos;
    private long epoch;
    private Set<TileKey> startedKeys = Set.of();
    /**
     * Single writer (the worker), so the non-atomic updates below do not lose counts.
     */
    private volatile long walks;
    private volatile long walkNanos;
    // Memo for seen()
    private Result seenResult;
    private List<TileKey> seenDrawn;
    private int seenDrawnSize;
    private int seenCount;

    boolean wantsWalk(List<TileKey> drawn, double x, double y, double z) {
        return wantsWalk(drawn, x, y, z, System.nanoTime());
    }

    /**
     * Whether a new walk should start: none is running, and the last result is missing, from an
     * older epoch, too far from the camera, or covers too few of the drawn tiles.
     */
    boolean wantsWalk(List<TileKey> drawn, double x, double y, double z, long nowNanos) {
        // At most one walk is in flight.
        if (running != null && !running.isDone()) return false;
        Result last = result;
        // Written as !(d > RESTART), so a NaN distance keeps the result instead of forcing a walk.
        if (last != null && last.epoch() == epoch && !(distance(last, x, y, z) > RESTART)) {
            int seen = seen(last, drawn);
            // With 100 drawn tiles, 85 seen asks for a walk. 95 seen asks only once the last start
            // is over a second old.
            return seen < COVERAGE * drawn.size()
                    || seen < drawn.size() && nowNanos - startedNanos > REFRESH_MILLIS * 1_000_000L;
        }
        return true;
    }

    /** Starts one walk on the worker over a copy of the inputs, tagged with the current epoch. */
    void start(List<Input> drawn, double x, double y, double z, double minOccluderDistance) {
        // Copied so later changes to the caller's list do not reach the worker.
        List<Input> inputs = List.copyOf(drawn);
        startedNanos = System.nanoTime();
        Set<TileKey> keys = new HashSet<>(inputs.size() * 2);
        for (Input input : inputs) keys.add(input.key());
        startedKeys = keys;
        // Captured now. A changed() during the walk bumps epoch, so the walk's result arrives
        // already invalid and wantsWalk asks again.
        long walkEpoch = epoch;
        running = worker.submit(() -> walk(inputs, x, y, z, minOccluderDistance, walkEpoch));
    }

    /** A tile changed; if the running walk or the held result includes it, the epoch moves on. */
    void changed(TileKey key) {
        Result last = result;
        // Changes to tiles in neither the running walk nor the held result leave the epoch alone.
        if (startedKeys.contains(key)
                || last != null && last.masks().containsKey(key)) epoch++;
    }

    /** A result holds under the current epoch while the camera is within its margin. */
    boolean valid(Result r, double x, double y, double z) {
        return r != null && r.epoch() == epoch && distance(r, x, y, z) <= r.margin();
    }

    long epoch() {
        return epoch;
    }

    // Coverage = count of drawn keys present in the result map, memoized on the identity of the
    // held result and of the drawn list.
    private int seen(Result last, List<TileKey> drawn) {
        // Keyed on list identity and size, so a new list or a resized one is recounted.
        if (last == seenResult && drawn == seenDrawn && drawn.size() == seenDrawnSize) {
            return seenCount;
        }
        int seen = 0;
        for (TileKey key : drawn) {
            if (last.masks().containsKey(key)) seen++;
        }
        seenResult = last;
        seenDrawn = drawn;
        seenDrawnSize = drawn.size();
        seenCount = seen;
        return seen;
    }

    private void walk(List<Input> inputs, double cx, double cy, double cz, double minOccluderDistance, long walkEpoch) {
        try {
            Result walked = compute(horizon, inputs, cx, cy, cz, minOccluderDistance, walkEpoch);
            result = walked;
            walkNanos += walked.nanos();
            walks++;
        } catch (RuntimeException error) {
            // The previous result stays. The future completes, so the next wantsWalk can start
            // another walk.
            VoxelClient.LOGGER.error("Block culling walk failed; tiles are drawn whole", error);
        }
    }

    /** Runs one walk synchronously. */
    static Result walkNow(List<Input> inputs, double cx, double cy, double cz, double minOccluderDistance) {
        // Epoch 0 and a private horizon, so this never touches the worker's state.
        return compute(new BlockHorizon(BINS), inputs, cx, cy, cz, minOccluderDistance, 0L);
    }

    private static Result compute(BlockHorizon horizon, List<Input> inputs,
                                  double cx, double cy, double cz,
                                  double minOccluderDistance, long walkEpoch) {
        long start = System.nanoTime();
        int n = inputs.size() * BlockCensus.BLOCKS * BlockCensus.BLOCKS;
        double[] x0 = new double[n], z0 = new double[n], size = new double[n];
        int[] maxTop = new int[n], minSolid = new int[n];
        for (int t = 0; t < inputs.size(); t++) {
            TileKey key = inputs.get(t).key();
            Input input = inputs.get(t);
            // Each tile is an 8x8 grid of blocks across its side.
            double s = key.sizeBlocks() / (double) BlockCensus.BLOCKS;
            for (int b = 0; b < BlockCensus.BLOCKS * BlockCensus.BLOCKS; b++) {
                int i = t * BlockCensus.BLOCKS * BlockCensus.BLOCKS + b;
                x0[i] = key.minBlockX() + (b % BlockCensus.BLOCKS) * s - cx;
                z0[i] = key.minBlockZ() + (b / BlockCensus.BLOCKS) * s - cz;
                size[i] = s;
                maxTop[i] = input.maxTop()[b];
                minSolid[i] = input.minSolid()[b];
            }
        }
        boolean[] hidden = new boolean[n];
        // Walks with MARGIN, the same radius the result carries for valid().
        int hiddenCount = horizon.walk(x0, z0, size, maxTop, minSolid, n, cy, minOccluderDistance,
                MARGIN, hidden, BlockCensus.BLOCKS);
        Map<TileKey, Long> masks = new HashMap<>(inputs.size() * 2);
        for (int t = 0; t < inputs.size(); t++) {
            long visible = 0;
            for (int b = 0; b < BlockCensus.BLOCKS * BlockCensus.BLOCKS; b++) {
                // Bit b set means block b is visible.
                if (!hidden[t * BlockCensus.BLOCKS * BlockCensus.BLOCKS + b]) visible |= 1L << b;
            }
            masks.put(inputs.get(t).key(), visible);
        }
        return new Result(cx, cy, cz, MARGIN, masks, n, hiddenCount, System.nanoTime() - start, walkEpoch);
    }

    /** This tile's visible-blocks mask, or -1 (every block drawn) without a valid result for it. */
    long mask(TileKey key, double x, double y, double z) {
        Result last = result;
        if (!valid(last, x, y, z)) return -1;
        Long mask = last.masks().get(key);
        // -1 has all 64 bits set, which means every block is drawn.
        return mask == null ? -1 : mask;
    }

    Result latest() {
        return result;
    }

    long walks() {
        return walks;
    }

    long walkNanos() {
        return walkNanos;
    }

    /** Distance from the point the result was walked from. */
    private static double distance(Result r, double x, double y, double z) {
        double dx = x - r.x(), dy = y - r.y(), dz = z - r.z();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    @Override
    public void close() {
        // Interrupts a running walk and rejects further submits.
        worker.shutdownNow();
    }
}
