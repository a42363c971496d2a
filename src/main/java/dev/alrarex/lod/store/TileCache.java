package dev.alrarex.lod.store;

import dev.alrarex.lod.ColumnTile;
import dev.alrarex.lod.TileKey;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiConsumer;
import java.util.stream.Stream;
import java.util.zip.Deflater;

/**
 * The on-disk LOD tile cache: tiles grouped into region files under a
 * per-(world, dimension) directory, written by a single background thread
 * and read with random access.
 *
 * <p>Thread model: any thread may read and submit writes; one writer thread
 * per cache instance owns all file mutation. Submissions are held in the
 * pending map from the moment they return and are written in batches.
 * {@link #close()} drains whatever it accepted before the writer stops.
 *
 * <p>A write rewrites its whole region file through a temporary file and an
 * atomic rename, so readers see either the old or the new complete file.
 *
 * <p>Region files of a regenerable store can be deleted with
 * {@link #evictRegion}.
 */
public final class TileCache implements TileStore {

    /**
     * Runtime policy. Bounds are enforced in the constructor. The error sink
     * receives a short context message and the exception (or null) on I/O
     * failures and when the pending limit is first reached.
     */
    public record Options(
            long batchDelayMillis,
            int maxBatchTiles,
            int maxPendingTiles,
            int deflateLevel,
            BiConsumer<String, Throwable> errorSink,
            boolean regenerable) {

        public Options {
            // A delay of 0 closes the batch window at once, so each wake writes whatever is
            // pending.
            if (batchDelayMillis < 0) {
                throw new IllegalArgumentException("Negative batch delay: " + batchDelayMillis);
            }
            if (maxBatchTiles < 1) {
                throw new IllegalArgumentException("Batch size must be positive: " + maxBatchTiles);
            }
            if (maxPendingTiles < 1) {
                throw new IllegalArgumentException("Pending limit must be positive: " + maxPendingTiles);
            }
            // -1 is Deflater.DEFAULT_COMPRESSION; 0 to 9 are the explicit levels.
            if (deflateLevel < -1 || deflateLevel > Deflater.BEST_COMPRESSION) {
                throw new IllegalArgumentException("Deflate level outside -1..9: " + deflateLevel);
            }
            Objects.requireNonNull(errorSink, "errorSink");
        }

        /** Options for a regenerable store. */
        public Options(long batchDelayMillis, int maxBatchTiles, int maxPendingTiles,
                int deflateLevel, BiConsumer<String, Throwable> errorSink) {
            this(batchDelayMillis, maxBatchTiles, maxPendingTiles, deflateLevel, errorSink, true);
        }

        /** 100 ms batch delay, 512-tile batches, 1024 pending tiles, default compression, silent errors. */
        public static Options defaults() {
            return new Options(100, 512,
                    1024, Deflater.DEFAULT_COMPRESSION, (message, error) -> { }, true);
        }

        public Options withErrorSink(BiConsumer<String, Throwable> sink) {
            return new Options(batchDelayMillis, maxBatchTiles, maxPendingTiles,
                    deflateLevel, sink, regenerable);
        }

        public Options withBatchDelayMillis(long millis) {
            return new Options(millis, maxBatchTiles, maxPendingTiles,
                    deflateLevel, errorSink, regenerable);
        }

        public Options withMaxPendingTiles(int tiles) {
            return new Options(batchDelayMillis, maxBatchTiles, tiles,
                    deflateLevel, errorSink, regenerable);
        }

        public Options withRegenerable(boolean regenerable) {
            return new Options(batchDelayMillis, maxBatchTiles, maxPendingTiles,
                    deflateLevel, errorSink, regenerable);
        }
    }

    /** Observability counters; all monotonic over the cache's lifetime. */
    public record Stats(
            long reads,
            long pendingHits,
            long diskHits,
            long misses,
            long mismatched,
            long corrupt,
            long writes,
            long deletes,
            long staleMarks,
            long tilesPersisted,
            long regionWrites,
            long bytesWritten,
            long batches,
            long errors,
            long writeNanos,
            long throttledNanos) {

        /** Share of reads answered from pending writes or from disk. */
        public double hitRate() {
            long hits = pendingHits + diskHits;
            // No reads gives 0 instead of dividing by zero. 30 pending hits and 50 disk hits over
            // 100 reads give 0.8.
            return reads == 0 ? 0 : (double) hits / reads;
        }
    }

    static final long MIN_FAILURE_BACKOFF_MILLIS = 100;
    static final long MAX_FAILURE_BACKOFF_MILLIS = 5_000;

    /**
     * Pending operations besides a stored tile: delete the record, or mark
     * the record on disk stale.
     */
    private static final Object TOMBSTONE = new Object();
    private static final Object STALE_MARK = new Object();

    private final Path directory;
    private final RegionFormat.Identity identity;
    private final Options options;

    /** Latest submitted state per tile, awaiting the writer. */
    private final ConcurrentHashMap<TileKey, Object> pending =
            new ConcurrentHashMap<>();
    /** Submission counter; the writer persists everything up to "persisted". */
    private final AtomicLong submitted = new AtomicLong();
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition workArrived = lock.newCondition();
    private final Condition batchDone = lock.newCondition();
    private final Thread writer;
    /** Serializes region file rewrites with eviction. */
    private final Object regionIo = new Object();

    // guarded by lock
    private long persisted;
    private boolean flushRequested;
    private volatile boolean closing;
    private boolean writerStopped;
    private final AtomicLong reportedErrors = new AtomicLong();
    private long failureBackoffMillis;
    /**
     * Test hook, fired after the header is written and before the records,
     * so a test can cut a write in half at the disk level without touching
     * the cache's own maps.
     */
    @FunctionalInterface
    interface WriteFault {
        void afterHeader(Path temporary) throws IOException;
    }
    private volatile WriteFault writeFault;
    /** Set after a batch with failed region writes; capacity waiters stop waiting on it. */
    private volatile boolean writeFailed;
    /**
     * Set once the pending cap rejects a write and never cleared: from then
     * on disk records may be older than what was drawn, so disk reads are
     * answered as stale and without parts.
     */
    private volatile boolean diskUncertain;
    private final LongAdder rejectedWrites = new LongAdder();

    private final LongAdder reads = new LongAdder();
    private final LongAdder pendingHits = new LongAdder();
    private final LongAdder diskHits = new LongAdder();
    private final LongAdder misses = new LongAdder();
    private final LongAdder mismatched = new LongAdder();
    private final LongAdder corrupt = new LongAdder();
    private final LongAdder writes = new LongAdder();
    private final LongAdder deletes = new LongAdder();
    private final LongAdder staleMarks = new LongAdder();
    private final LongAdder tilesPersisted = new LongAdder();
    private final LongAdder regionWrites = new LongAdder();
    private final LongAdder bytesWritten = new LongAdder();
    private final LongAdder batches = new LongAdder();
    private final LongAdder errors = new LongAdder();
    private final LongAdder writeNanos = new LongAdder();
    private final LongAdder throttledNanos = new LongAdder();

    private TileCache(Path directory, RegionFormat.Identity identity, Options options) {
        this.directory = directory;
        this.identity = identity;
        this.options = options;
        // Created here but started by open only after construction, so the writer never sees a
        // partly built cache. As a daemon it does not keep the JVM alive; pending writes are
        // drained only by flush or close.
        this.writer = new Thread(this::writerLoop, WRITER_NAME);
        this.writer.setDaemon(true);
    }

    /** Writer thread name, for diagnostics. */
    private static final String WRITER_NAME = "alrarex-tile-cache-writer";

    /**
     * Opens (creating if needed) the cache directory `directory` and starts the writer.
     *
     * @param directory the local directory holding the per-level region files
     * @param minecraftVersion the Minecraft version of the world, recorded in region headers
     * @param dimensionId the dimension these tiles were produced for, recorded in region headers
     * @return the open cache
     * @throws IOException if the directory cannot be created or cleaned of temporary files
     */
    public static TileCache open(Path directory, String minecraftVersion, String dimensionId)
            throws IOException {
        return open(directory, minecraftVersion, dimensionId, Options.defaults());
    }

    public static TileCache open(Path directory, String minecraftVersion, String dimensionId,
            Options options) throws IOException {
        RegionFormat.Identity identity =
                new RegionFormat.Identity(minecraftVersion, dimensionId);
        Files.createDirectories(directory);
        deleteStaleTemporaryFiles(directory);
        TileCache cache = new TileCache(directory, identity, options);
        cache.writer.start();
        return cache;
    }

    /**
     * Per-(world, dimension) directory under the game directory:
     * {@code <gameDir>/alrarex/cache/<world>/<dimension>}.
     *
     * @param gameDirectory the Minecraft game directory
     * @param worldName the world or server name
     * @param dimensionId the dimension identifier
     * @return the cache directory to pass to {@link #open}
     */
    public static Path directoryFor(Path gameDirectory, String worldName, String dimensionId) {
        return gameDirectory.resolve("alrarex")
                .resolve("cache")
                .resolve(safeName(worldName))
                .resolve(safeName(dimensionId));
    }

    /**
     * The root directory this cache reads and writes under.
     *
     * @return the cache root
     */
    public Path directory() {
        return directory;
    }

    /**
     * True if any pending tile or any region file at a finer level could hold
     * a descendant of `key` (a finer tile inside its span). A light check on
     * keys and file existence, no decoding; a conservative yes is possible.
     */
    public boolean mayHoldTilesBelow(TileKey key) {
        for (TileKey pendingKey : pending.keySet()) {
            int shift = key.level() - pendingKey.level();
            // Arithmetic shifts floor negative coordinates too. With shift 2, pending x 9 maps to
            // parent x 2, and x -1 maps to parent x -1.
            if (shift > 0 && (pendingKey.x() >> shift) == key.x()
                    && (pendingKey.z() >> shift) == key.z()) {
                return true;
            }
        }
        for (int level = key.level() - 1; level >= 0; level--) {
            int shift = key.level() - level;
            // Widened to long before shifting, so a large coordinate shifted by many levels cannot
            // overflow int. Example: key level 5, x 3, checked at level 0 gives shift 5, firstX
            // 96, lastX 127, regions 6 to 7.
            long firstX = (long) key.x() << shift;
            long count = 1L << shift;
            long firstZ = (long) key.z() << shift;
            long lastX = firstX + count - 1;
            long lastZ = firstZ + count - 1;
            int regionX0 = (int) Math.floorDiv(firstX, RegionFormat.TILES_PER_SIDE);
            int regionX1 = (int) Math.floorDiv(lastX, RegionFormat.TILES_PER_SIDE);
            int regionZ0 = (int) Math.floorDiv(firstZ, RegionFormat.TILES_PER_SIDE);
            int regionZ1 = (int) Math.floorDiv(lastZ, RegionFormat.TILES_PER_SIDE);
            for (int regionZ = regionZ0; regionZ <= regionZ1; regionZ++) {
                for (int regionX = regionX0; regionX <= regionX1; regionX++) {
                    // Existence only: a file whose slots under this span are all empty still
                    // answers true.
                    if (Files.exists(regionPath(new RegionFormat.RegionId(level, regionX, regionZ)))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public Optional<StoredTile> read(TileKey key) {
        reads.increment();
        Object op = pending.get(key);
        if (op instanceof StoredTile stored) {
            pendingHits.increment();
            return Optional.of(stored);
        }
        if (op == TOMBSTONE) {
            misses.increment();
            return Optional.empty();
        }
        Optional<StoredTile> onDisk = readRecord(key, true).map(StoredTile.class::cast);
        // Uncertainty overrides both a pending marker and the record's own flag: a disk tile is
        // then always stale and without parts. A pending tile, returned above, is newer than any
        // dropped write and is returned unchanged.
        if (diskUncertain) {
            return onDisk.map(tile -> new StoredTile(tile.tile(), true, StoredTile.NO_PARTS));
        }
        // A marker not yet written is applied to the disk copy here.
        return op == STALE_MARK ? onDisk.map(StoredTile::asStale) : onDisk;
    }

    /** {@inheritDoc} */
    @Override
    public Optional<long[]> readParts(TileKey key) {
        // Same lookup as read(), returning only the parts.
        Object op = pending.get(key);
        if (op instanceof StoredTile stored) {
            return Optional.of(stored.parts());
        }
        if (op == TOMBSTONE) {
            return Optional.empty();
        }
        // No hit or miss counters here; readRecord counts them only for whole reads.
        return readRecord(key, false).map(value ->
                diskUncertain ? StoredTile.NO_PARTS : (long[]) value);
    }

    /** Disk half of {@link #read}/{@link #readParts}; Optional<StoredTile> or Optional<long[]>. */
    private Optional<Object> readRecord(TileKey key, boolean whole) {
        RegionFormat.RegionId region = RegionFormat.RegionId.of(key);
        try (FileChannel channel = FileChannel.open(regionPath(region), StandardOpenOption.READ)) {
            long size = channel.size();
            // Capped at the file size, so a file shorter than the cap reads only its own bytes
            // instead of failing at end of file.
            ByteBuffer head = ByteBuffer.allocate((int) Math.min(size, RegionFormat.MAX_HEADER_BYTES));
            readFully(channel, head, 0);
            RegionFormat.Table table =
                    RegionFormat.parseHeader(head.flip(), size, identity, region);
            int slot = RegionFormat.slot(key);
            if (!table.present(slot)) {
                if (whole) {
                    misses.increment();
                }
                return Optional.empty();
            }
            ByteBuffer record = ByteBuffer.allocate(table.lengths()[slot]);
            readFully(channel, record, table.offsets()[slot]);
            if (!whole) {
                return Optional.of(RegionFormat.decodeParts(record.array(), key));
            }
            StoredTile tile = RegionFormat.decodeRecord(record.array(), key);
            diskHits.increment();
            return Optional.of(tile);
        } catch (NoSuchFileException noFile) {
            if (whole) {
                misses.increment();
            }
        } catch (CacheFormatException format) {
            if (whole) {
                (format.kind() == CacheFormatException.Kind.MISMATCH
                        ? mismatched : corrupt).increment();
                misses.increment();
            }
        } catch (IOException io) {
            errors.increment();
            if (whole) {
                misses.increment();
            }
            report("LOD cache read failed for " + key, io);
        }
        return Optional.empty();
    }

    /** {@inheritDoc} */
    @Override
    public void write(ColumnTile tile, boolean stale, long[] parts) {
        // Replaces any pending operation for the tile, including a stale mark.
        StoredTile stored = new StoredTile(tile, stale,
                parts.length == 0 ? StoredTile.NO_PARTS : parts.clone());
        // False only while closing, and the write is then dropped without a count. Over the cap,
        // submit throws CacheWriteRejectedException instead.
        if (submit(tile.key(), stored)) {
            writes.increment();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void markStale(TileKey key) {
        lock.lock();
        try {
            if (closing) {
                return;
            }
            if (!admit(key)) {
                // Markers are advisory: dropped rather than rejected when
                // the pending map is full.
                return;
            }
            // A pending tile becomes stale in place. A pending delete or marker stays as it is. A
            // free key gets a marker, which the writer applies to whatever record is on disk.
            pending.compute(key, (k, op) -> {
                if (op == null) {
                    return STALE_MARK;
                }
                if (op instanceof StoredTile stored) {
                    return stored.asStale();
                }
                return op;
            });
            submitted.incrementAndGet();
            workArrived.signal();
        } finally {
            lock.unlock();
        }
        staleMarks.increment();
    }

    /** {@inheritDoc} */
    @Override
    public void delete(TileKey key) {
        if (submit(key, TOMBSTONE)) {
            deletes.increment();
        }
    }

    private boolean submit(TileKey key, Object op) {
        lock.lock();
        try {
            if (closing) {
                return false;
            }
            if (!admit(key)) {
                throw new CacheWriteRejectedException();
            }
            pending.put(key, op);
            submitted.incrementAndGet();
            workArrived.signal();
            return true;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Admission against the pending cap, checked under the same lock as the
     * put. A key that is already pending can always be replaced.
     */
    private boolean admit(TileKey key) {
        // Replacing a pending key leaves the size unchanged, so the replacement is admitted even
        // at the cap.
        if (pending.containsKey(key) || pending.size() < options.maxPendingTiles()) {
            return true;
        }
        // Never cleared: the dropped operation may have been newer than the
        // record on disk.
        diskUncertain = true;
        rejectedWrites.increment();
        // Reported once; later rejections are only counted.
        if (rejectedWrites.sum() == 1) {
            report("LOD cache pending limit reached; new tiles can be drawn but "
                    + "are not saved until storage catches up; accepted writes "
                    + "and existing files are retained", null);
        }
        return false;
    }

    /** Commits rejected by backpressure since open; monotonic. */
    public long rejectedWrites() {
        return rejectedWrites.sum();
    }

    /** Current number of pending operations. */
    public int pendingWrites() {
        return pending.size();
    }

    /**
     * Blocks while the pending map is at its cap, until the writer drains it,
     * a batch fails, the writer stops, or the cache closes.
     */
    @Override
    public void awaitWriteCapacity() {
        if (pending.size() < options.maxPendingTiles()) {
            return;
        }
        long start = System.nanoTime();
        lock.lock();
        try {
            // Rechecked under the lock after the unlocked fast path. Every finished batch and
            // every eviction signal batchDone. A failed batch, a stopped writer or closing ends
            // the wait while the map is still full.
            while (pending.size() >= options.maxPendingTiles() && !closing && !writerStopped
                    && !writeFailed) {
                flushRequested = true;
                workArrived.signal();
                batchDone.await();
            }
        } catch (InterruptedException interrupted) {
            // The interrupt ends the wait early, and the flag is restored for the caller.
            Thread.currentThread().interrupt();
        } finally {
            lock.unlock();
            throttledNanos.add(System.nanoTime() - start);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void flush() {
        // Taken before the lock: only submissions that returned before this call are waited for.
        long target = submitted.get();
        lock.lock();
        try {
            flushRequested = true;
            workArrived.signal();
            // Ends early if the writer has stopped, since persisted would then never reach target.
            while (persisted < target && !writerStopped) {
                batchDone.awaitUninterruptibly();
            }
        } finally {
            lock.unlock();
        }
    }

    /** Flushes accepted writes, stops the writer, and closes the cache. */
    @Override
    public void close() {
        lock.lock();
        try {
            if (closing) {
                return;
            }
            // Set under lock, so submit and markStale, which check it under the same lock, accept
            // nothing after this. The writer still drains what is already pending.
            closing = true;
            workArrived.signal();
        } finally {
            lock.unlock();
        }
        boolean interrupted = false;
        // Keeps joining until the writer is gone, even when interrupted, then restores the
        // interrupt flag.
        while (writer.isAlive()) {
            try {
                writer.join();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    public Stats stats() {
        return new Stats(reads.sum(), pendingHits.sum(), diskHits.sum(), misses.sum(),
                mismatched.sum(), corrupt.sum(), writes.sum(), deletes.sum(), staleMarks.sum(),
                tilesPersisted.sum(), regionWrites.sum(), bytesWritten.sum(), batches.sum(),
                errors.sum(), writeNanos.sum(), throttledNanos.sum());
    }

    public String statsLine() {
        Stats s = stats();
        double writeMs = s.writeNanos() / 1e6;
        // Locale.ROOT keeps the decimal point a dot under any default locale. Bytes are divided by
        // 1,048,576 for MiB, and nanoseconds by 1e6 for ms.
        return String.format(Locale.ROOT,
                "lod-cache reads=%d hit=%.1f%% (pending %d, disk %d) miss=%d mismatch=%d"
                        + " corrupt=%d writes=%d deletes=%d stale=%d persisted=%d"
                        + " regions=%d bytes=%.1fMiB batches=%d writeMs=%.1f"
                        + " throttledMs=%.1f errors=%d pending=%d rejected=%d",
                s.reads(), 100 * s.hitRate(), s.pendingHits(), s.diskHits(), s.misses(),
                s.mismatched(), s.corrupt(), s.writes(), s.deletes(), s.staleMarks(),
                s.tilesPersisted(), s.regionWrites(), s.bytesWritten() / 1_048_576.0,
                s.batches(), writeMs, s.throttledNanos() / 1e6, s.errors(), pending.size(),
                rejectedWrites.sum());
    }

    // ---- writer + region file maintenance ----------------------------------

    Path regionPath(RegionFormat.RegionId region) {
        return directory.resolve(region.directoryName()).resolve(region.fileName());
    }

    Path regionPath(TileKey key) {
        return regionPath(RegionFormat.RegionId.of(key));
    }

    /**
     * Deletes one region file of this cache, together with the pending
     * operations and the writer's memoized records for it. Only allowed for
     * a regenerable store.
     *
     * @return the size of the deleted file in bytes, or 0 if it did not exist
     */
    public long evictRegion(Path file) throws IOException {
        if (!options.regenerable()) {
            throw new IllegalStateException(
                    "Observed tiles require their own eviction policy");
        }
        // Only ever a file of this cache: a bad path must not delete arbitrary
        // files.
        Path relative = directory.toAbsolutePath().normalize()
                .relativize(file.toAbsolutePath().normalize());
        // Accepts only L<digits>/r.<x>.<z>.mvlod directly under this cache's directory. A path
        // outside it relativizes to a leading "..", which fails this check.
        if (relative.getNameCount() != 2
                || !relative.getName(0).toString().matches("L[0-9]+")
                || !relative.getName(1).toString().matches("r\\.-?[0-9]+\\.-?[0-9]+\\.mvlod")) {
            throw new IllegalArgumentException("Not a region in this cache: " + file);
        }
        Path path = directory.resolve(relative);
        // Under regionIo the writer is never between computing a record set
        // and installing it: otherwise a memoized set carrying this file
        // could write the records back after the delete.
        synchronized (regionIo) {
            // The lock order is regionIo, then lock. The writer holds regionIo for a whole batch
            // and takes lock only at its end, so the same order on both sides cannot deadlock.
            lock.lock();
            try {
                // A missing file returns 0, and its pending operations are still dropped.
                long bytes = Files.exists(path) ? Files.size(path) : 0;
                Files.deleteIfExists(path);
                // The submission counter is not rolled back. awaitBatch advances persisted once
                // the map is empty, so a waiting flush still returns.
                pending.keySet().removeIf(key -> regionPath(key).equals(path));
                writtenRegions.keySet().removeIf(id -> regionPath(id).equals(path));
                // Wake the writer and anyone waiting for the pending map to shrink.
                workArrived.signal();
                batchDone.signalAll();
                return bytes;
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Deletes every region file in this cache, including regions that so far
     * only have pending operations, and drops those operations.
     */
    public void evictAllRegions() throws IOException {
        synchronized (regionIo) {
            Set<Path> paths = new HashSet<>();
            try (Stream<Path> walk = Files.walk(directory)) {
                walk.filter(path -> path.toString().endsWith(".mvlod")).forEach(paths::add);
            }
            lock.lock();
            try {
                // Regions that only hold queued writes so far.
                for (TileKey key : pending.keySet()) {
                    paths.add(regionPath(key));
                }
                for (Path path : paths) {
                    // Re-enters regionIo and lock, both reentrant for this thread.
                    evictRegion(path);
                }
            } finally {
                lock.unlock();
            }
        }
    }

    private void writerLoop() {
        // One Deflater serves every record the writer encodes and is released when the loop ends.
        try (Deflater deflater = new Deflater(options.deflateLevel())) {
            while (awaitBatch()) {
                synchronized (regionIo) {
                    long batchStart = System.nanoTime();
                    // Captured before the drain: everything seen here is in
                    // the maps, because a submission increments the counter
                    // only after its map put. A later count with its tile
                    // missed from the maps stays above this value, so it can
                    // only cost an extra pass, never a lost wake.
                    long upTo = submitted.get();

                    Map<RegionFormat.RegionId, Map<TileKey, Object>> byRegion =
                            new HashMap<>();
                    List<Map.Entry<TileKey, Object>> taken = new ArrayList<>();
                    for (Map.Entry<TileKey, Object> entry : pending.entrySet()) {
                        // Copied into an immutable entry, so the value recorded here is the one
                        // written, even if a submission replaces it in the map while the batch
                        // runs.
                        taken.add(Map.entry(entry.getKey(), entry.getValue()));
                        byRegion.computeIfAbsent(
                                RegionFormat.RegionId.of(entry.getKey()), k -> new HashMap<>()
                        ).put(entry.getKey(), entry.getValue());
                    }

                    // Operations of regions whose write failed stay pending.
                    Map<TileKey, Object> failed = new HashMap<>();
                    for (Map.Entry<RegionFormat.RegionId, Map<TileKey, Object>> region
                            : byRegion.entrySet()) {
                        try {
                            writeRegion(region.getKey(), region.getValue(), deflater);
                        } catch (IOException | RuntimeException e) {
                            // The file was not replaced (temp + rename): its
                            // queued tiles stay pending for the next batch.
                            errors.increment();
                            report("LOD cache write failed for " + regionPath(region.getKey())
                                    + "; the file keeps its tiles, retrying", e);
                            failed.putAll(region.getValue());
                        }
                    }
                    // Backoff after a failed batch starts at 100 ms and doubles with each further
                    // failing batch (200, 400 ... 3200), capped at 5000 ms. Any batch without
                    // failures resets it to 0.
                    failureBackoffMillis = failed.isEmpty() ? 0 : Math.min(
                            MAX_FAILURE_BACKOFF_MILLIS,
                            Math.max(MIN_FAILURE_BACKOFF_MILLIS, failureBackoffMillis * 2));
                    if (closing && !failed.isEmpty()) {
                        // Best-effort at shutdown: an unwritable file would
                        // otherwise keep the writer retrying forever.
                        report("LOD cache gave up on " + failed.size()
                                + " tile writes at close; their region files keep the"
                                + " tiles they had", null);
                        failed.clear();
                    }
                    for (Map.Entry<TileKey, Object> entry : taken) {
                        // remove(key, op): a newer submission replaced this op
                        // mid-batch and must survive for the next pass.
                        if (!failed.containsKey(entry.getKey())) {
                            pending.remove(entry.getKey(), entry.getValue());
                        }
                    }

                    batches.increment();
                    writeNanos.add(System.nanoTime() - batchStart);
                    lock.lock();
                    try {
                        // The max keeps persisted monotonic when awaitBatch has already moved it
                        // past upTo.
                        persisted = Math.max(persisted, upTo);
                        writeFailed = !failed.isEmpty();
                        batchDone.signalAll();
                    } finally {
                        lock.unlock();
                    }
                }
            }
        } finally {
            // The terminal state is published on every exit, including a throw
            // out of the error sink. A flush that missed it would sleep forever.
            lock.lock();
            try {
                writerStopped = true;
                batchDone.signalAll();
            } finally {
                lock.unlock();
            }
        }
    }

    void writeFaultForTest(WriteFault fault) {
        writeFault = fault;
    }

    private void report(String message, Throwable error) {
        // Counts every report, including the pending-limit notice. Messages 1 to 20 pass, the 20th
        // with a note, then 1000, 2000 and so on.
        long n = reportedErrors.incrementAndGet();
        // The first 20 messages are passed on, then one in 1000; the rest
        // are only counted.
        if (n <= 20 || n % 1000 == 0) {
            options.errorSink().accept(
                    message + (n == 20 ? " (further errors are counted, one in 1000 reported)" : ""),
                    error);
        }
    }

    /**
     * Gathers one batch of submissions: waits for work, then keeps the
     * window open (up to the batch delay, or until the size or flush cap is
     * reached) so bursts coalesce into few region writes.
     *
     * @return true with a non-empty set pending, false once closing and drained
     */
    private boolean awaitBatch() {
        lock.lock();
        try {
            while (true) {
                // Read before the emptiness check, under the lock every submission holds. If the
                // map is then empty, every count up to seen was written or evicted.
                long seen = submitted.get();
                if (!pending.isEmpty()) {
                    // After a failed batch the full backoff is waited out,
                    // even when a flush is requested or the batch is full.
                    boolean backingOff = failureBackoffMillis > 0;
                    long delay = backingOff
                            ? failureBackoffMillis : options.batchDelayMillis();
                    long deadline = System.nanoTime()
                            + TimeUnit.MILLISECONDS.toNanos(delay);
                    long remaining;
                    // Closing ends the wait at once, even during a backoff. The outer loop then
                    // keeps returning batches until pending is empty.
                    while (!closing
                            && (backingOff || (!flushRequested
                                    && pending.size() < options.maxBatchTiles()))
                            && (remaining = deadline - System.nanoTime()) > 0) {
                        try {
                            workArrived.awaitNanos(remaining);
                        } catch (InterruptedException ignored) {
                            // deadline-bounded anyway
                        }
                    }
                    flushRequested = false;
                    return true;
                }
                // Nothing pending: every submission so far has been written
                // or evicted, so a concurrent flush can stop waiting.
                persisted = Math.max(persisted, seen);
                flushRequested = false;
                batchDone.signalAll();
                if (closing) {
                    return false;
                }
                workArrived.awaitUninterruptibly();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Record sets of recently written regions, in access order, so a batch
     * touching a region written shortly before need not re-read its file.
     * Only the writer thread and eviction (under regionIo) touch it.
     */
    private final LinkedHashMap<RegionFormat.RegionId, byte[][]> writtenRegions =
            new LinkedHashMap<>(32, 0.75f, true) {
                // Access order plus this check keeps the 8 most recently used sets and drops the
                // least recently used.
                @Override
                protected boolean removeEldestEntry(
                        Map.Entry<RegionFormat.RegionId, byte[][]> eldest) {
                    return size() > WRITER_REGIONS;
                }
            };
    /** Number of region record sets the writer keeps memoized. */
    static final int WRITER_REGIONS = 8;

    private void writeRegion(RegionFormat.RegionId region, Map<TileKey, Object> ops,
            Deflater deflater) throws IOException {
        Path path = regionPath(region);
        // Removed rather than only read: if this write fails, no memoized set survives, and the
        // next attempt re-reads the file instead of reusing a set already edited below. The set
        // goes back into the map only after a successful rename.
        byte[][] records = writtenRegions.remove(region);
        if (records == null) {
            // This stays the starting set when the file is missing or unreadable, so an unreadable
            // file is replaced by a region holding only this batch's records. The 256 slots match
            // 16 tiles per region side.
            records = new byte[RegionFormat.SLOTS][];
            try {
                records = RegionFormat.readRecords(Files.readAllBytes(path), identity, region);
            } catch (NoSuchFileException firstWrite) {
                // First generation of this region.
            } catch (CacheFormatException invalidFile) {
                // A regenerable store simply replaces an unreadable file;
                // any other store renames it aside instead of overwriting it.
                if (!options.regenerable()) {
                    setAside(path, invalidFile);
                }
            }
        }
        int persistedTiles = 0;
        for (Map.Entry<TileKey, Object> op : ops.entrySet()) {
            int slot = RegionFormat.slot(op.getKey());
            if (op.getValue() == TOMBSTONE) {
                records[slot] = null;
                continue;
            }
            if (op.getValue() == STALE_MARK) {
                // A marker for an absent record does nothing; there is no tile to flag.
                if (records[slot] != null) {
                    records[slot] = RegionFormat.withStaleFlag(records[slot]);
                }
                continue;
            }
            StoredTile stored = (StoredTile) op.getValue();
            records[slot] = RegionFormat.encodeRecord(stored.tile(), stored.stale(),
                    stored.parts(), deflater);
            persistedTiles++;
        }

        boolean empty = true;
        for (byte[] record : records) {
            if (record != null) {
                empty = false;
                break;
            }
        }
        // A region with every slot gone is deleted, not written, and nothing is memoized for it.
        if (empty) {
            Files.deleteIfExists(path);
        } else {
            byte[] header = RegionFormat.buildHeader(identity, region, records);
            Files.createDirectories(path.getParent());
            // Neither the temporary nor an unrenamed failure may outlive the
            // attempt: the survivors accumulate once per batch otherwise, over
            // a full disk or a persistently failing rename.
            Path temporary = Files.createTempFile(path.getParent(),
                    path.getFileName().toString() + ".", ".tmp");
            // length totals the header plus the present records. The loops below write until that
            // count is reached, because one channel write may be partial.
            long length = header.length;
            try {
                // Header, then each present record, written from the arrays in
                // place to the temporary, which is then renamed over the region.
                List<ByteBuffer> parts = new ArrayList<>(257);
                parts.add(ByteBuffer.wrap(header));
                for (byte[] record : records) {
                    if (record != null) {
                        parts.add(ByteBuffer.wrap(record));
                        length += record.length;
                    }
                }
                ByteBuffer[] buffers = parts.toArray(new ByteBuffer[0]);
                // createTempFile already made the file, so it is opened without CREATE.
                try (FileChannel channel = FileChannel.open(temporary,
                        StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
                    long written = 0;
                    // Writes only the header buffer first, so the hook runs with exactly the
                    // header in the file. The gathering write after it passes over the drained
                    // header buffer.
                    while (written < header.length) {
                        written += channel.write(buffers, 0, 1);
                    }
                    WriteFault fault = writeFault;
                    if (fault != null) {
                        fault.afterHeader(temporary);
                    }
                    while (written < length) {
                        written += channel.write(buffers);
                    }
                }
                moveAtomically(temporary, path);
            } finally {
                // A no-op after success; after a failed write or rename it is
                // what returns the disk to its prior usage.
                Files.deleteIfExists(temporary);
            }
            bytesWritten.add(length);
            writtenRegions.put(region, records);
        }
        // Counted for deletions and rewrites alike. persistedTiles counts only stored tiles, not
        // deletes or markers.
        regionWrites.increment();
        tilesPersisted.add(persistedTiles);
    }

    /** Renames an unreadable region file aside instead of deleting it. */
    private void setAside(Path path, CacheFormatException why) throws IOException {
        // The millisecond suffix keeps earlier set-aside files. The new name no longer ends in
        // .mvlod, so reads and evictAllRegions ignore it.
        Path aside = path.resolveSibling(path.getFileName()
                + ".unreadable-" + System.currentTimeMillis());
        Files.move(path, aside);
        report("LOD cache region " + path + " is unreadable (" + why.getMessage()
                + "); kept as " + aside.getFileName(), null);
    }

    private static void moveAtomically(Path source, Path target) throws IOException {
        // A non-atomic overwrite could expose a half-written file, so
        // atomicity is required: if the filesystem cannot guarantee it,
        // Files.move throws here, before the old file is touched.
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException failure) {
            throw new IOException("Filesystem cannot rename atomically: " + target, failure);
        }
    }

    private static void readFully(FileChannel channel, ByteBuffer buffer, long position)
            throws IOException {
        long at = position;
        while (buffer.hasRemaining()) {
            int n = channel.read(buffer, at);
            if (n < 0) {
                throw new IOException("Unexpected end of file at " + at);
            }
            at += n;
        }
    }

    private static void deleteStaleTemporaryFiles(Path directory) throws IOException {
        // Runs in open before the writer starts, so no temporary still being written can be
        // deleted. Only *.tmp files directly inside L* directories are removed.
        try (DirectoryStream<Path> levels = Files.newDirectoryStream(directory, "L*")) {
            for (Path level : levels) {
                if (!Files.isDirectory(level)) {
                    continue;
                }
                try (DirectoryStream<Path> temporaries =
                        Files.newDirectoryStream(level, "*.tmp")) {
                    for (Path temporary : temporaries) {
                        Files.deleteIfExists(temporary);
                    }
                }
            }
        }
    }

    /** Conservative path-element sanitizing: keeps identifiers readable, strips separators and traversal. */
    private static String safeName(String name) {
        // Every character other than letters, digits, dot, underscore and hyphen becomes an
        // underscore: "My World/Nether" gives "My_World_Nether".
        String safe = name.replaceAll("[^A-Za-z0-9._-]", "_");
        // "." and ".." pass the filter, and an empty name would drop a path level, so each gets a
        // leading underscore: "" gives "_" and ".." gives "_..".
        if (safe.isEmpty() || safe.equals(".") || safe.equals("..")) {
            safe = "_" + safe;
        }
        return safe;
    }
}
