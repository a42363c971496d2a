/*
 * Imports saved chunks on its own threads so the caller is never blocked. start() launches a
 * virtual driver thread that collects candidates and issues reads through the Reader onto two
 * parser threads, while a semaphore caps unsettled reads at IN_FLIGHT. Each read that completes
 * with a chunk is offered to the sink, and atomic counters record progress that callers can poll
 * through the getters. close() can stop the import at any point by setting a flag, interrupting
 * the driver, cancelling in-flight reads and stopping the parser pool.
 */
package dev.alrarex.client;

import dev.alrarex.VoxelClient;
import dev.alrarex.lod.source.ChunkColumns;
import dev.alrarex.lod.source.SavedChunkSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/// Imports saved chunks from a region directory into [ExactChunks].
///
/// Candidates are the chunk positions of region files larger than 8 KiB that
/// lie within the ring between the inner and outer radius, read nearest first
/// on a small parser pool.
final class SavedChunkImporter implements AutoCloseable {
    /**
     * Both groups capture signed region coordinates, such as -1 and 3 in "r.-1.3.mca".
     */
    private static final Pattern REGION = Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.mca");
    /// Bound on reads that are issued but not yet settled.
    private static final int IN_FLIGHT = 16;

    /// Reads candidate chunks and reports read counters for the finish log.
    interface Reader extends ExactChunks.SavedReader {
        String counters();
    }

    private final Reader source;
    private final Path regionDirectory;
    private final ExactChunks sink;
    private final int centerX;
    private final int centerZ;
    private final int innerRadiusChunks;
    private final int radiusChunks;
    /**
     * Daemon threads, named with a counter starting at 0, do not keep the JVM alive if close is
     * never called.
     */
    private final ExecutorService parsers = Executors.newFixedThreadPool(2,
            Thread.ofPlatform().name("alrarex saved-chunk parser ", 0).daemon().factory());
    private final Semaphore slots = new Semaphore(IN_FLIGHT);
    /**
     * Holds only reads that have not completed yet; it lets close cancel them, and each completion
     * callback removes its own future.
     */
    private final Set<CompletableFuture<Optional<ChunkColumns>>> inFlight = ConcurrentHashMap.newKeySet();
    private final AtomicLong requested = new AtomicLong();
    private final AtomicLong found = new AtomicLong();
    private final AtomicLong completed = new AtomicLong();
    private final AtomicLong readErrors = new AtomicLong();
    /// First failed read, with its chunk position.
    private volatile String firstReadError;
    private volatile boolean closed;
    private volatile long totalCandidates;
    /**
     * Stays 0 until a run finishes normally, which is what finished() tests.
     */
    private volatile long finishedNanos;
    private final long startNanos = System.nanoTime();
    /**
     * Set by start(); close only interrupts it when start has run.
     */
    private Thread driver;

    SavedChunkImporter(
            SavedChunkSource source,
            Path regionDirectory,
            ExactChunks sink,
            int centerChunkX,
            int centerChunkZ,
            int innerRadiusChunks,
            int radiusChunks) {
        // Adapts a SavedChunkSource by forwarding reads and formatting its counters for the finish
        // log.
        this(new Reader() {
            @Override public CompletableFuture<Optional<ChunkColumns>> read(
                    int chunkX, int chunkZ, long generation, Executor worker) {
                return source.read(chunkX, chunkZ, generation, worker);
            }
            @Override public String counters() {
                return source.upgraded() + " upgraded in memory, "
                        + source.missing() + " missing, "
                        + source.skipped() + " skipped, "
                        + source.failed() + " failed";
            }
        }, regionDirectory, sink, centerChunkX, centerChunkZ, innerRadiusChunks, radiusChunks);
    }

    SavedChunkImporter(
            Reader source,
            Path regionDirectory,
            ExactChunks sink,
            int centerChunkX,
            int centerChunkZ,
            int innerRadiusChunks,
            int radiusChunks) {
        this.source = source;
        this.regionDirectory = regionDirectory;
        this.sink = sink;
        // Registers the reader with the sink before any import starts, so the sink can use the
        // same source.
        sink.useSavedReader(source);
        centerX = centerChunkX;
        centerZ = centerChunkZ;
        this.innerRadiusChunks = innerRadiusChunks;
        this.radiusChunks = radiusChunks;
    }

    void start() {
        driver = Thread.ofVirtual()
                .name("alrarex saved-chunk import").start(this::run);
    }

    private void run() {
        try {
            long[] candidates = collectCandidates();
            totalCandidates = candidates.length;
            for (long packed : candidates) {
                // Checked again after acquire, because close may happen while acquire is blocked
                // waiting for a free slot.
                if (closed) return;
                slots.acquire();
                if (closed) return;
                // Undoes the packing from collectCandidates: for x=-1, z=2 the arithmetic shift
                // yields -1, and the int cast keeps the low 32 bits, giving 2.
                int x = (int) (packed >> 32);
                int z = (int) packed;
                requested.incrementAndGet();
                CompletableFuture<Optional<ChunkColumns>> read =
                        source.read(x, z, 0L, parsers);
                inFlight.add(read);
                // Runs on whichever thread completes the read; the finally block releases the slot
                // even if offer throws, so the final acquire(IN_FLIGHT) can return.
                read.whenComplete((result, error) -> {
                    try {
                        inFlight.remove(read);
                        if (error != null) {
                            // After close, failures are the cancellations close caused, so they
                            // are not counted.
                            if (!closed) noteReadError(x, z, error);
                        } else if (result.isPresent() && !closed) {
                            sink.offer(result.get(), false);
                            found.incrementAndGet();
                        }
                    } finally {
                        completed.incrementAndGet();
                        slots.release();
                    }
                });
                // A close that raced the registration above cancels this read too.
                if (closed) read.cancel(true);
            }
            // Wait for every issued read to settle before reporting.
            slots.acquire(IN_FLIGHT);
            // Set only after all reads have settled, so finished() never reports true while reads
            // are still open.
            finishedNanos = System.nanoTime();
            VoxelClient.LOGGER.info(
                    "Saved-chunk import finished: {} of {} candidate chunks found in {} ms (source reads: {}; {} reads failed outright)",
                    found.get(), totalCandidates,
                    (finishedNanos - startNanos) / 1_000_000L,
                    source.counters(), readErrors.get());
        } catch (InterruptedException ignored) {
            // Reached when close interrupts the driver while it waits on the semaphore; the
            // interrupt flag is restored.
            Thread.currentThread().interrupt();
        } catch (IOException | RuntimeException error) {
            VoxelClient.LOGGER.warn("Saved-chunk import stopped: {}", error.toString());
        } finally {
            // Runs on every exit, normal or not, so parsersStopped() becomes true once run ends.
            parsers.shutdown();
        }
    }

    /// Counts a failed read; only the first one is logged and remembered.
    private void noteReadError(int chunkX, int chunkZ, Throwable error) {
        // incrementAndGet returns 1 for exactly one caller, so only one of any concurrent failures
        // is remembered and logged.
        if (readErrors.incrementAndGet() != 1L) return;
        firstReadError = "chunk " + chunkX + ", " + chunkZ + ": " + error;
        VoxelClient.LOGGER.warn(
                "Saved-chunk import: a chunk read failed, first at {}; further failed reads are only counted",
                firstReadError, error);
    }

    /// Chunk positions of region files larger than 8 KiB within the ring,
    /// packed as x in the high and z in the low 32 bits, nearest first.
    private long[] collectCandidates() throws IOException {
        // Without a region directory there are no candidates, and the run logs a finish of 0 of 0.
        if (!Files.isDirectory(regionDirectory)) return new long[0];
        List<long[]> regions = new ArrayList<>();
        try (Stream<Path> files = Files.list(regionDirectory)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Matcher match = REGION.matcher(file.getFileName().toString());
                // The Anvil header alone takes 8 KiB, so a file of that size or smaller holds no
                // chunk data.
                if (match.matches() && Files.size(file) > 8192L) {
                    try {
                        regions.add(new long[]{
                                Integer.parseInt(match.group(1)),
                                Integer.parseInt(match.group(2))});
                    } catch (NumberFormatException outOfRange) {
                        // A coordinate past int range names no region of this world.
                    }
                }
            }
        }
        // Squared in long so large radii do not overflow int.
        long radiusSquared = (long) radiusChunks * radiusChunks;
        long innerSquared = (long) innerRadiusChunks * innerRadiusChunks;
        List<long[]> chunks = new ArrayList<>();
        for (long[] region : regions) {
            // Each region spans 32 by 32 chunks: region -1 covers chunk x from -32 to -1.
            for (int dz = 0; dz < 32; dz++) {
                for (int dx = 0; dx < 32; dx++) {
                    long x = region[0] * 32L + dx;
                    long z = region[1] * 32L + dz;
                    long distance = (x - centerX) * (x - centerX) + (z - centerZ) * (z - centerZ);
                    // The ring excludes the inner edge. With inner radius 10 and radius 20 around
                    // (0,0), chunk (10,0) at distance 100 is left to the earlier disc, and chunk
                    // (20,0) at 400 is included. An inner radius of 0 also includes the center.
                    if (distance <= radiusSquared && (innerRadiusChunks == 0 || distance > innerSquared)) {
                        chunks.add(new long[]{distance, x, z});
                    }
                }
            }
        }
        // List.sort is stable, so chunks at equal distance keep region-listing order.
        chunks.sort((a, b) -> Long.compare(a[0], b[0]));
        long[] packed = new long[chunks.size()];
        for (int i = 0; i < packed.length; i++) {
            // z is masked to 32 bits so that sign extension of a negative z cannot overwrite the x
            // bits in the high half.
            packed[i] = (chunks.get(i)[1] << 32) | (chunks.get(i)[2] & 0xFFFF_FFFFL);
        }
        return packed;
    }

    long requested() { return requested.get(); }

    long completed() { return completed.get(); }

    long found() { return found.get(); }

    long candidates() { return totalCandidates; }

    boolean finished() { return finishedNanos != 0L; }

    /// Reads that completed exceptionally.
    long readErrors() { return readErrors.get(); }

    /// The first failed read, chunk position plus cause, or null.
    String firstReadError() { return firstReadError; }

    /// True once the parser pool has been shut down, by the finished import or by [#close].
    boolean parsersStopped() { return parsers.isShutdown(); }

    @Override
    public void close() {
        // The flag is set first so the driver and callbacks stop acting before the cancellations
        // below complete.
        closed = true;
        if (driver != null) driver.interrupt();
        // Cancel reads still in flight and stop the parser pool.
        for (CompletableFuture<Optional<ChunkColumns>> read : inFlight) {
            // Completes each future with a CancellationException; its callback then runs, releases
            // the slot and increments completed.
            read.cancel(true);
        }
        // Interrupts the parser threads and then waits at most two seconds for them, so close
        // stays bounded.
        parsers.shutdownNow();
        try {
            parsers.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }
}
