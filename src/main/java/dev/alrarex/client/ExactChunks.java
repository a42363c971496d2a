package dev.alrarex.client;

import dev.alrarex.VoxelClient;
import dev.alrarex.lod.ColumnTile;
import dev.alrarex.lod.TileKey;
import dev.alrarex.lod.color.ColorSpace;
import dev.alrarex.lod.source.ChunkColumns;
import dev.alrarex.lod.source.DimensionRules;
import dev.alrarex.lod.source.TileAssembler;
import dev.alrarex.lod.stream.TileProducer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.ChunkPos;

/**
 * The exact block columns of the chunks that have arrived, grouped by their tile's 4x4 chunk
 * footprint and assembled into tiles. Under a memory budget, the columns of saved chunks in idle,
 * distant tiles are dropped and read back from the region files when the tile is assembled again.
 */
final class ExactChunks implements TileProducer {
    /** A tile touched more recently than this is not spilled. */
    static final long PROTECT_NANOS = 10_000_000_000L;
    /** Chunks beyond the render distance a tile must lie before it may be spilled. */
    static final int KEEP_MARGIN_CHUNKS = 2;
    /** Least time between two sweeps requested by the idle tick. */
    private static final long SWEEP_RETRY_NANOS = 2_000_000_000L;
    /** How long the re-reads of one tile may take together. */
    private static final long REREAD_TIMEOUT_NANOS = 30_000_000_000L;
    /** Chunks in a tile's 4x4 footprint. */
    private static final int TILE_CHUNKS = 16;

    /** Where the player stands: its chunk and render distance. */
    record Focus(int chunkX, int chunkZ, int renderDistanceChunks) {}

    /** Reads a saved chunk's columns back from the region files. */
    interface SavedReader {
        CompletableFuture<Optional<ChunkColumns>> read(int chunkX, int chunkZ, long generation, Executor executor);
    }

    /** The sweeps' tunables: how much this may hold, who it keeps, and its clocks. */
    record Options(long budgetBytes,
                   Supplier<Focus> focus,
                   LongSupplier clock,
                   Executor sweeper,
                   long logIntervalNanos) {
        static Options defaults() {
            return new Options(
                    defaultBudgetBytes(Runtime.getRuntime().maxMemory(), Integer.getInteger(BUDGET_PROPERTY)),
                    PlayerFocus::now, System::nanoTime,
                    task -> Thread.ofVirtual().name("alrarex snapshot sweep").start(task),
                    10_000_000_000L);
        }

        /** Sweeps run on the calling thread and the stats log never fires. */
        static Options forTest(long budgetBytes, Supplier<Focus> focus, LongSupplier clock) {
            // With Runnable::run a sweep requested by the idle tick runs on the thread that
            // drains.
            return new Options(budgetBytes, focus, clock, Runnable::run, Long.MAX_VALUE);
        }
    }

    /** The floor of the heap-derived default budget. */
    static final long MIN_BUDGET_BYTES = 64L << 20;
    /** System property giving the budget in MiB, overriding the heap-derived default. */
    static final String BUDGET_PROPERTY = "alrarex.exactSnapshotBudgetMiB";

    /** An eighth of the heap, at least {@link #MIN_BUDGET_BYTES}, unless overridden in MiB. */
    static long defaultBudgetBytes(long maxHeapBytes, Integer overrideMiB) {
        // Any override below 1 becomes 1 MiB.
        if (overrideMiB != null) return Math.max(1, overrideMiB) * 1_048_576L;
        // A 4 GiB heap gives 512 MiB; a 256 MiB heap gives 32 MiB, raised to the 64 MiB floor.
        return Math.max(MIN_BUDGET_BYTES, maxHeapBytes / 8);
    }

    /** The player's chunk and render distance right now, or null while no world is around. */
    private static final class PlayerFocus {
        static Focus now() {
            try {
                Minecraft minecraft = Minecraft.getInstance();
                LocalPlayer player = minecraft == null ? null : minecraft.player;
                if (player == null) return null;
                ChunkPos at = player.chunkPosition();
                return new Focus(at.x(), at.z(), minecraft.options.getEffectiveRenderDistance());
            } catch (RuntimeException | LinkageError e) {
                return null;
            }
        }
    }

    /** One chunk: resident columns, or spilled to a saved-chunk reader, with its content and stamp kept. */
    private record Entry(ChunkColumns columns, boolean live, long hash, int slot, long generation) {
        Entry spilled() {
            // Origin, hash, slot and generation are kept so offers still compare against a spilled
            // chunk and parts still report it.
            return new Entry(null, live, hash, slot, generation);
        }
    }

    private static final class Tile {
        /** Keyed by packed global chunk position. */
        final ConcurrentHashMap<Long, Entry> chunks = new ConcurrentHashMap<>();
        /**
         * Written by offering and assembling threads, read by the sweeper.
         */
        volatile long touched;
        /** Assemblies in progress; a tile being assembled is not spilled. */
        final AtomicInteger assembling = new AtomicInteger();
    }

    /** A spilled chunk could not be read back. */
    static final class SnapshotsUnavailable extends Error {
        SnapshotsUnavailable(TileKey key, String reason, Throwable cause) {
            super("The saved chunks of " + key + " could not be read again: " + reason, cause);
        }
    }

    private record Candidate(Tile tile, double distance, long touched) {}

    private final ConcurrentHashMap<TileKey, Tile> tiles = new ConcurrentHashMap<>();
    /** Tiles whose chunks changed since they were last drained. */
    private final Set<TileKey> dirty = ConcurrentHashMap.newKeySet();
    /** Chunks known, by origin; spilled chunks stay counted. */
    private final AtomicLong liveChunks = new AtomicLong();
    private final AtomicLong savedChunks = new AtomicLong();
    private final AtomicLong retainedBytes = new AtomicLong();
    private final AtomicLong spilledChunks = new AtomicLong();
    private final LongAdder evictedChunks = new LongAdder();
    private final LongAdder rereadChunks = new LongAdder();
    private final LongAdder rereadChanged = new LongAdder();
    private final LongAdder rereadFailures = new LongAdder();
    private final LongAdder sweeps = new LongAdder();
    private final LongAdder rebuildRereads = new LongAdder();
    private final LongAdder generationRereads = new LongAdder();
    private final int minY;
    private final TileProducer base;
    private final ColorSpace space;
    private final DimensionRules rules;
    private final Options options;
    /** What this may hold, as estimated by the columns' byte sizes. */
    private final long budgetBytes;
    private volatile SavedReader savedReader;
    private volatile ThreadPoolExecutor rereadPool;
    private final AtomicBoolean sweeping = new AtomicBoolean();
    /** Retained bytes above which an offer or an assembly starts a sweep. */
    private volatile long sweepAbove;
    /** When the idle tick last requested a sweep. */
    private final AtomicLong lastSweepRequest = new AtomicLong();
    private final AtomicLong lastLog = new AtomicLong();
    /** A cheap mixture of the counters {@link #statsLine} changes on; the log repeats only a change. */
    private volatile long lastLogStamp;

    ExactChunks(int minY, TileProducer base) {
        this(minY, base, ColorSpace.ARGB, DimensionRules.DEFAULT);
    }

    ExactChunks(int minY, TileProducer base, ColorSpace space, DimensionRules rules) {
        this(minY, base, space, rules, Options.defaults());
    }

    ExactChunks(int minY, TileProducer base, ColorSpace space, DimensionRules rules, Options options) {
        this.minY = minY;
        this.base = base;
        this.space = space;
        this.rules = rules;
        this.options = options;
        this.budgetBytes = options.budgetBytes();
        this.sweepAbove = budgetBytes;
        long now = options.clock().getAsLong();
        // Both stamps start at construction, so the first idle sweep and the first log wait a full
        // interval.
        this.lastSweepRequest.set(now);
        this.lastLog.set(now);
    }

    /** Where spilled saved chunks are read back from; without one, nothing is spilled. */
    void useSavedReader(SavedReader reader) {
        this.savedReader = reader;
    }

    /**
     * Takes a chunk's columns; {@code live} reports the origin. A live copy beats a saved one,
     * otherwise the newer generation wins. The tile is marked dirty. Live chunks are never spilled.
     */
    void offer(ChunkColumns columns, boolean live) {
        TileKey tile = TileAssembler.tileOf(columns.chunkX(), columns.chunkZ());
        long position = position(columns.chunkX(), columns.chunkZ());
        Entry entry = new Entry(columns, live, contentHash(columns),
                TileAssembler.slot(tile, columns.chunkX(), columns.chunkZ()), columns.generation());
        Entry[] previous = new Entry[1];
        Entry[] winner = new Entry[1];
        Tile group = tiles.computeIfAbsent(tile, t -> new Tile());
        // A touch before the write too: the tile cannot be flushed between the two stamps.
        group.touched = options.clock().getAsLong();
        // The winner is picked inside compute so that a concurrent offer or re-read of the same
        // chunk sees a consistent entry; the counters are adjusted afterwards from what the lambda
        // recorded.
        group.chunks.compute(position, (p, old) -> {
            previous[0] = old;
            if (old == null) {
                winner[0] = entry;
                return entry;
            }
            // A live copy beats a saved one whatever their generations; only two copies of the
            // same origin compare generations.
            if (old.live() != live) return (winner[0] = live ? entry : old);
            // Equal generations go to the newcomer, so a repeated offer replaces the held columns.
            return (winner[0] = columns.generation() >= old.generation() ? entry : old);
        });
        // Counted once per position, by the origin of its first arrival; later replacements do not
        // move a chunk between the two counters.
        if (previous[0] == null) (live ? liveChunks : savedChunks).incrementAndGet();
        // Identity, not equality: only when this very entry was stored do the retained bytes
        // change, by the new size minus the old (0 for a spilled or absent old entry).
        if (winner[0] == entry) {
            retainedBytes.addAndGet(sizeOf(entry) - sizeOf(previous[0]));
            // The newcomer took the place of a spilled entry, so that chunk no longer counts as
            // spilled.
            if (previous[0] != null && previous[0].columns() == null) spilledChunks.decrementAndGet();
        }
        group.touched = options.clock().getAsLong();
        dirty.add(tile);
        // Only a saved offer starts a sweep here, and only once the retained bytes pass the raised
        // threshold left by the last sweep.
        if (!live && savedReader != null && retainedBytes.get() > sweepAbove) evict();
    }

    /** Both coordinates' bits, so the z of a negative x can never collide with another position. */
    private static long position(int chunkX, int chunkZ) {
        // x fills the high 32 bits and z's raw bits the low 32; for example x = -1, z = 5 gives
        // 0xFFFFFFFF00000005. The arithmetic shift and int cast in the re-read recover both signs.
        return ((long) chunkX << 32) | (chunkZ & 0xffffffffL);
    }

    /** What a chunk keeps in the heap; a spilled or absent chunk keeps nothing. */
    private static long sizeOf(Entry entry) {
        return entry == null || entry.columns() == null ? 0 : entry.columns().byteSize();
    }

    /** Byte estimate the budget counts. */
    long retainedBytes() {
        return retainedBytes.get();
    }

    /** Chunks whose columns are held at this moment. */
    long residentChunks() {
        return liveChunks.get() + savedChunks.get() - spilledChunks.get();
    }

    /** Chunks whose columns were dropped to be read back later. */
    long spilledChunks() {
        return spilledChunks.get();
    }

    /** Saved chunks spilled so far. */
    long evictedChunks() {
        return evictedChunks.sum();
    }

    /** Spilled chunks read back into memory so far. */
    long rereadChunks() {
        return rereadChunks.sum();
    }

    /** Whether a chunk sits here with its columns — and not spilled or unknown. */
    boolean isResident(int chunkX, int chunkZ) {
        Tile group = tiles.get(TileAssembler.tileOf(chunkX, chunkZ));
        Entry entry = group == null ? null : group.chunks.get(position(chunkX, chunkZ));
        return entry != null && entry.columns() != null;
    }

    /** The state of the saved-chunk budget as one log line. */
    String statsLine() {
        return String.format(Locale.ROOT,
                "exact snapshots: %d in memory (%.1f MiB of %.0f MiB budget), %d dropped to be read again, %d chunks known; "
                + "%d dropped in %d sweeps, %d read again (%d failed, %d changed on disk)",
                residentChunks(), retainedBytes.get() / 1_048_576.0, budgetBytes / 1_048_576.0,
                spilledChunks.get(), liveChunks.get() + savedChunks.get(),
                evictedChunks.sum(), sweeps.sum(), rereadChunks.sum(), rereadFailures.sum(),
                rereadChanged.sum());
    }

    /** Hand the touched tiles over one by one, returning whether time ran out. */
    boolean drainDirty(Consumer<TileKey> sink, long maxNanos) {
        heartbeat();
        // The clock is read only every eighth tile.
        long start = System.nanoTime();
        int count = 0;
        Iterator<TileKey> iterator = dirty.iterator();
        while (iterator.hasNext()) {
            // Checked on the 8th, 16th, ... tile, so up to seven tiles are handed over even with a
            // zero time limit; the tiles not reached stay dirty.
            if ((++count & 7) == 0 && System.nanoTime() - start > maxNanos) return true;
            TileKey key = iterator.next();
            // Removed before the sink runs, so a tile marked dirty again during the hand-over
            // stays in the set.
            iterator.remove();
            sink.accept(key);
        }
        return false;
    }

    /** Requests a sweep while over budget and a stats log now and then, both on the sweeper. */
    private void heartbeat() {
        long now = options.clock().getAsLong();
        long last = lastSweepRequest.get();
        if (savedReader != null && retainedBytes.get() > budgetBytes && !sweeping.get()
                && now - last >= SWEEP_RETRY_NANOS && lastSweepRequest.compareAndSet(last, now)) {
            options.sweeper().execute(this::evict);
        }
        last = lastLog.get();
        // As above, one caller per interval schedules the log.
        if (now - last >= options.logIntervalNanos() && lastLog.compareAndSet(last, now)) {
            options.sweeper().execute(this::logIfChanged);
        }
    }

    /** Sweeper side: repeat the last line only once the counters have moved. */
    private void logIfChanged() {
        // Only an unchanged stamp suppresses the line, so two different states that mix to the
        // same value also skip a line.
        long stamp = retainedBytes.get() * 31 + evictedChunks.sum() * 17 + rereadChunks.sum() * 7
                + liveChunks.get() + savedChunks.get();
        if (stamp == lastLogStamp) return;
        lastLogStamp = stamp;
        VoxelClient.LOGGER.info("{}", statsLine());
    }

    /** The content hash of each slot of a tile, 0 where no chunk is known. */
    long[] parts(TileKey key) {
        long[] parts = new long[TILE_CHUNKS];
        Tile group = tiles.get(key);
        if (group == null) return parts;
        // Spilled entries keep their hash, so the parts stay the same across a spill and re-read
        // of unchanged content.
        for (Entry entry : group.chunks.values()) parts[entry.slot()] = entry.hash();
        return parts;
    }

    /** A chunk's content hash. */
    static long contentHash(ChunkColumns columns) {
        return columns.contentHash();
    }

    /** Whether all sixteen chunks of a tile's 4x4 footprint are present. */
    boolean fullyCovered(TileKey key) {
        Tile group = tiles.get(key);
        // Fewer than sixteen entries cannot cover the tile; spilled chunks still count as present.
        if (group == null || group.chunks.size() < TILE_CHUNKS) return false;
        int mask = 0;
        for (Entry entry : group.chunks.values()) mask |= 1 << entry.slot();
        return mask == TileAssembler.FULL_COVERAGE;
    }

    /**
     * The tile with the exact columns assembled over {@code base}, stamped {@code generation};
     * {@code base} itself when no chunk of the tile is held.
     */
    ColumnTile assembleOver(TileKey key, ColumnTile base, long generation) {
        Tile group = tiles.get(key);
        if (group == null || group.chunks.isEmpty()) return base;
        // Raised before the gather so a sweep selecting candidates skips this tile while it is
        // assembled; finished lowers it in every case.
        group.assembling.incrementAndGet();
        try {
            return TileAssembler.assemble(key, minY, gather(key, group, "generation"),
                    base, generation, space, rules);
        } finally {
            finished(group);
        }
    }

    /**
     * Adds one tile's surface agreement with a generated tile to {@code counts}: non-leaf columns
     * compared, equal and within two blocks; leaf columns and those matched within two blocks.
     * Only chunks holding columns are compared.
     */
    void compareSurface(TileKey key, ColumnTile tile, LongAdder[] counts) {
        Tile group = tiles.get(key);
        if (group == null) return;
        long compared = 0, same = 0, near = 0, canopy = 0, canopyMatched = 0;
        for (Entry entry : group.chunks.values()) {
            ChunkColumns columns = entry.columns();
            if (columns == null) continue;
            int slot = entry.slot();
            // Slot 6, for example, is chunk column 2, row 1 of the footprint: cells from x = 32
            // and z = 16.
            int cellX = (slot % TileAssembler.CHUNKS_PER_SIDE) * ChunkColumns.SIZE;
            int cellZ = (slot / TileAssembler.CHUNKS_PER_SIDE) * ChunkColumns.SIZE;
            for (int z = 0; z < ChunkColumns.SIZE; z++) {
                for (int x = 0; x < ChunkColumns.SIZE; x++) {
                    int index = ChunkColumns.index(x, z);
                    int cell = ColumnTile.index(cellX + x, cellZ + z);
                    int real = columns.surface(index);
                    int generated = tile.surface(cell);
                    if (real == ColumnTile.NO_SURFACE || generated == ColumnTile.NO_SURFACE) continue;
                    boolean realLeaves = columns.material(index) == 1;
                    boolean generatedLeaves = tile.material(cell) == 1;
                    if (realLeaves) {
                        canopy++;
                        if (generatedLeaves && Math.abs(real - generated) <= 2) canopyMatched++;
                    } else if (!generatedLeaves) {
                        compared++;
                        if (real == generated) same++;
                        if (Math.abs(real - generated) <= 2) near++;
                    }
                }
            }
        }
        // counts needs at least five adders, in this order.
        counts[0].add(compared);
        counts[1].add(same);
        counts[2].add(near);
        counts[3].add(canopy);
        counts[4].add(canopyMatched);
    }

    int tileCount() {
        return tiles.size();
    }

    List<TileKey> keys() {
        return new ArrayList<>(tiles.keySet());
    }

    long liveChunks() {
        return liveChunks.get();
    }

    long savedChunks() {
        return savedChunks.get();
    }

    @Override
    public ColumnTile produce(TileKey key, long generation) {
        // Only level-0 tiles are produced here.
        if (key.level() != 0) return null;
        Tile group = tiles.get(key);
        if (group == null || group.chunks.isEmpty()) return null;
        group.assembling.incrementAndGet();
        try {
            // The base is asked for only when some chunk of the tile is missing.
            List<ChunkColumns> columns = gather(key, group, "rebuild");
            ColumnTile under = null;
            // A full mask (0xFFFF, all sixteen slots) means the exact columns cover the tile, so
            // the base is not consulted.
            if (base != null && TileAssembler.coverage(key, columns) != TileAssembler.FULL_COVERAGE) {
                under = base.produce(key, generation);
            }
            return TileAssembler.assemble(key, minY, columns, under, generation, space, rules);
        } finally {
            finished(group);
        }
    }

    /** Ends an assembly: touches the tile again and sweeps if over the threshold. */
    private void finished(Tile group) {
        group.touched = options.clock().getAsLong();
        group.assembling.decrementAndGet();
        if (savedReader != null && retainedBytes.get() > sweepAbove) evict();
    }

    /**
     * One set of columns per chunk the tile holds, spilled copies read back; a chunk that cannot be
     * read back fails the whole call.
     */
    private List<ChunkColumns> gather(TileKey key, Tile group, String purpose) {
        List<ChunkColumns> columns = new ArrayList<>(TILE_CHUNKS);
        List<Map.Entry<Long, Entry>> missing = null;
        for (Map.Entry<Long, Entry> element : group.chunks.entrySet()) {
            Entry entry = element.getValue();
            if (entry.columns() != null) {
                columns.add(entry.columns());
                continue;
            }
            if (missing == null) missing = new ArrayList<>();
            missing.add(Map.entry(element.getKey(), entry));
        }
        if (missing != null) columns.addAll(readAgain(key, group, missing, purpose));
        // Touched again, since a read-back may take long.
        group.touched = options.clock().getAsLong();
        return columns;
    }

    /** Read back a tile's spilled chunks in parallel under one shared deadline. */
    private List<ChunkColumns> readAgain(TileKey key, Tile group,
                                         List<Map.Entry<Long, Entry>> missing, String purpose) {
        long started = System.nanoTime();
        SavedReader reader = savedReader;
        if (reader == null) throw failed(key, "no saved-chunk reader", null);
        List<CompletableFuture<Optional<ChunkColumns>>> reads = new ArrayList<>(missing.size());
        for (Map.Entry<Long, Entry> element : missing) {
            long position = element.getKey();
            int chunkX = (int) (position >> 32);
            int chunkZ = (int) position;
            try {
                reads.add(reader.read(chunkX, chunkZ, 0L, rereadPool()));
            } catch (RuntimeException e) {
                reads.add(CompletableFuture.failedFuture(e));
            }
        }
        long deadline = System.nanoTime() + REREAD_TIMEOUT_NANOS;
        List<ChunkColumns> columns = new ArrayList<>(missing.size());
        // Every read is started before any is awaited, so they run side by side; the remaining
        // time is clamped at 0, so once the shared deadline has passed a read not yet done times
        // out.
        for (int i = 0; i < missing.size(); i++) {
            long position = missing.get(i).getKey();
            int chunkX = (int) (position >> 32);
            int chunkZ = (int) position;
            ChunkColumns fresh;
            try {
                fresh = reads.get(i).get(
                        Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS).orElse(null);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                // Any failure cancels every read of this tile; chunks already adopted in earlier
                // iterations stay resident.
                cancel(reads);
                // An interrupt restores the thread's flag and is not counted as a re-read failure.
                throw new SnapshotsUnavailable(key, "interrupted", interrupted);
            } catch (ExecutionException | TimeoutException | RuntimeException e) {
                cancel(reads);
                throw failed(key, "chunk " + chunkX + ", " + chunkZ + ": " + e, e);
            }
            // An empty result or one for another position counts as the chunk having left the
            // region files.
            if (fresh == null || fresh.chunkX() != chunkX || fresh.chunkZ() != chunkZ) {
                cancel(reads);
                throw failed(key, "chunk " + chunkX + ", " + chunkZ + " is no longer in the region files", null);
            }
            columns.add(adopt(key, group, position, missing.get(i).getValue(), fresh));
        }
        noteReread(key, missing.size(), purpose, System.nanoTime() - started);
        return columns;
    }

    /**
     * Puts a re-read chunk back as a resident saved entry, unless the entry changed meanwhile, whose
     * columns are then used if it holds any. A re-read that differs from what was spilled marks the
     * tile dirty.
     */
    private ChunkColumns adopt(TileKey key, Tile group, long position, Entry spilled, ChunkColumns fresh) {
        Entry replacement = new Entry(fresh, false, contentHash(fresh), spilled.slot(), fresh.generation());
        ChunkColumns[] chosen = new ChunkColumns[1];
        boolean[] replaced = new boolean[1];
        // Identity check: if an offer replaced the spilled entry meanwhile, the current entry is
        // kept and its columns are used when it holds any, else the columns just read.
        group.chunks.compute(position, (p, current) -> {
            if (current == spilled) {
                replaced[0] = true;
                chosen[0] = fresh;
                return replacement;
            }
            chosen[0] = current.columns() != null ? current.columns() : fresh;
            return current;
        });
        if (replaced[0]) {
            retainedBytes.addAndGet(sizeOf(replacement));
            spilledChunks.decrementAndGet();
            rereadChunks.increment();
            // Content read back that differs from what was spilled makes the tile dirty, so it is
            // handed out again.
            if (replacement.hash() != spilled.hash()) {
                rereadChanged.increment();
                dirty.add(key);
            }
        }
        return chosen[0];
    }

    /** Counts a failed re-read, warning only for the first, and returns the error to throw. */
    private SnapshotsUnavailable failed(TileKey key, String reason, Throwable cause) {
        // The warning goes out only while no failure has been counted yet.
        if (rereadFailures.sum() == 0) {
            VoxelClient.LOGGER.warn("Saved chunks of {} could not be read again ({}); "
                            + "the tile is tried again later, further failures are only counted",
                    key, reason);
        }
        rereadFailures.increment();
        return new SnapshotsUnavailable(key, reason, cause);
    }

    /** Count a burst; log the first few per purpose in full and the runs after quietly. */
    private void noteReread(TileKey key, int chunks, String purpose, long nanos) {
        // Any purpose other than "rebuild" counts as a generation.
        LongAdder counter = purpose.equals("rebuild") ? rebuildRereads : generationRereads;
        long number = counter.sum();
        counter.increment();
        // The count is read before the increment, so the first 40 rebuild bursts and the first 5
        // generation bursts are logged.
        if (number < (purpose.equals("rebuild") ? 40 : 5)) {
            VoxelClient.LOGGER.info("Read {} dropped saved chunks of {} again for a {} ({} ms; "
                            + "{} rebuilds and {} generations so far)",
                    chunks, key, purpose, nanos / 1_000_000,
                    rebuildRereads.sum(), generationRereads.sum());
        }
    }

    private static void cancel(List<CompletableFuture<Optional<ChunkColumns>>> reads) {
        for (CompletableFuture<Optional<ChunkColumns>> read : reads) read.cancel(true);
    }

    /** Two daemon threads for re-reads, created on first use. */
    private Executor rereadPool() {
        ThreadPoolExecutor pool = rereadPool;
        if (pool != null) return pool;
        // The volatile read above covers the common case; the lock only guards the first creation.
        synchronized (this) {
            if (rereadPool == null) {
                AtomicInteger number = new AtomicInteger();
                // An unbounded queue, so re-reads are never rejected; with core timeout allowed,
                // both threads end after 10 s idle.
                ThreadPoolExecutor created = new ThreadPoolExecutor(2, 2, 10, TimeUnit.SECONDS,
                        new LinkedBlockingQueue<>(), task -> Thread.ofPlatform()
                        .name("alrarex snapshot re-read " + number.incrementAndGet()).daemon().unstarted(task));
                created.allowCoreThreadTimeOut(true);
                rereadPool = created;
            }
            return rereadPool;
        }
    }

    /**
     * Spills the saved columns of idle tiles until the retained bytes fall to nine tenths of the
     * budget. Only tiles not being assembled, untouched for {@link #PROTECT_NANOS}, not dirty and
     * beyond the render distance plus {@link #KEEP_MARGIN_CHUNKS} qualify; the farthest go first, or
     * the least recently touched while there is no player. Returns the bytes freed.
     */
    long evict() {
        // Only one sweep runs at a time; a caller that finds one running gets 0 back at once.
        if (savedReader == null || !sweeping.compareAndSet(false, true)) return 0;
        try {
            // Floor below the budget so sweeps rarely repeat.
            long target = budgetBytes - budgetBytes / 10;
            long excess = retainedBytes.get() - target;
            long freed = 0;
            if (excess > 0) {
                Focus focus = options.focus().get();
                long now = options.clock().getAsLong();
                List<Candidate> candidates = new ArrayList<>();
                for (Map.Entry<TileKey, Tile> element : tiles.entrySet()) {
                    TileKey key = element.getKey();
                    Tile group = element.getValue();
                    if (group.assembling.get() > 0) continue;
                    // Touched too recently.
                    if (now - group.touched < PROTECT_NANOS) continue;
                    // Dirty tiles wait until they are drained.
                    if (dirty.contains(key)) continue;
                    if (focus != null && gap(focus, key) <= focus.renderDistanceChunks() + KEEP_MARGIN_CHUNKS) {
                        continue;
                    }
                    if (hasSaved(group)) candidates.add(new Candidate(group,
                            focus == null ? 0 : distanceSquared(focus, key), group.touched));
                }
                // With a player, the farthest tile by squared distance comes first; without one,
                // the oldest touch.
                candidates.sort(focus == null
                        ? Comparator.comparingLong(Candidate::touched)
                        : Comparator.comparingDouble(Candidate::distance).reversed());
                for (Candidate candidate : candidates) {
                    if (freed >= excess) break;
                    // A whole tile is spilled at once, so the bytes freed may overshoot the
                    // excess.
                    freed += spill(candidate.tile());
                }
            }
            sweeps.increment();
            // A sweep that could not get under the budget is not repeated by offers and assemblies
            // until the retained figure grows past this one.
            long retained = retainedBytes.get();
            // Budget 64 MiB and 70 MiB still retained after the sweep gives a threshold of 74 MiB;
            // under the budget it returns to the budget. The idle tick still retries every
            // SWEEP_RETRY_NANOS regardless.
            sweepAbove = retained <= budgetBytes ? budgetBytes
                    : retained + Math.max(budgetBytes / 16, 64 * 1024L);
            return freed;
        } finally {
            sweeping.set(false);
        }
    }

    /** Whether the tile holds a resident saved chunk; live chunks cannot be read back. */
    private static boolean hasSaved(Tile group) {
        for (Entry entry : group.chunks.values()) {
            if (!entry.live() && entry.columns() != null) return true;
        }
        return false;
    }

    /** Spill every saved chunk still resident; contents and stamps stay for the re-read. */
    private long spill(Tile group) {
        long freed = 0;
        for (Map.Entry<Long, Entry> element : group.chunks.entrySet()) {
            Entry entry = element.getValue();
            if (entry.live() || entry.columns() == null) continue;
            boolean[] dropped = new boolean[1];
            // The entry is replaced only if it is still the one read from the iteration, so an
            // offer or re-read that slipped in between is never overwritten.
            group.chunks.compute(element.getKey(), (p, current) -> {
                if (current != entry) return current;
                dropped[0] = true;
                return entry.spilled();
            });
            if (dropped[0]) {
                freed += sizeOf(entry);
                retainedBytes.addAndGet(-sizeOf(entry));
                spilledChunks.incrementAndGet();
                evictedChunks.increment();
            }
        }
        return freed;
    }

    /** Chunks from {@code player} to the nearest chunk of the tile (0 inside it). */
    private static int gap(Focus player, TileKey key) {
        int minX = key.x() * TileAssembler.CHUNKS_PER_SIDE;
        int minZ = key.z() * TileAssembler.CHUNKS_PER_SIDE;
        int dx = Math.max(0, Math.max(minX - player.chunkX(),
                player.chunkX() - (minX + TileAssembler.CHUNKS_PER_SIDE - 1)));
        int dz = Math.max(0, Math.max(minZ - player.chunkZ(),
                player.chunkZ() - (minZ + TileAssembler.CHUNKS_PER_SIDE - 1)));
        return Math.max(dx, dz);
    }

    private static double distanceSquared(Focus player, TileKey key) {
        // Measured to the tile's centre; the square is kept because it only orders candidates.
        double dx = key.x() * 4.0 + 2.0 - player.chunkX();
        double dz = key.z() * 4.0 + 2.0 - player.chunkZ();
        return dx * dx + dz * dz;
    }
}
