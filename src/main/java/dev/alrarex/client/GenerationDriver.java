package dev.alrarex.client;

import dev.alrarex.VoxelClient;
import dev.alrarex.dev.BenchStats;
import dev.alrarex.lod.ColumnTile;
import dev.alrarex.lod.LookTiles;
import dev.alrarex.lod.TileKey;
import dev.alrarex.lod.TileSource;
import dev.alrarex.lod.source.GeneratedChunks;
import dev.alrarex.lod.store.TileStore;
import dev.alrarex.lod.stream.BackgroundProducer;
import dev.alrarex.lod.stream.TileProducer;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * Background generation of LOD tiles around the camera once coverage is
 * hole-free: tiles that exact chunks do not fully cover are generated,
 * assembled over the exact data and handed on to be stored, nearest and
 * in front of the camera first.
 *
 * <p>Completion is tracked per block of 4 x 4 tiles as a 16-bit tile mask.
 */
final class GenerationDriver implements BackgroundProducer {

    interface Generator {
        ColumnTile generate(TileKey key);

        /** A tile generated recently at this key, or null. */
        ColumnTile recent(TileKey key);

        String statsLine();
    }

    /** Slot of the base pass marker in a tile's parts. */
    static final int BASE_SLOT = 16;
    /** Marker word of the base pass part in stored tiles. */
    static final long BASE_PART = 7887605482720854017L;
    /** Tiles per block side. */
    static final int BLOCK_TILES = 4;
    /** Scan steps per call of {@link #next()}. */
    static final int SCAN_BUDGET = 2048;
    /** A block's complete tile mask. */
    static final int FULL_MASK = 0xFFFF;
    /** Blocks whose done masks {@code count} reads under one lock. */
    static final int COUNT_SEGMENT = 1024;

    /** Default number of blocks per order window. */
    static final int WINDOW_BLOCKS = 16384;
    /** Rank factor of blocks outside the front cone. */
    static final double BEHIND_FACTOR = 2.0;
    /** Half angle of the front cone around the camera's heading. */
    static final double FRONT_HALF_ANGLE_DEG = 70.0;
    /** Divisor turning a window's block count into its rank band area. */
    static final double RANK_AREA_FACTOR = 1.7016960206944716;

    private final Generator generator;
    private final TileProducer noise;
    private final int radiusBlocks;
    /**
     * Distance exact terrain reaches; generation stays inside it.
     * {@link Integer#MAX_VALUE} until set.
     */
    private volatile int exactDistance = Integer.MAX_VALUE;
    private volatile ExactChunks exact;
    private volatile TileStore store;
    /** Per-block 16-bit done masks, absent blocks have nothing done. */
    private final Long2IntOpenHashMap doneMasks = new Long2IntOpenHashMap();
    /** Tiles marked done minus tiles unmarked, a cheap staleness stamp. */
    private volatile int doneEvents;
    private final Set<TileKey> inFlight = ConcurrentHashMap.newKeySet();
    /** Tiles whose completion callback has not arrived yet. */
    private final Set<TileKey> awaitingStore = ConcurrentHashMap.newKeySet();
    /** Clock of the retry pause after a store failure. */
    private final LongSupplier clock;
    private static final long STORE_RETRY_NANOS = 5_000_000_000L;
    /** When generation may resume after a store failure; 0 for no pause. */
    private volatile long retryNotBefore;
    /** Session start, for the finished log line. */
    private final long createdNanos = System.nanoTime();
    private long enabledNanos;
    /** The finished pass has been reported to the log. */
    private volatile boolean finishedLogged;
    private volatile boolean enabled;
    /** Coverage changed since the current order was laid out. */
    private volatile boolean rescan;
    /**
     * Stored generated tiles that still hold literal colours are generated
     * again when the scan reaches them.
     */
    private volatile boolean regenerateLiterals;

    private final LongAdder literalChecks = new LongAdder();
    private final LongAdder literalRegenerated = new LongAdder();
    private volatile double cameraX;
    private volatile double cameraZ;
    private volatile float cameraYaw;
    private volatile boolean cameraKnown;

    // The current window order and the scan position into it.
    private long[] order = new long[0];
    private int blockIndex;
    private int tileIndex;
    private int blockMask = -1;
    private double orderCenterX;
    private double orderCenterZ;
    private volatile long scans;
    /** Blocks per order window. */
    private int windowBlocks = WINDOW_BLOCKS;
    /** Runs the order builds; a new virtual thread each by default. */
    private Executor orderExecutor = task -> Thread.ofVirtual().name("alrarex generation order").start(task);
    /** Orders built, build time and how long a needed order waited. */
    private final LongAdder orderBuilds = new LongAdder();
    private final LongAdder orderBuildNanos = new LongAdder();
    private volatile long orderBuildMaxNanos;
    private long orderNeededSince;
    private volatile long orderLagMaxNanos;
    private final LongAdder orderLagNanos = new LongAdder();
    private final LongAdder orderLags = new LongAdder();
    /** Name of the generation priority, for the stats. */
    private volatile String priorityName = "unchanged";

    private final LongAdder produced = new LongAdder();
    private final LongAdder produceNanos = new LongAdder();
    private final LongAdder skippedCovered = new LongAdder();
    private final LongAdder skippedStored = new LongAdder();
    private final LongAdder regenerations = new LongAdder();
    /**
     * Surface agreement of generated tiles against real chunks: open ground
     * cells compared, same height, within 2; canopy cells, leaves within 2.
     */
    private final LongAdder[] agreement = {new LongAdder(), new LongAdder(), new LongAdder(),
            new LongAdder(), new LongAdder()};
    /** Asks whether the server still generates chunks. */
    private volatile BooleanSupplier serverBusy;
    private volatile boolean paused;
    private long lastServerSample;
    private long pausedSince;
    private final LongAdder pausedNanos = new LongAdder();

    /** How often the server is asked. */
    static final long SERVER_SAMPLE_NANOS = 250_000_000L;
    /** Least camera movement that reorders a limited radius. */
    static final int LIMIT_SLACK_BLOCKS = 64;
    /** Pacing hold count, for the bench snapshot. */
    private volatile LongSupplier holds;
    /** Newest built order. */
    private volatile Order latest;

    GenerationDriver(Generator generator, TileProducer noise, int radiusBlocks) {
        this(generator, noise, radiusBlocks, System::nanoTime);
    }

    GenerationDriver(Generator generator, TileProducer noise, int radiusBlocks,
                     LongSupplier clock) {
        this.generator = generator;
        this.noise = noise;
        this.radiusBlocks = radiusBlocks;
        this.clock = clock;
    }

    /** A driver generating over the given chunks. */
    static GenerationDriver over(GeneratedChunks chunks, TileProducer noise, int radiusBlocks) {
        return new GenerationDriver(new Generator() {
            @Override
            public ColumnTile generate(TileKey key) {
                return chunks.generate(key, 0L);
            }

            @Override
            public ColumnTile recent(TileKey key) {
                return chunks.recent(key);
            }

            @Override
            public String statsLine() {
                return chunks.statsLine();
            }
        }, noise, radiusBlocks);
    }

    /** Binds the exact chunks and the store to check results against. */
    void attach(ExactChunks exact, TileStore store) {
        this.exact = exact;
        this.store = store;
    }

    /**
     * Watches whether the server still generates new chunks. Generation
     * pauses for as long as it does.
     */
    void watchServer(BooleanSupplier busy) {
        this.serverBusy = busy;
    }

    /**
     * Regenerates stored generated tiles that still hold literal colours.
     * All done marks are cleared, so the scan revisits every tile, nearest
     * first, and each stored generated tile is checked when its turn comes up.
     */
    void regenerateLiterals() {
        // The flag is only ever set here, so later calls do nothing.
        if (regenerateLiterals) {
            return;
        }
        regenerateLiterals = true;
        int cleared = 0;
        synchronized (doneMasks) {
            for (int mask : doneMasks.values()) {
                cleared += Integer.bitCount(mask);
            }
            doneMasks.clear();
            // doneEvents falls by the number of cleared bits, so the done counts derived from it
            // stay consistent with the now-empty map.
            doneEvents -= cleared;
        }
        finishedLogged = false;
        rescan = true;
        VoxelClient.LOGGER.info(
                "LOD generation: the resource packs changed; generated tiles cached before looks are generated again as they come up, nearest first ({} done tiles to check again)",
                cleared);
    }

    /** True once literal-coloured tiles are being regenerated. */
    boolean regeneratingLiterals() {
        return regenerateLiterals;
    }

    /** Turns the pass on; it runs until the radius is covered. */
    void enable() {
        // Written before the volatile enabled flag, so readers that see enabled also see this
        // time.
        this.enabledNanos = System.nanoTime();
        enabled = true;
        if (cameraKnown) {
            requestOrder(cameraX, cameraZ, cameraYaw);
        }
    }

    /**
     * Sets how far exact terrain reaches; generation then covers only up to
     * that distance. A change reorders around the known camera.
     */
    void exactDistance(int blocks) {
        // Clamped to at least 1. An unchanged value does nothing, so repeated calls cause no
        // reorder.
        int limit = Math.max(1, blocks);
        if (limit == exactDistance) {
            return;
        }
        exactDistance = limit;
        finishedLogged = false;
        if (cameraKnown) {
            requestOrder(cameraX, cameraZ, cameraYaw);
        }
    }

    /** Radius generation actually covers right now, in blocks. */
    int generationRadius() {
        return Math.min(radiusBlocks, exactDistance);
    }

    /** True while exact terrain reaches less far than the generation radius. */
    boolean limited() {
        return exactDistance < radiusBlocks;
    }

    /** How far the camera may move before a limited radius is reordered. */
    static double limitSlack(int limitBlocks) {
        // For example, a 2048-block limit allows 128 blocks of movement, and anything up to 1024
        // allows the 64-block floor.
        return Math.max(LIMIT_SLACK_BLOCKS, limitBlocks / 16.0);
    }

    /** Blocks per order window. */
    void windowBlocks(int blocks) {
        windowBlocks = blocks;
    }

    /** Executor the order builds run on. */
    void orderExecutor(Executor executor) {
        this.orderExecutor = executor;
    }

    /** Source of the pacing hold count reported in the bench snapshot. */
    void pacingHolds(LongSupplier holds) {
        this.holds = holds;
    }

    /** Name of the priority in use, for the stats. */
    void priorityName(String name) {
        this.priorityName = name;
    }

    boolean enabled() {
        return enabled;
    }

    /** True while generation waits for the server's chunk work. */
    boolean paused() {
        return paused;
    }

    /** Records where the player is; orders generation around that point. */
    void camera(double x, double z, float yawDegrees) {
        this.cameraX = x;
        this.cameraZ = z;
        this.cameraYaw = yawDegrees;
        this.cameraKnown = true;
        requestOrder(x, z, yawDegrees);
        // The server is asked at most once per sampling interval.
        BooleanSupplier busy = serverBusy;
        long now = System.nanoTime();
        if (busy == null || now - lastServerSample < SERVER_SAMPLE_NANOS) {
            return;
        }
        lastServerSample = now;
        boolean pause = busy.getAsBoolean();
        // Pause time is added on the busy-to-idle transition. A running pause is counted from
        // pausedSince.
        if (pause && !paused) {
            pausedSince = now;
        }
        if (!pause && paused) {
            pausedNanos.add(now - pausedSince);
        }
        paused = pause;
    }

    /**
     * Base for a tile: a recently generated tile if there is one, else the
     * noise layer. A tile that was marked done but has no recent tile is
     * marked for generation again.
     */
    ColumnTile baseTile(TileKey key, long generation) {
        ColumnTile recent = generator.recent(key);
        if (recent != null) {
            return recent;
        }
        // The tile was counted as done, but nothing generated backs it. Unmarking it and setting
        // rescan makes the scan come back to it.
        if (unmarkDone(key)) {
            regenerations.increment();
            rescan = true;
        }
        return noise == null ? null : noise.produce(key, generation);
    }

    @Override
    public synchronized TileKey next() {
        ExactChunks snapshots = exact;
        if (!enabled || !cameraKnown || snapshots == null) {
            return null;
        }
        // The difference form keeps the comparison right across nanosecond wraparound. 0 means no
        // pause is pending.
        if (retryNotBefore != 0 && clock.getAsLong() - retryNotBefore < 0) {
            return null;
        }
        retryNotBefore = 0;
        if (!refreshOrder()) {
            return null;
        }
        // While the server is busy we still drain tiles that turn out to be
        // covered (marking them needs no generator), but no tile is handed
        // out: the scan returns at the first one that needs generating.
        boolean hold = paused;
        int budget = SCAN_BUDGET;
        while (budget > 0) {
            if (blockIndex < order.length) {
                long block = order[blockIndex];
                int blockX = (int) (block >> 32);
                int blockZ = (int) block;
                budget--;
                if (blockMask < 0) {
                    // -1 marks the mask as not yet computed for this block. Real masks lie in
                    // 0..0xFFFF, so the sentinel cannot collide with one.
                    blockMask = radiusMask(blockX, blockZ, orderCenterX, orderCenterZ, current.radius());
                }
                int open = blockMask & ~doneMask(block);
                while (tileIndex < BLOCK_TILES * BLOCK_TILES && open != 0) {
                    int t = tileIndex;
                    if ((open & (1 << t)) != 0) {
                        TileKey key = new TileKey(0, blockX * BLOCK_TILES + t % BLOCK_TILES,
                                blockZ * BLOCK_TILES + t / BLOCK_TILES);
                        // An in-flight tile is passed over without being marked. It is reached
                        // again only after the scan restarts.
                        if (!inFlight.contains(key)) {
                            if (snapshots.fullyCovered(key)) {
                                markDone(key);
                                skippedCovered.increment();
                                // A covered tile costs budget on top of its block, so a run of
                                // covered tiles cannot keep one call scanning indefinitely.
                                budget--;
                            } else {
                                // tileIndex is not advanced, so the same tile is tried first once
                                // the server is no longer busy.
                                if (hold) {
                                    return null;
                                }
                                inFlight.add(key);
                                // Advanced before returning, so the next call resumes after the
                                // handed-out tile.
                                tileIndex++;
                                return key;
                            }
                        }
                    }
                    tileIndex++;
                }
                blockIndex++;
                tileIndex = 0;
                blockMask = -1;
                continue;
            }
            // The window ran out: the radius ends here unless a farther
            // window follows.
            if (current.last()) {
                break;
            }
            Order passed = current;
            startBuild(() -> buildOrder(passed.centerX(), passed.centerZ(), passed.yaw(),
                    passed.window() + 1, passed));
            // The continuation build runs on the executor. Until it lands, latest is still the
            // passed window, so this call yields nothing and a later call adopts the new window. A
            // build refused because another is running also ends up here.
            if (latest == passed || !refreshOrder()) {
                return null;
            }
        }
        // Reported once, when the last window is scanned and nothing is in flight.
        if (blockIndex >= order.length && current.last() && inFlight.isEmpty() && !finishedLogged) {
            finishedLogged = true;
            VoxelClient.LOGGER.info(
                    "LOD generation finished the radius{} {} s after hole-free coverage"
                            + " ({} s after the session opened): {} tiles generated, {} exact, {} already stored",
                    current.radius() < radiusBlocks
                            ? " as far as exact terrain reaches (" + current.radius() + " blocks)" : "",
                    String.format(Locale.ROOT, "%.1f", (System.nanoTime() - enabledNanos) / 1e9),
                    String.format(Locale.ROOT, "%.1f", (System.nanoTime() - createdNanos) / 1e9),
                    produced.sum(), skippedCovered.sum(), skippedStored.sum());
        }
        return null;
    }

    @Override
    public BackgroundProducer.Produced produce(TileKey key) {
        long start = System.nanoTime();
        try {
            if (storedAsGenerated(key)) {
                skippedStored.increment();
                // Already stored as final: nothing to generate.
                markDone(key);
                return null;
            }
            ExactChunks snapshots = exact;
            // Arrays.copyOf pads with zeros or truncates to 17 slots. The extra slot, BASE_SLOT,
            // carries the marker that storedAsGenerated later looks for.
            long[] parts = Arrays.copyOf(snapshots.parts(key), BASE_SLOT + 1);
            parts[BASE_SLOT] = BASE_PART;
            ColumnTile generatedTile = generator.generate(key);
            // Tally how the generated surface agrees with the real chunks.
            snapshots.compareSurface(key, generatedTile, agreement);
            ColumnTile tile = snapshots.assembleOver(key, generatedTile, 0L);
            produced.increment();
            produceNanos.add(System.nanoTime() - start);
            // Only tiles that reach this point are tracked for the store result. completed ignores
            // the outcome of skipped or failed tiles and just releases them from inFlight.
            awaitingStore.add(key);
            return new BackgroundProducer.Produced(tile, parts);
        } catch (RuntimeException | Error e) {
            // A failing tile is marked done so the scan does not keep retrying it.
            markDone(key);
            throw e;
        }
    }

    @Override
    public synchronized void completed(TileKey key, boolean stored) {
        // A failed store pauses generation for a while before the tile is
        // tried again, instead of feeding the same tiles back at once.
        if (awaitingStore.remove(key)) {
            if (stored) {
                markDone(key);
            } else {
                // A failed store leaves the tile unmarked. Setting rescan makes the scan come back
                // to it once the 5 s pause ends.
                retryNotBefore = clock.getAsLong() + STORE_RETRY_NANOS;
                rescan = true;
                finishedLogged = false;
            }
        }
        inFlight.remove(key);
    }

    /**
     * True when the store already holds this tile as final: a generated
     * tile marked with {@link #BASE_PART}, unless literal regeneration is on
     * and it still has literal colours, or a fresh exact tile. Tiles with no
     * part set count as missing.
     */
    private boolean storedAsGenerated(TileKey key) {
        TileStore tiles = store;
        if (tiles == null) {
            return false;
        }
        var parts = tiles.readParts(key);
        if (parts.isEmpty()) {
            return false;
        }
        long[] stored = parts.get();
        // The length is checked first because part arrays without the marker slot may be shorter.
        if (stored.length > BASE_SLOT && stored[BASE_SLOT] == BASE_PART) {
            if (!regenerateLiterals) {
                return true;
            }
            literalChecks.increment();
            var tile = tiles.read(key);
            // A marked tile that cannot be read is still taken as final. So is one without literal
            // colours.
            if (tile.isEmpty() || !LookTiles.hasLiteral(tile.get().tile())) {
                return true;
            }
            literalRegenerated.increment();
            return false;
        }
        boolean some = false;
        // A part array that is entirely zero counts as nothing stored.
        for (long part : stored) {
            some |= part != 0;
        }
        if (!some) {
            return false;
        }
        // Otherwise only a fresh exact tile counts as final.
        var tile = tiles.read(key);
        return tile.isPresent() && !tile.get().stale()
                && tile.get().tile().source() == TileSource.EXACT;
    }

    /** Fraction of the radius covered, NaN when the pass is off. */
    @Override
    public double progress() {
        if (!enabled) {
            return Double.NaN;
        }
        Order order = latest;
        if (order == null) {
            return 0;
        }
        return Math.clamp(doneInRadius(order) / (double) order.total(), 0, 1);
    }

    /** Done tiles inside the order's radius, at most its total. */
    private int doneInRadius(Order order) {
        // Done tiles are the count at build time plus the net mark events since. Events outside
        // the radius also count, hence the cap at total. For example, 900 done at build with 40
        // net events gives 940.
        return Math.min(order.total(), order.doneAtBuild() + doneEvents - order.eventsAtBuild());
    }

    static long pack(int blockX, int blockZ) {
        // blockZ is masked to 32 bits so a negative value does not sign-extend over blockX. For
        // example, pack(1, -1) is 0x00000001_FFFFFFFF; block >> 32 and (int) block recover 1 and
        // -1.
        return ((long) blockX << 32) | (blockZ & 0xFFFFFFFFL);
    }

    static long blockOf(TileKey key) {
        // floorDiv keeps negative tiles in the right block: tile -1 lies in block -1, not block 0.
        return pack(Math.floorDiv(key.x(), BLOCK_TILES), Math.floorDiv(key.z(), BLOCK_TILES));
    }

    static int bitOf(TileKey key) {
        // The bit index is x mod 4 plus 4 times z mod 4, the same layout next() reads with t % 4
        // and t / 4. For example, tile (-1, 5) gives 3 + 4 * 1 = bit 7.
        return 1 << (Math.floorMod(key.x(), BLOCK_TILES)
                + BLOCK_TILES * Math.floorMod(key.z(), BLOCK_TILES));
    }

    private int doneMask(long block) {
        synchronized (doneMasks) {
            // A missing block reads as the map's default value 0, meaning nothing done.
            return doneMasks.get(block);
        }
    }

    /** Records a tile complete; true only the first time it happens. */
    private boolean markDone(TileKey key) {
        long block = blockOf(key);
        int bit = bitOf(key);
        synchronized (doneMasks) {
            int mask = doneMasks.get(block);
            if ((mask & bit) != 0) {
                return false;
            }
            doneMasks.put(block, mask | bit);
            doneEvents++;
            return true;
        }
    }

    /**
     * Probe support: tiles inside a disc of the given radius read as
     * already generated.
     */
    void markDoneForProbe(int radius) {
        // Tiles are 64 blocks wide, so a radius of 640 marks the disc of tiles within 10 tiles of
        // tile (0, 0).
        int tiles = radius / 64;
        for (int z = -tiles; z <= tiles; z++) {
            for (int x = -tiles; x <= tiles; x++) {
                if ((long) x * x + (long) z * z <= (long) tiles * tiles) {
                    markDone(new TileKey(0, x, z));
                }
            }
        }
    }

    /** Forgets a tile's complete state; true only when it was recorded. */
    private boolean unmarkDone(TileKey key) {
        long block = blockOf(key);
        int bit = bitOf(key);
        synchronized (doneMasks) {
            int mask = doneMasks.get(block);
            if ((mask & bit) == 0) {
                return false;
            }
            // A block whose last bit goes is removed, so the map holds only non-zero masks.
            if (mask == bit) {
                doneMasks.remove(block);
            } else {
                doneMasks.put(block, mask & ~bit);
            }
            doneEvents--;
            return true;
        }
    }

    /** One generation window: its blocks, coverage totals and center. */
    record Order(long[] blocks, int blockX, int blockZ, int octant, float yaw,
                 double centerX, double centerZ, int window, boolean last,
                 int total, int doneAtBuild, int eventsAtBuild, int radius) {
    }

    private final AtomicBoolean building = new AtomicBoolean();
    private Order current;
    /** Driver the bench stats report on. */
    private static volatile GenerationDriver benchCurrent;

    /** The first window of an order around the given point. */
    Order buildOrder(double x, double z, float yaw) {
        return buildOrder(x, z, yaw, 0, null);
    }

    /**
     * Prepares one generation window and the coverage totals that belong to it.
     *
     * <p>With a basis the window continues that order, carrying its radius
     * and totals forward.
     */
    Order buildOrder(double x, double z, float yaw, int window, Order basis) {
        int blockSize = BLOCK_TILES * 64;
        // A continuation keeps the radius of its basis, even if the exact distance has changed
        // since.
        int radius = basis != null ? basis.radius() : generationRadius();
        int events = doneEvents;
        int total;
        int finished;
        if (basis != null) {
            total = basis.total();
            // A continuation keeps the basis total and advances its done count by the events since
            // that basis was built. This avoids recounting the grid.
            finished = Math.min(total, basis.doneAtBuild() + events - basis.eventsAtBuild());
        } else {
            int[] counts = count(x, z, radius);
            // At least 1, so progress never divides by zero.
            total = Math.max(1, counts[0]);
            finished = counts[1];
        }
        // Window 0 starts below 0 so the zero-rank block holding the camera is included.
        double from = window == 0 ? -1.0 : windowRank(window - 1);
        double to = windowRank(window);
        // No rank can reach 2 * (radius + blockSize): a block centre lies less than radius +
        // blockSize away, and the behind factor is 2. Once a window's upper bound passes that, no
        // farther window can hold blocks, so this one is the last and takes every remaining rank.
        boolean last = to >= (radius + blockSize) * 2.0;
        long[] blocks = window(x, z, yaw, radius, from, last ? Double.POSITIVE_INFINITY : to);
        return new Order(blocks, Math.floorDiv((int) Math.floor(x), blockSize),
                Math.floorDiv((int) Math.floor(z), blockSize), octant(yaw), yaw, x, z,
                window, last, total, finished, events, radius);
    }

    /**
     * Priority score reached after {@code window}. Bands are sized by equal
     * area in score space.
     */
    double windowRank(int window) {
        int blockSize = BLOCK_TILES * 64;
        // Rank squared grows linearly with the window, so each band covers the same area in rank
        // space. With 16384 blocks per window, window 0 ends near rank 25,100 and window 1 near
        // 35,500, a factor of √2.
        return blockSize * Math.sqrt((window + 1.0) * windowBlocks / RANK_AREA_FACTOR);
    }

    /** Tiles inside the radius around the point, and how many of them are done. */
    private int[] count(double x, double z, int radius) {
        int blockSize = BLOCK_TILES * 64;
        int minX = Math.floorDiv((int) Math.floor(x - radius), blockSize);
        int maxX = Math.floorDiv((int) Math.floor(x + radius), blockSize);
        int minZ = Math.floorDiv((int) Math.floor(z - radius), blockSize);
        int maxZ = Math.floorDiv((int) Math.floor(z + radius), blockSize);
        // Masks are read in bulk under one lock per segment instead of
        // one per block.
        long[] keys = new long[COUNT_SEGMENT];
        int[] masks = new int[COUNT_SEGMENT];
        int buffered = 0;
        int total = 0;
        int finished = 0;
        for (int bz = minZ; bz <= maxZ; bz++) {
            for (int bx = minX; bx <= maxX; bx++) {
                if (distanceToRect(x, z, bx * blockSize, bz * blockSize, blockSize) > radius) {
                    continue;
                }
                int mask = radiusMask(bx, bz, x, z, radius);
                total += Integer.bitCount(mask);
                keys[buffered] = pack(bx, bz);
                masks[buffered++] = mask;
                // The buffer is flushed when full or at the last grid cell.
                if (buffered == COUNT_SEGMENT || (bz == maxZ && bx == maxX)) {
                    finished += countDone(keys, masks, buffered);
                    buffered = 0;
                }
            }
        }
        // This catches a remainder left when the last grid cell was skipped as outside the radius.
        // A call with nothing buffered adds 0.
        finished += countDone(keys, masks, buffered);
        return new int[]{total, finished};
    }

    private int countDone(long[] keys, int[] masks, int count) {
        int finished = 0;
        synchronized (doneMasks) {
            for (int i = 0; i < count; i++) {
                finished += Integer.bitCount(masks[i] & doneMasks.get(keys[i]));
            }
        }
        return finished;
    }

    private static int octant(float yaw) {
        // Nearest of eight 45° sectors. For example, yaw -100 rounds to -2 and maps to 6; yaw 22.5
        // rounds up to 1.
        return Math.floorMod(Math.round(yaw / 45f), 8);
    }

    /**
     * Builds a new order when generation should now start elsewhere or
     * face another way. Small camera movement keeps the current order.
     */
    private void requestOrder(double x, double z, float yaw) {
        if (!enabled) {
            return;
        }

        Order known = latest;
        long now = System.nanoTime();
        boolean sameBlock = orderFits(known, x, z);
        // Same place and same sector: the built order still fits. A pending request is resolved
        // here, and its wait is recorded.
        if (sameBlock && known.octant() == octant(yaw)) {
            if (orderNeededSince != 0) {
                long lag = now - orderNeededSince;
                orderLagNanos.add(lag);
                orderLags.increment();
                if (lag > orderLagMaxNanos) {
                    orderLagMaxNanos = lag;
                }
                orderNeededSince = 0;
            }
            return;
        }
        if (orderNeededSince == 0) {
            orderNeededSince = now;
        }
        // The centre stays the known one, so only the heading moves.
        if (sameBlock) {
            // Same place, new heading: only the cone weights change, so
            // the pass totals carry over.
            startBuild(() -> buildOrder(known.centerX(), known.centerZ(), yaw, 0, known));
        } else {
            startBuild(() -> buildOrder(x, z, yaw, 0, null));
        }
    }

    /**
     * A built order is usable when the generation radius is unchanged and
     * the camera is still near enough to it: within the slack of its center
     * while the radius is limited, otherwise in the same block.
     */
    private boolean orderFits(Order known, double x, double z) {
        int radius = generationRadius();
        int blockSize = BLOCK_TILES * 64;
        // A missing order never fits, and a changed generation radius always needs a new order.
        return known != null && known.radius() == radius && (radius < radiusBlocks
                ? Math.hypot(x - known.centerX(), z - known.centerZ()) <= limitSlack(radius)
                : known.blockX() == Math.floorDiv((int) Math.floor(x), blockSize)
                && known.blockZ() == Math.floorDiv((int) Math.floor(z), blockSize));
    }

    private boolean startBuild(Supplier<Order> build) {
        // Only one build runs at a time. A request made while one is running is dropped and comes
        // again with the next camera update or window step.
        if (!building.compareAndSet(false, true)) {
            return false;
        }
        orderExecutor.execute(() -> {
            long start = System.nanoTime();
            try {
                // If the build throws, latest keeps the previous order and the flag is still
                // cleared below.
                latest = build.get();
            } finally {
                long elapsed = System.nanoTime() - start;
                orderBuilds.increment();
                orderBuildNanos.add(elapsed);
                if (elapsed > orderBuildMaxNanos) {
                    orderBuildMaxNanos = elapsed;
                }
                building.set(false);
            }
        });
        return true;
    }

    /** Adopts the newest window, rescanning if coverage changed since. */
    private boolean refreshOrder() {
        Order next = latest;
        if (next == null) {
            return false;
        }
        if (next == current && !rescan) {
            return true;
        }
        if (next == current) {
            // Coverage changed past the first window: start over from the
            // first window of this order.
            if (current.window() > 0) {
                Order passed = current;
                if (startBuild(() -> buildOrder(passed.centerX(), passed.centerZ(), passed.yaw(), 0, passed))) {
                    rescan = false;
                }
                // While the restart build is pending, scanning continues in the current window
                // from where it was.
                return latest == current || refreshOrder();
            }
            // For window 0, a rescan only resets the position over the same blocks.
            rescan = false;
        } else {
            current = next;
            order = next.blocks();
            orderCenterX = next.centerX();
            orderCenterZ = next.centerZ();
        }
        // Every adopted or restarted window is scanned from its first block.
        blockIndex = 0;
        tileIndex = 0;
        blockMask = -1;
        scans++;
        return true;
    }

    /**
     * Bitmask of a block's tiles that reach into the radius around the
     * given point. Blocks entirely inside skip the per-tile test.
     */
    static int radiusMask(int blockX, int blockZ, double x, double z, int radius) {
        int blockSize = BLOCK_TILES * 64;
        // If the farthest corner is inside the radius, every tile is, and the per-tile test is
        // skipped.
        if (farthest(x, z, blockX * blockSize, blockZ * blockSize, blockSize) <= radius) {
            return FULL_MASK;
        }
        int mask = 0;
        for (int t = 0; t < BLOCK_TILES * BLOCK_TILES; t++) {
            int tileX = blockX * BLOCK_TILES + t % BLOCK_TILES;
            int tileZ = blockZ * BLOCK_TILES + t / BLOCK_TILES;
            if (distanceToRect(x, z, tileX * 64,
                    tileZ * 64, 64) <= radius) {
                mask |= 1 << t;
            }
        }
        return mask;
    }

    private static double farthest(double x, double z, int minX, int minZ, int size) {
        // The farthest corner lies on the far edge along each axis.
        double dx = Math.max(Math.abs(minX - x), Math.abs(minX + size - x));
        double dz = Math.max(Math.abs(minZ - z), Math.abs(minZ + size - z));
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * All block keys within {@code radiusBlocks} of the point, in
     * generation order: by distance, with blocks outside the front cone
     * counting twice as far.
     */
    static long[] order(double x, double z, float yawDegrees, int radiusBlocks) {
        return window(x, z, yawDegrees, radiusBlocks, -1, Double.POSITIVE_INFINITY);
    }

    /**
     * Keys of the blocks within the radius whose score lies in
     * {@code (fromRank, toRank]}, sorted by score.
     */
    static long[] window(double x, double z, float yawDegrees, int radiusBlocks,
                         double fromRank, double toRank) {
        int blockSize = BLOCK_TILES * 64;
        // Only ranks up to toRank are taken, so blocks farther out need
        // no scan.
        double reach = Math.min(radiusBlocks, toRank);
        int minX = Math.floorDiv((int) Math.floor(x - reach), blockSize);
        int maxX = Math.floorDiv((int) Math.floor(x + reach), blockSize);
        int minZ = Math.floorDiv((int) Math.floor(z - reach), blockSize);
        int maxZ = Math.floorDiv((int) Math.floor(z + reach), blockSize);
        int width = maxX - minX + 1;
        float from = (float) fromRank;
        float to = (float) Math.min(toRank, Float.MAX_VALUE);

        double yaw = Math.toRadians(yawDegrees);
        double forwardX = -Math.sin(yaw);
        double forwardZ = Math.cos(yaw);
        double frontCos = Math.cos(Math.toRadians(FRONT_HALF_ANGLE_DEG));

        // Two passes over the same grid: the first counts the
        // candidates in the score band, the second, with an exact length
        // array, stores them.
        int count = 0;
        for (int pass = 0; pass < 2; pass++) {
            // Pass 0 only counts. Pass 1 always returns, so the AssertionError below cannot be
            // reached.
            long[] keys = pass == 0 ? null : new long[count];
            int next = 0;
            for (int bz = minZ; bz <= maxZ; bz++) {
                for (int bx = minX; bx <= maxX; bx++) {
                    double near = distanceToRect(x, z, bx * blockSize, bz * blockSize, blockSize);
                    if (near > radiusBlocks) {
                        continue;
                    }
                    if (near > reach) {
                        continue;
                    }
                    double dx = (bx + 0.5) * blockSize - x;
                    double dz = (bz + 0.5) * blockSize - z;
                    double centre = Math.sqrt(dx * dx + dz * dz);
                    // The dot product with the heading is at least cos 70° times the distance when
                    // the block centre lies within 70° of the heading. For yaw 0 the heading is
                    // +z, and for yaw 90 it is -x. The block holding the point always counts as in
                    // front.
                    boolean front = near == 0 || dx * forwardX + dz * forwardZ
                            >= frontCos * centre;
                    // The block holding the point ranks 0, which only window 0 takes, because its
                    // lower bound is -1.
                    float rank = near == 0 ? 0 : (float) (centre * (front ? 1 : BEHIND_FACTOR));
                    // The band is half-open, (from, to], so a rank on a window boundary lands in
                    // exactly one window.
                    if (rank <= from || rank > to) {
                        continue;
                    }
                    if (keys == null) {
                        count++;
                    } else {
                        // Block coordinates ride along as their row-major
                        // grid index in the low 32 bits and are restored
                        // after the sort.
                        keys[next++] = (long) Float.floatToRawIntBits(rank) << 32
                                | (bz - minZ) * width + (bx - minX);
                    }
                }
            }
            if (keys == null) {
                continue;
            }
            Arrays.sort(keys);
            for (int i = 0; i < count; i++) {
                int index = (int) keys[i];
                // The low word is the grid index alone. For example, with width 5, index 12 gives
                // column 2 and row 2 from minX and minZ.
                keys[i] = pack(minX + index % width, minZ + index / width);
            }
            return keys;
        }
        throw new AssertionError();
    }

    private static double distanceToRect(double x, double z, int minX, int minZ, int size) {
        // This is 0 when the point lies inside the square, and otherwise the distance to its
        // nearest edge or corner.
        double dx = Math.max(0, Math.max(minX - x, x - (minX + size)));
        double dz = Math.max(0, Math.max(minZ - z, z - (minZ + size)));
        return Math.sqrt(dx * dx + dz * dz);
    }

    long produced() {
        return produced.sum();
    }

    /** One-line activity summary for stats output. */
    String statusLine() {
        long count = produced.sum();
        long compared = agreement[0].sum();
        // The current pause is included while it is still running.
        long pausedTotal = pausedNanos.sum() + (paused ? System.nanoTime() - pausedSince : 0);
        return String.format(Locale.ROOT, "generation %s: %.1f%% of %s (%d of %d tiles done, %d in flight),"
                + " produced %d (%.0f ms/tile), skipped %d exact, %d stored,"
                + " regenerations %d, %sscans %d, order window %d, builds %d (%.1f ms mean, %.1f max;"
                + " camera waited %.1f ms mean, %.1f max), priority %s, paused for server %.1f s (%s),"
                + " surface vs real chunks: open ground %d cells, %.1f%% same height,"
                + " %.1f%% within 2; canopy %d cells, %.1f%% generated leaves within 2 | %s",
                paused ? "paused (server busy with chunks)" : enabled ? "on" : "waiting for hole-free coverage",
                100 * Math.max(0, progressOrZero()), progressArea(),
                latest == null ? 0 : doneInRadius(latest), latest == null ? 0 : latest.total(),
                inFlight.size(),
                count, count == 0 ? 0 : produceNanos.sum() / 1e6 / count,
                skippedCovered.sum(), skippedStored.sum(),
                regenerations.sum(),
                regenerateLiterals ? String.format(Locale.ROOT, "old-colour tiles %d of %d checked, ",
                        literalRegenerated.sum(), literalChecks.sum()) : "",
                scans,
                latest == null ? 0 : latest.window(),
                orderBuilds.sum(), orderBuildMs(), orderBuildMaxNanos / 1e6,
                orderLagMs(), orderLagMaxNanos / 1e6,
                priorityName,
                pausedTotal / 1e9, serverBusy,
                compared,
                compared == 0 ? 0 : 100.0 * agreement[1].sum() / compared,
                compared == 0 ? 0 : 100.0 * agreement[2].sum() / compared,
                agreement[3].sum(), agreement[3].sum() == 0 ? 0 : 100.0 * agreement[4].sum() / agreement[3].sum(),
                generator.statsLine());
    }

    String progressArea() {
        return limited() ? String.format(Locale.ROOT, "%d blocks", exactDistance) : "the radius";
    }

    private double orderBuildMs() {
        long builds = orderBuilds.sum();
        return builds == 0 ? 0 : orderBuildNanos.sum() / 1e6 / builds;
    }

    private double orderLagMs() {
        long lags = orderLags.sum();
        return lags == 0 ? 0 : orderLagNanos.sum() / 1e6 / lags;
    }

    /** Structured values for the run logger. */
    Map<String, Object> benchSnapshot() {
        Map<String, Object> values = new LinkedHashMap<>();
        Order order = latest;
        double seconds = enabled ? (System.nanoTime() - enabledNanos) / 1e9 : 0;
        values.put("priority", priorityName);
        values.put("enabled", enabled);
        values.put("secondsSinceHoleFree", Math.round(seconds * 10) / 10.0);
        values.put("produced", produced.sum());
        values.put("tilesPerSecond", seconds <= 0 ? 0 : Math.round(produced.sum() / seconds * 10) / 10.0);
        values.put("radiusTiles", order == null ? 0 : order.total());
        values.put("exactDistanceBlocks", limited() ? exactDistance : -1);
        values.put("doneTiles", order == null ? 0 : doneInRadius(order));
        values.put("pausedForServerSeconds", Math.round(
                (pausedNanos.sum() + (paused ? System.nanoTime() - pausedSince : 0)) / 1e8) / 10.0);
        values.put("pacingHolds", holds == null ? 0 : holds.getAsLong());
        values.put("orderWindow", order == null ? 0 : order.window());
        values.put("orderBuilds", orderBuilds.sum());
        values.put("orderBuildMsMean", Math.round(orderBuildMs() * 10) / 10.0);
        // Nanoseconds / 1e5, rounded and then / 10, gives milliseconds to one decimal.
        values.put("orderBuildMsMax", Math.round(orderBuildMaxNanos / 1e5) / 10.0);
        values.put("orderLagMsMax", Math.round(orderLagMaxNanos / 1e5) / 10.0);
        return values;
    }

    /**
     * Why generation has not finished at the given position, or null when
     * it has.
     */
    synchronized String benchPending(double x, double z) {
        if (!enabled) {
            return "generation waits for hole-free coverage";
        }
        Order order = latest;
        if (!orderFits(order, x, z)) {
            return "generation order for this position not built yet";
        }
        // Finished means the scan has passed the last window of the order that fits this position,
        // with nothing in flight.
        if (current == order && current.last() && blockIndex >= this.order.length && inFlight.isEmpty()) {
            return null;
        }
        return String.format(Locale.ROOT,
                "generation %s %.1f%% of radius (%d of %d tiles done, %d in flight, %d produced)",
                paused ? "paused for the server's chunks," : "at",
                100 * Math.max(0, progressOrZero()),
                doneInRadius(order), order.total(), inFlight.size(), produced.sum());
    }

    private static final AtomicBoolean BENCH_REGISTERED = new AtomicBoolean();

    /** Makes this driver the one the bench stats report on, registering the source once. */
    void publishForBench() {
        benchCurrent = this;
        // The bench source is registered once per class. Later drivers only replace the one it
        // reads.
        if (!BENCH_REGISTERED.compareAndSet(false, true)) {
            return;
        }
        BenchStats.register(new BenchStats() {
            @Override
            public String name() {
                return "generation";
            }

            @Override
            public Map<String, Object> snapshot() {
                GenerationDriver driver = benchCurrent;
                return driver == null ? Map.of() : driver.benchSnapshot();
            }
        });
    }

    private double progressOrZero() {
        double progress = progress();
        return Double.isNaN(progress) ? 0 : progress;
    }
}
