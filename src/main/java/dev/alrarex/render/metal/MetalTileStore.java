package dev.alrarex.render.metal;

import dev.alrarex.VoxelClient;
import dev.alrarex.lod.BeamMesh;
import dev.alrarex.lod.TileKey;
import dev.alrarex.lod.TileMesh;
import dev.alrarex.render.LodFrame;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.joml.Matrix4f;

/**
 * Owns every Metal resource LOD rendering uses: resident land-tile meshes, ceiling
 * meshes, beam meshes, the current frame, the uniform block, and the draw list.
 *
 * <p>Native mesh handles are owned by this object; heap mesh buffers are copied
 * into memory that lives only for the duration of one native call. Failures of a
 * single tile, ceiling or beam are contained; a long run of them, or repeated GPU
 * frame failures, disables the whole LOD backend.
 */
final class MetalTileStore implements AutoCloseable {

    /**
     * Per-tile failures are contained: the tile is skipped, counted, and
     * rate-limited to the log. A run of this many failures in a row disables
     * the backend.
     */
    static final int MAX_CONSECUTIVE_TILE_FAILURES = 64;

    /** Consecutive frames with a GPU error before the backend gives up. */
    static final int MAX_CONSECUTIVE_GPU_ERRORS = 8;

    /**
     * Five seconds. After the first logged tile failure, at most one more line is written per
     * interval.
     */
    private static final long TILE_LOG_INTERVAL_NANOS = 5_000_000_000L;

    /**
     * One native mesh handle plus what drawing and accounting need: its byte share of
     * residentBytes, its world origin, and its triangle count (index count / 3).
     */
    private record Resident(int mesh, long bytes, int originX, int originY, int originZ, long triangles) {}

    /** Frame timing over the reporting window, milliseconds. */
    record Window(int frames, double avgMs, double minMs, double maxMs) {}

    private final MetalNative metal;
    private final MemorySegment context;
    /**
     * Holds the uniform block, the stats block and every draw-list segment. Nothing is freed
     * before close(), so an outgrown draw list stays allocated until then.
     */
    private final Arena arena = Arena.ofShared();
    private final MemorySegment uniforms;
    private final MemorySegment stats;
    private final Matrix4f viewProjection = new Matrix4f();
    private final float[] matrix = new float[16];

    private final Map<TileKey, Resident> resident = new HashMap<>();
    /** Meshes prepared off-thread, adopted on the render thread. Keyed by vertex buffer identity. */
    private final Map<ByteBuffer, MemorySegment> prepared = Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * Shared across native calls. {@link #prepare} (any thread) holds the read
     * lock while it uses the native context; {@link #releaseNative} (reached from
     * {@link #close} or {@link #fail}) takes the write lock, so a worker
     * finishing during shutdown can never race the context teardown.
     */
    private final ReentrantReadWriteLock prepareLock = new ReentrantReadWriteLock();
    /** Set by the write lock in {@link #releaseNative}; read by {@link #prepare} under the read lock. */
    private volatile boolean released;
    /**
     * Arena.close() throws on a second call, so close() checks this flag first.
     */
    private boolean arenaClosed;
    private List<BeamMesh> beams = List.of();
    private final Map<Long, Resident> beamMeshes = new HashMap<>();
    private final Map<TileKey, Resident> ceilings = new HashMap<>();
    private List<TileKey> visible = List.of();
    private LodFrame frame;

    private MemorySegment drawList;
    private int drawCapacity;
    private long residentBytes;
    /**
     * Only the first failure is kept; once set, the backend stays disabled.
     */
    private volatile String failure;

    private int consecutiveTileFailures;
    private long tileFailures;
    private long tileFailuresLogged;
    private long lastTileLogNanos;

    /**
     * Last value seen of the cumulative GPU error counter read from the stats block.
     */
    private int gpuErrorsSeen;
    private boolean gpuFaultLogged;

    /**
     * Frame-time window accumulated by pollGpu and emptied by takeWindow.
     */
    private int windowFrames;
    private double windowSumMs;
    private double windowMaxMs;

    private double windowMinMs;

    MetalTileStore(MetalNative metal, MemorySegment context) {
        this.metal = metal;
        this.context = context;
        // 128-byte uniform block. The stats block is 88 bytes because its last field is a double
        // at offset 80.
        this.uniforms = arena.allocate(MetalAbi.UNIFORMS_BYTES, 16);
        this.stats = arena.allocate(MetalAbi.STATS_BYTES, 8);
        // 512 draws of 16 bytes each, so an 8192-byte initial draw list.
        ensureDrawCapacity(512);
    }

    boolean available() {
        return failure == null && !released;
    }

    String failure() {
        return failure;
    }

    void fail(String stage, Throwable error) {
        // Later failures are ignored, so the log and the failure text show the root cause.
        if (failure != null) return;
        failure = stage + ": " + error;
        VoxelClient.LOGGER.error("Metal LOD renderer disabled after {} failure: {}", stage, error.toString(), error);
        releaseNative();
    }

    /**
     * Every failure is counted; the first is always logged, later ones at most once per
     * TILE_LOG_INTERVAL_NANOS. If failures 2 to 9 come within the interval and the 10th comes
     * after it, the 10th line reports 8 more since the last line.
     */
    private void tileFailed(String what, Object subject, RuntimeException error) {
        tileFailures++;
        consecutiveTileFailures++;
        long now = System.nanoTime();
        if (tileFailuresLogged == 0 || now - lastTileLogNanos >= TILE_LOG_INTERVAL_NANOS) {
            long silent = tileFailures - tileFailuresLogged - 1;
            tileFailuresLogged = tileFailures;
            lastTileLogNanos = now;
            VoxelClient.LOGGER.warn("Metal LOD renderer skipped a tile: {} of {} failed ({} tile failures so far{}): {}",
                    what, subject, tileFailures, silent > 0 ? ", " + silent + " more since the last line" : "",
                    error.toString());
        }
        // This can disable the backend and destroy the context, so callers re-check available()
        // before any further native call.
        if (consecutiveTileFailures >= MAX_CONSECUTIVE_TILE_FAILURES) {
            fail(what + " failed " + consecutiveTileFailures + " times in a row", error);
        }
    }

    /**
     * A native call succeeded: reset the failure streak, so an intermittent
     * glitch does not accumulate toward the {@link #MAX_CONSECUTIVE_TILE_FAILURES} disable.
     */
    private void tileSucceeded() {
        consecutiveTileFailures = 0;
    }

    /**
     * Reset the streak only when no failure was counted since {@code failuresBefore},
     * so a call during which tiles were skipped does not mark recovery.
     */
    private void tileSucceededIfNoneFailedSince(long failuresBefore) {
        if (tileFailures == failuresBefore) tileSucceeded();
    }

    /** Total tile, ceiling and beam failures so far. */
    long tileFailureCount() {
        return tileFailures;
    }

    /**
     * Convert a CPU-built mesh into a Metal mesh. Safe to call off the render
     * thread; the prepared mesh is picked up by the next {@link #upload}.
     */
    void prepare(TileMesh mesh) {
        var key = prepareKey(mesh);
        // These checks run before the lock. They are repeated under it because the context can be
        // released in between.
        if (key == null || !available() || !wellFormed(mesh)) return;
        prepareLock.readLock().lock();
        try {
            if (released) return;
            MemorySegment made;
            // Heap buffers are copied into this arena, and the copies are freed when the try block
            // ends.
            try (var call = Arena.ofConfined()) {
                made = metal.prepareMesh(context,
                        segment(mesh.opaqueVertices(), call), mesh.opaqueVertexCount(),
                        segment(mesh.opaqueIndices(), call), mesh.opaqueIndexCount(),
                        segment(mesh.waterVertices(), call), mesh.waterVertexCount(),
                        segment(mesh.waterIndices(), call), mesh.waterIndexCount());
            } catch (RuntimeException ignored) {
                // The upload falls back to a direct upload and reports failures there;
                // a worker-side failure costs only the fast path.
                return;
            }
            // Many preparers can hold the read lock at once, so the map itself must be
            // synchronized.
            var previous = prepared.put(key, made);
            // Two prepares of the same mesh can race; the displaced result
            // must be discarded rather than silently lost.
            if (previous != null) metal.discardMesh(previous);
        } finally {
            prepareLock.readLock().unlock();
        }
    }

    /**
     * Drops a prepared mesh that upload never adopted. Meshes that are already resident are
     * unaffected.
     */
    void discard(TileMesh mesh) {
        var key = prepareKey(mesh);
        if (key == null) return;
        var made = prepared.remove(key);
        if (made != null) metal.discardMesh(made);
    }

    /** Prepared meshes are keyed by the opaque vertex buffer, or the water one when there is no opaque data. */
    private static ByteBuffer prepareKey(TileMesh mesh) {
        // The key is the buffer object's identity, so a different ByteBuffer holding the same
        // bytes does not match. A mesh with no vertex data has no key and is never prepared.
        if (mesh.opaqueVertices().capacity() > 0) return mesh.opaqueVertices();
        if (mesh.waterVertices().capacity() > 0) return mesh.waterVertices();
        return null;
    }

    /**
     * The native side reads the index counts as complete uint32 index lists;
     * shorter buffers would be an out-of-bounds GPU read, so they must be
     * rejected rather than uploaded. Vertex buffers have a stride of 16 bytes,
     * so their length must be a multiple of it.
     */
    static boolean wellFormed(TileMesh mesh) {
        // The products are taken in long so large counts cannot overflow int. For example, 300
        // indices need at least 1200 bytes.
        return mesh.opaqueIndices().limit() >= mesh.opaqueIndexCount() * 4L
                && mesh.waterIndices().limit() >= mesh.waterIndexCount() * 4L
                && mesh.opaqueVertices().limit() % 16 == 0
                && mesh.waterVertices().limit() % 16 == 0;
    }

    /** Upload or replace a tile and its piggy-backed ceiling. */
    boolean upload(TileMesh mesh) {
        if (!available()) return false;
        long failuresBefore = tileFailures;
        var preparedKey = prepareKey(mesh);
        // Removing the entry claims it, so discard and releaseNative cannot free a mesh that is
        // being registered.
        var made = preparedKey == null ? null : prepared.remove(preparedKey);
        Resident previous;
        try {
            int handle;
            if (made != null) {
                try {
                    handle = metal.registerMesh(context, made);
                } catch (RuntimeException error) {
                    // The claimed mesh was not adopted, so it is discarded here.
                    metal.discardMesh(made);
                    throw error;
                }
            } else {
                // Fallback path: validate before handing GPU-read buffers to native.
                if (!wellFormed(mesh)) throw new IllegalArgumentException("Malformed mesh buffers for " + mesh.key());
                try (var call = Arena.ofConfined()) {
                    handle = metal.uploadMesh(context, segment(mesh.opaqueVertices(), call), mesh.opaqueVertexCount(),
                            segment(mesh.opaqueIndices(), call), mesh.opaqueIndexCount(), segment(mesh.waterVertices(), call),
                            mesh.waterVertexCount(), segment(mesh.waterIndices(), call), mesh.waterIndexCount());
                }
            }
            // The ceiling is counted separately in uploadCeiling. A 1000-byte mesh with a 200-byte
            // ceiling adds 800 here and 200 there.
            long bytes = mesh.byteSize() - ceilingBytes(mesh);
            previous = resident.put(mesh.key(), new Resident(
                    handle,
                    bytes,
                    mesh.originX(),
                    mesh.originY(),
                    mesh.originZ(),
                    (mesh.opaqueIndexCount() + mesh.waterIndexCount()) / 3L));
            residentBytes += bytes;
        } catch (RuntimeException error) {
            tileFailed("tile upload", mesh.key(), error);
            return false;
        }
        // The old handle is released only after the new one replaced it in the map. If the upload
        // throws, the old tile stays resident and keeps drawing.
        if (previous != null) {
            residentBytes -= previous.bytes();
            releaseCopy(previous, "tile release", mesh.key());
        }
        // Releasing the previous mesh may have disabled the backend.
        if (available()) uploadCeiling(mesh);
        tileSucceededIfNoneFailedSince(failuresBefore);
        return true;
    }

    private static long ceilingBytes(TileMesh mesh) {
        return mesh.ceiling() == null ? 0 : mesh.ceiling().byteSize();
    }

    private void uploadCeiling(TileMesh mesh) {
        var part = mesh.ceiling();
        Resident previous;
        // A missing or empty ceiling removes any ceiling that is already resident.
        if (part == null || part.opaqueIndexCount() == 0) {
            previous = ceilings.remove(mesh.key());
        } else try (var call = Arena.ofConfined()) {
            // The ceiling goes to native like any tile, so it gets the same check.
            if (!wellFormed(part)) throw new IllegalArgumentException("Malformed ceiling buffers for " + mesh.key());
            int handle = metal.uploadMesh(context,
                    segment(part.opaqueVertices(), call),
                    part.opaqueVertexCount(),
                    segment(part.opaqueIndices(), call),
                    part.opaqueIndexCount(),
                    MemorySegment.NULL,
                    0,
                    MemorySegment.NULL,
                    0);
            previous = ceilings.put(mesh.key(), new Resident(
                    handle,
                    part.byteSize(),
                    part.originX(),
                    part.originY(),
                    part.originZ(),
                    part.opaqueIndexCount() / 3L));
            residentBytes += part.byteSize();
        } catch (RuntimeException error) {
            // Containment is per tile. A failed upload leaves the old ceiling in
            // place, so the tile keeps drawing with its stale ceiling.
            tileFailed("ceiling upload", mesh.key(), error);
            return;
        }
        if (previous != null) {
            residentBytes -= previous.bytes();
            releaseCopy(previous, "ceiling release", mesh.key());
        }
    }

    /**
     * Empty buffers become NULL. The slice covers 0 to limit and ignores position. Direct buffers
     * are passed without a copy, and heap buffers are copied into the call arena with 16-byte
     * alignment.
     */
    private static MemorySegment segment(ByteBuffer buffer, Arena call) {
        int length = buffer.limit();
        if (length == 0) return MemorySegment.NULL;
        var data = buffer.slice(0, length);
        if (data.isDirect()) return MemorySegment.ofBuffer(data);
        var copy = call.allocate(length, 16);
        copy.copyFrom(MemorySegment.ofBuffer(data));
        return copy;
    }

    /**
     * Byte accounting is updated even when the backend is down. In that case the handles are not
     * released, because the context that owned them is already destroyed.
     */
    void remove(TileKey key) {
        var gone = resident.remove(key);
        var ceiling = ceilings.remove(key);
        if (ceiling != null) residentBytes -= ceiling.bytes();
        if (gone == null && ceiling == null) return;
        if (gone != null) residentBytes -= gone.bytes();
        if (!available()) return;
        if (gone != null) release(gone, "tile release", key);
        // Releasing the tile may have disabled the backend.
        if (ceiling != null && available()) release(ceiling, "ceiling release", key);
    }

    /**
     * Unlike releaseCopy, a clean release also ends the failure streak.
     */
    private void release(Resident mesh, String what, Object subject) {
        long failuresBefore = tileFailures;
        releaseCopy(mesh, what, subject);
        tileSucceededIfNoneFailedSince(failuresBefore);
    }

    /** {@code what}/{@code subject} only feed the failure log line. */
    private void releaseCopy(Resident mesh, String what, Object subject) {
        if (!available()) return;
        try {
            metal.releaseMesh(context, mesh.mesh());
        } catch (RuntimeException error) {
            tileFailed(what, subject, error);
        }
    }

    boolean isResident(TileKey key) {
        return resident.containsKey(key);
    }

    long residentBytes() {
        return residentBytes;
    }

    int residentTiles() {
        return resident.size();
    }

    /**
     * Beams are keyed by id. A beam whose id is already resident is not uploaded again, even if
     * its mesh changed. Beams absent from next are released.
     */
    void setBeams(List<BeamMesh> next) {
        if (!available()) return;
        Set<Long> listed = new HashSet<>();
        for (var beam : next) {
            listed.add(beam.id());
            if (beamMeshes.containsKey(beam.id())) continue;
            var mesh = beam.mesh();
            try (var call = Arena.ofConfined()) {
                int handle = metal.uploadMesh(context,
                        segment(mesh.opaqueVertices(), call),
                        mesh.opaqueVertexCount(),
                        segment(mesh.opaqueIndices(), call),
                        mesh.opaqueIndexCount(),
                        MemorySegment.NULL,
                        0,
                        MemorySegment.NULL,
                        0);
                beamMeshes.put(beam.id(), new Resident(
                        handle,
                        mesh.byteSize(),
                        mesh.originX(),
                        mesh.originY(),
                        mesh.originZ(),
                        mesh.opaqueIndexCount() / 3L));
                tileSucceeded();
            } catch (RuntimeException error) {
                // One malformed beam must not drop the rest of the batch: the bad
                // one is skipped, and the next call retries it.
                tileFailed("beam upload", "beam " + beam.id(), error);
                if (!available()) return;
            }
        }
        var evicted = beamMeshes.entrySet().iterator();
        while (evicted.hasNext()) {
            var entry = evicted.next();
            if (listed.contains(entry.getKey())) continue;
            evicted.remove();
            release(entry.getValue(), "beam release", "beam " + entry.getKey());
            if (!available()) return;
        }
        // The list includes beams whose upload failed; writeDrawList skips any beam without a
        // mesh.
        beams = List.copyOf(next);
    }

    void setFrame(LodFrame frame, List<TileKey> visible) {
        this.frame = frame;
        // The list is stored without copying.
        this.visible = visible;
    }

    /** Last frame passed to {@link #setFrame}. */
    LodFrame frame() {
        return frame;
    }

    boolean wantsDraw() {
        return available() && frame != null && !visible.isEmpty();
    }

    void writeUniforms(int samples, boolean slopePrefilter) {
        MetalFrameWriter.uniforms(uniforms, frame, samples, slopePrefilter, viewProjection, matrix);
    }

    /**
     * Build this frame's draw list from the visible resident tiles, their
     * ceilings when the frame draws them, and the beams. Returns the draw count
     * for the native call.
     */
    int writeDrawList() {
        // frame must be non-null here, which wantsDraw guarantees. The bound is one draw per
        // visible tile, one more per visible ceiling, and one per beam: 100 tiles with ceilings
        // and 5 beams reserve 205.
        boolean drawCeilings = frame.drawCeiling() && !ceilings.isEmpty();
        ensureDrawCapacity(visible.size() * (drawCeilings ? 2 : 1) + beams.size());
        int count = 0;
        for (var key : visible) {
            var tile = resident.get(key);
            if (tile != null) {
                writeDraw(count++, tile);
            }
        }
        if (drawCeilings) {
            for (var key : visible) {
                var ceiling = ceilings.get(key);
                if (ceiling != null) {
                    writeDraw(count++, ceiling);
                }
            }
        }
        for (var beam : beams) {
            var mesh = beamMeshes.get(beam.id());
            if (mesh != null) {
                writeDraw(count++, mesh);
            }
        }
        return count;
    }

    /**
     * Each draw occupies a 16-byte slot at index.
     */
    private void writeDraw(int index, Resident mesh) {
        MetalFrameWriter.draw(drawList,
                index,
                mesh.originX(),
                mesh.originY(),
                mesh.originZ(),
                mesh.mesh(),
                frame);
    }

    MemorySegment uniforms() {
        return uniforms;
    }

    MemorySegment drawList() {
        return drawList;
    }

    private void ensureDrawCapacity(int draws) {
        if (draws <= drawCapacity) return;
        // Grow geometrically: beams add a varying number of draws to the count,
        // and exact-fit growth would reallocate the shared segment on many frames.
        int capacity = Math.max(draws, drawCapacity * 2);
        // Contents are not carried over, because the list is rewritten every frame. Going from 512
        // to 600 draws allocates 1024 slots, or 16384 bytes.
        drawList = arena.allocate((long) capacity * MetalAbi.DRAW_BYTES, 16);
        drawCapacity = capacity;
    }

    void renderFrame(long lodTarget, int drawCount) {
        if (!available()) return;
        metal.renderFrame(context, lodTarget, uniforms, drawList, drawCount);
    }

    /** Render this frame's content into the combined and opaque targets. */
    void renderLayers(long combined, long opaque, long depth, int drawCount) {
        if (!available()) return;
        metal.renderLayers(context, combined, opaque, depth, uniforms, drawList, drawCount);
    }

    MetalNative.TextureInfo describe(long texture) {
        return metal.describe(texture);
    }

    void waitIdle() {
        if (!available()) return;
        metal.waitIdle(context);
    }

    MetalNative.DepthProbe probeDepth(long depthTexture, float skyDepth) {
        // This throws instead of returning nothing, because callers need a result.
        if (!available()) throw new IllegalStateException("the Metal context is gone");
        return metal.probeDepth(context, depthTexture, skyDepth);
    }

    void pollGpu() {
        if (!available()) {
            return;
        }
        metal.stats(context, stats);
        // Both counters come from the same stats snapshot.
        int errors = stats.get(ValueLayout.JAVA_INT, MetalAbi.S_GPU_ERRORS);
        int consecutive = stats.get(ValueLayout.JAVA_INT, MetalAbi.S_CONSECUTIVE_GPU_ERRORS);
        // The counter is cumulative, so only growth since the last poll is news.
        if (errors > gpuErrorsSeen) {
            // A counter, not an event: log the first fault once and only
            // track the count afterwards.
            gpuErrorsSeen = errors;
            if (!gpuFaultLogged) {
                gpuFaultLogged = true;
                VoxelClient.LOGGER.error("Metal LOD GPU fault (frame failure #{}): {}", errors, gpuFaultText());
            }
        }
        if (consecutive >= MAX_CONSECUTIVE_GPU_ERRORS) {
            // The GPU is failing on every frame: give up on the backend.
            fail("GPU",
                    new IllegalStateException(consecutive + " LOD frames in a row failed on the GPU; the first fault: "
                            + gpuFaultText()));
            return;
        }
        // No frame timings in this snapshot means there is nothing to record.
        int frames = stats.get(ValueLayout.JAVA_INT, MetalAbi.S_WINDOW_FRAMES);
        if (frames == 0) {
            return;
        }
        double average = stats.get(ValueLayout.JAVA_DOUBLE, MetalAbi.S_WINDOW_AVG_GPU_MS);
        double max = stats.get(ValueLayout.JAVA_DOUBLE, MetalAbi.S_WINDOW_MAX_GPU_MS);
        double min = stats.get(ValueLayout.JAVA_DOUBLE, MetalAbi.S_WINDOW_MIN_GPU_MS);
        recordFrameTimes(frames, average, min, max);
        // The first batch in a window takes min and max directly. Otherwise the reset 0 would pin
        // the minimum at zero.
        windowMaxMs = windowFrames == 0 ? max : Math.max(windowMaxMs, max);
        windowMinMs = windowFrames == 0 ? min : Math.min(windowMinMs, min);
        windowFrames += frames;
        // The sum is weighted by frames, so takeWindow's mean is per frame. 2 frames at 4 ms plus
        // 6 frames at 8 ms give 56/8 = 7 ms.
        windowSumMs += average * frames;
    }

    /**
     * Insert a window's per-frame GPU times into {@link QueueTimings}, keeping
     * the min and max the readback preserves. A one-frame window records the
     * average; with 3+ frames every middle frame gets the same value, chosen so
     * that the count and the mean stay exact.
     */
    static void recordFrameTimes(int frames, double average, double min, double max) {
        if (frames == 1) {
            QueueTimings.lodGpu(average);
            return;
        }
        QueueTimings.lodGpu(min);
        QueueTimings.lodGpu(max);
        if (frames == 2) {
            return;
        }
        // Example: 4 frames, mean 5, min 2, max 10 give rest = (20 - 12) / 2 = 4, and 2, 10, 4, 4
        // still average 5. The clamp keeps rest at or above zero when min and max exceed the
        // total, and the mean is then no longer exact.
        double rest = Math.max(0.0, (average * frames - min - max) / (frames - 2));
        for (int i = 2; i < frames; i++) {
            QueueTimings.lodGpu(rest);
        }
    }

    /** The text of the first GPU fault, or a placeholder. */
    private String gpuFaultText() {
        try {
            var text = metal.firstGpuError(context);
            return text == null ? "no error text" : text;
        } catch (RuntimeException error) {
            return "could not read the fault text: " + error;
        }
    }

    MemorySegment nativeStats() {
        return stats;
    }

    /**
     * An empty window reports zeros for mean, min and max.
     */
    Window takeWindow() {
        var window = new Window(windowFrames,
                windowFrames == 0 ? 0 : windowSumMs / windowFrames,
                windowMinMs,
                windowMaxMs);
        windowFrames = 0;
        windowSumMs = 0;
        windowMaxMs = 0;
        windowMinMs = 0;
        return window;
    }

    void releaseNative() {
        // The write lock waits for in-flight prepares to finish. The released flag then makes
        // later prepares return without touching the context.
        prepareLock.writeLock().lock();
        try {
            if (released) return;
            released = true;
            // Iterating a Collections.synchronizedMap view requires holding its lock.
            synchronized (prepared) {
                for (var made : prepared.values()) {
                    metal.discardMesh(made);
                }
                prepared.clear();
            }
            try {
                metal.destroyContext(context);
            } finally {
                // These handles belonged to the destroyed context, so they are dropped, not
                // released. The finally block clears them even if destroyContext throws.
                resident.clear();
                ceilings.clear();
                beamMeshes.clear();
                beams = List.of();
                visible = List.of();
                residentBytes = 0;
            }
        } finally {
            prepareLock.writeLock().unlock();
        }
    }

    @Override
    public void close() {
        try {
            releaseNative();
        } finally {
            // The arena is closed even if releaseNative throws. After that, uniforms, stats and
            // draw-list segments are invalid.
            if (!arenaClosed) {
                arenaClosed = true;
                arena.close();
            }
        }
    }

}
