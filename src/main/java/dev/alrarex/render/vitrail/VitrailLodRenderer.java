package dev.alrarex.render.vitrail;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.device.GpuDeviceLossException;
import com.mojang.renderpearl.util.UncheckedAutoCloseable;

import dev.alrarex.VoxelClient;
import dev.alrarex.dev.BenchStats;
import dev.alrarex.hooks.MixinHooks;
import dev.alrarex.lod.BeamMesh;
import dev.alrarex.lod.TileKey;
import dev.alrarex.lod.TileMesh;
import dev.alrarex.render.LodFrame;
import dev.alrarex.render.LodRenderer;

import java.lang.invoke.MethodHandle;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

/**
 * Draws this mod's LOD tiles through Vitrail's terrain hook and owns their GPU buffers.
 */
public final class VitrailLodRenderer implements LodRenderer {
    /** How many frames a replaced or removed buffer waits before it is destroyed. */
    static final int RETIRE_AFTER_FRAMES = 3;
    /** How many milliseconds a closed renderer's buffers stay queued before they are destroyed. */
    static final long CLOSED_HOLD_MILLIS = 1000L;
    /**
     * Holds the buffers of a closed renderer for a second before closing them, so a frame in flight cannot sample
     * freed memory.
     */
    private static final RetireQueue<GpuBuffer> CLOSED = new RetireQueue<>(1000);
    /** The margin handed to the facing tests of prefix drawing, compaction and the census. */
    private static final double FACING_MARGIN = 1.0;
    /** The renderer the event hooks and the static accessors use. */
    private static volatile VitrailLodRenderer active;
    /** Whether the one-time event registration already ran. */
    private static boolean hooksInstalled;
    /** Vitrail's query for whether a shader pack is loaded, resolved once. */
    private static MethodHandle drawingPack;
    private static boolean drawingPackResolved;
    private final VitrailApi api;
    /** The origin of the section a tile draws in. */
    private record Corner(int x, int y, int z) {}
    /**
     * The GPU pieces, buffers and bounds of one uploaded tile. {@code buffers} holds every buffer the upload
     * created: vertices, the per-group index lists and the water and ceiling pieces' buffers.
     */
    private record Resident(
            List<GpuBuffer> buffers,
            Corner corner,
            Pieces opaque,
            Pieces alternate,
            Object waterPiece,
            int waterTriangles,
            /**
             * The extents of this tile in its own coordinates; `FaceGroups.bottomsHidden`
             * reads its lowest face, `FaceGroups.hidden` its horizontal axes.
             */
            int minX,
            int maxX,
            int minZ,
            int maxZ,
            int maxDownY,
            long bytes,
            FacingCensus.Planes planes,
            BlockCensus.Blocks blocks,
            /** The input of block culling; null until the layout builder attaches it. */
            BlockLayout layout,
            /** One slot for the kept-only lists covering a walked mask, or null while none has been built. */
            Compacted[] compacted,
            /** The tile's ceiling piece, or null when the mesh has no ceiling. */
            Object ceilingPiece,
            int ceilingTriangles) {
        /** This resident with its layout attached, every other field untouched. */
        Resident withLayout(BlockLayout attached) {
            // The new record shares the same one-slot compacted array as the old one, so a
            // compaction stored through either record is seen by both.
            return new Resident(buffers, corner, opaque, alternate, waterPiece, waterTriangles,
                    minX, maxX, minZ, maxZ, maxDownY, bytes, planes, blocks, attached, compacted,
                    ceilingPiece, ceilingTriangles);
        }
    }

    /** A rebuilt, mask-covering index list for a camera region and a walked block mask. */
    private record Compacted(
            BlockLayout.Compaction compaction,
            Object[] pieces,
            int[] triangles,
            List<GpuBuffer> buffers,
            long bytes) {}

    /**
     * Six index groups share one vertex buffer. Slot g of every array belongs to group g, and a
     * null full piece means the group is empty.
     */
    private static final class Pieces {
        /** Pieces for the whole tile, each with its own index buffer. */
        final Object[] full = new Object[FaceGroups.COUNT];
        /** Each group's index list split in two at a triangle boundary, so it draws as two pieces. */
        final Object[][] halves = new Object[FaceGroups.COUNT][];
        final int[] triangles = new int[FaceGroups.COUNT];
        /** The per-group index buffers, reused by the prefix pieces. */
        final GpuBuffer[] indices = new GpuBuffer[FaceGroups.COUNT];
        final GpuBuffer vertices;
        /** One cached prefix piece per group and the triangle count it was made for. */
        private final int[] prefixTriangles = new int[FaceGroups.COUNT];
        private final Object[] prefixPieces = new Object[FaceGroups.COUNT];

        Pieces(GpuBuffer vertices) {
            this.vertices = vertices;
        }

        /**
         * The cached prefix piece is rebuilt only when the wanted triangle count changes, so a
         * steady camera reuses it. The count times 3 is its index count.
         */
        Object prefix(VitrailApi api, int group, int count) throws Throwable {
            if (prefixTriangles[group] != count || prefixPieces[group] == null) {
                // Zero-length while profiling the fixed per-draw cost; pixels and counts are then wrong.
                prefixPieces[group] = api.piece(vertices, indices[group],
                        VitrailDiagnostics.EMPTY_DRAWS ? 0 : count * 3);
                // The count is stored with the piece so the next call can tell whether it still
                // fits.
                prefixTriangles[group] = count;
            }
            return prefixPieces[group];
        }
    }

    private final Map<TileKey, Resident> tiles = new HashMap<>();
    /** Bumps on any resident change, so the layout-key filter re-runs only when it could answer differently. */
    private long residentEpoch;
    private final LayoutKeys layoutKeys = new LayoutKeys();
    /** Restricts the keys handed to the background walk to tiles that have a block layout. */
    private final Predicate<TileKey> hasLayout = key -> {
        Resident resident = tiles.get(key);
        return resident != null && resident.layout() != null;
    };
    private final RetireQueue<GpuBuffer> retired = new RetireQueue<>(RETIRE_AFTER_FRAMES);
    /** Tiles in view, as the latest setFrame passed them. */
    private List<TileKey> visible = List.of();

    /** The tiles to draw shadows from, which may reach farther than what is drawn. */
    private List<TileKey> shadowCasters = List.of();
    private List<Object> opaqueSections = List.of();
    private List<Object> waterSections = List.of();

    /** The shadow map's list, or null until sectionsForLight builds it. */
    private List<Object> lightSections;

    /** Scratch for vertices rebased to their region corner; regrown once a mesh outgrows it. */
    private ByteBuffer rebaseScratch = ByteBuffer.allocateDirect(1 << 20).order(ByteOrder.LITTLE_ENDIAN);

    /** Set when anything the lists depend on changed, so the next frame rebuilds them. */
    private boolean sectionsStale;
    /** The options the current lists were built with. */
    private VitrailDiagnostics.Options builtOptions;
    /** The latest frame's camera position. */
    private double sortCameraX;
    private double sortCameraY;
    private double sortCameraZ;

    /** The camera position the culled lists were last built for; NaN until the first frame. */
    private double cameraX = Double.NaN;
    private double cameraY = Double.NaN;
    private double cameraZ = Double.NaN;
    private Built built = Built.EMPTY;
    private float projectionM00;
    private float projectionM11;

    /** The background block walk, or null when no block-culling diagnostic is on. */
    private final BlockCuller blockCuller = VitrailDiagnostics.ANY_BLOCK_CULL
            ? new BlockCuller() : null;
    /** The background layout builder, present when block culling and face culling are both on. */
    private final LayoutBuilder layouts = VitrailDiagnostics.ANY_BLOCK_CULL && VitrailDiagnostics.FACE_CULL
            ? new LayoutBuilder() : null;
    /** Decides when block-culling work may start. */
    private final BlockCullGate gate = new BlockCullGate(System.nanoTime());
    private boolean gateLogged;
    /** The most layout rebuilds asked for per tick. */
    static final int REBUILDS_PER_TICK = 3;
    /** Tracks the rebuilds asked for tiles that lack a layout. */
    private final LayoutRecovery recovery = new LayoutRecovery();
    /** The result the current built lists were computed from. */
    private BlockCuller.Result builtWalk;
    private boolean builtWalkValid;

    /** The render-thread time compactions may take per tick. */
    private static final long COMPACT_NANOS_PER_TICK = 3_000_000L;
    /** Tiles needing a kept-only list and the visible-block mask they need it for. */
    private final Map<TileKey, Long> compactionsWanted = new LinkedHashMap<>();
    /** The vanilla render radius in blocks, the occluder radius for block culling. */
    private double occluderDistance;
    /** The last block census and when it ran, throttled to once a second. */
    private long lastBlockCensusNanos;
    private BlockCensus.Result blockCensus;
    /** A copy of the latest frame's projection-view matrix, which the census reads for its outside count. */
    private Matrix4f censusFrustum;
    /** The draw statistics, and the live residency and back-off state. */
    private final DrawStats stats = new DrawStats();
    private long frame;
    private long residentBytes;
    private final HandOverHalves backoff = new HandOverHalves();
    private final boolean hooksReady;
    /**
     * Taken at construction, so the first frame does not count as a pack change.
     */
    private int seenPackEpoch = PackEpoch.current();
    private boolean closed;
    /** Whether Vitrail drew the last opaque half, so the water half hands over only then. */
    private boolean drewOpaque;

    /** Whether the current frame draws the opaque ceiling pieces. */
    private boolean drawCeilings = true;
    private boolean reportedAccepted;
    private boolean reportedDeclined;

    private VitrailLodRenderer(VitrailApi api) {
        this.api = api;
        // Read once; a later change in the hooks does not affect this renderer.
        this.hooksReady = VitrailBridge.hooksReady();
    }

    /**
     * Binds to Vitrail, registers the event hooks once, and closes any previously active renderer.
     *
     * @return the renderer to keep; it may still decline to draw every frame if the mixin hooks are absent
     * @throws ReflectiveOperationException when Vitrail's surface cannot be resolved
     */
    public static VitrailLodRenderer create() throws ReflectiveOperationException {
        VitrailLodRenderer renderer = new VitrailLodRenderer(VitrailApi.resolve());
        installHooks();
        VoxelClient.LOGGER.info("Vitrail LOD block culling: {}",
                renderer.blockCuller == null ? "off"
                        : VitrailDiagnostics.BLOCK_CULL_EAGER
                                ? "on, walks and compactions from the start (blockCullEager)"
                                : "on, walks and compactions once tile streaming is quiet");
        // The previous renderer is closed before this one becomes active. Its close leaves the
        // active field alone, because by then the field no longer points at it.
        VitrailLodRenderer previous = active;
        if (previous != null) previous.close();
        active = renderer;
        return renderer;
    }

    /**
     * Synchronized with a flag, so the event hooks register once per process. Each hook reads the
     * active field when it fires, so it always reaches the renderer installed last.
     */
    private static synchronized void installHooks() {
        if (hooksInstalled) return;
        hooksInstalled = true;
        // On client stop every held buffer is closed at once, whatever its age.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> CLOSED.releaseAll(UncheckedAutoCloseable::close));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // This queue is timed in milliseconds rather than frames, so a closed renderer's
            // buffers are closed one second after close, even when no frame is drawn.
            CLOSED.release(System.nanoTime() / 1_000_000L, UncheckedAutoCloseable::close);
            VitrailLodRenderer renderer = active;
            if (renderer != null) renderer.compactWanted();
            if (renderer != null) renderer.syncBeams();
        });
        LevelRenderEvents.START_MAIN.register(context -> {
            VitrailLodRenderer renderer = active;
            if (renderer != null) renderer.drawOpaqueHalf();
        });
        LevelRenderEvents.BEFORE_TRANSLUCENT_TERRAIN.register(context -> {
            VitrailLodRenderer renderer = active;
            if (renderer != null) renderer.drawWaterHalf();
        });
        BenchStats.register(new BenchStats() {
            @Override
            public String name() {
                return "vitrail";
            }

            @Override
            public Map<String, Object> snapshot() {
                VitrailLodRenderer renderer = active;
                return renderer == null ? Map.of("active", false) : renderer.stats();
            }
        });
    }

    @Override
    public String name() {
        return "vitrail";
    }

    @Override
    public boolean available() {
        return !closed && RenderSystem.tryGetDevice() != null;
    }

    /**
     * Whether Vitrail reports a shader pack as loaded.
     *
     * <p>The query is resolved once and asked on every call. When it cannot be resolved or read, the answer is
     * {@code true} from then on.
     */
    public static boolean packActive() {
        // The flag is set before resolving, so a failed resolve is never retried, and the null
        // handle then answers true for good.
        if (!drawingPackResolved) {
            drawingPackResolved = true;
            try {
                drawingPack = VitrailApi.drawingPack();
            } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
                VoxelClient.LOGGER.warn("Cannot ask Vitrail whether a shader pack is loaded; treating one as loaded,"
                        + " so the Metal LOD renderer stays off while Vitrail is installed", error);
            }
        }
        if (drawingPack == null) return true;
        try {
            // invokeExact needs the call site to match the handle exactly; the boolean cast is
            // what makes the call type take no arguments and return boolean.
            return (boolean) drawingPack.invokeExact();
        } catch (Throwable error) {
            // Stop asking: a pack is assumed loaded from now on.
            drawingPack = null;
            VoxelClient.LOGGER.warn("Vitrail's pack state could not be read; treating a pack as loaded", error);
            return true;
        }
    }

    @Override
    public String failureReason() {
        if (hooksReady || VitrailBridge.rendererFor(false, packActive())
                != VitrailBridge.Renderer.NONE) return null;
        return "Vitrail's integration hooks are incomplete " + MixinHooks.problems(MixinHooks.Feature.VITRAIL_BRIDGE)
                + " and a shader pack is loaded";
    }

    public boolean everDrew() {
        return reportedAccepted;
    }

    /** Whether the most recent frame's opaque half drew through this renderer. */
    public boolean drewLastFrame() {
        return drewOpaque;
    }

    @Override
    public void upload(TileMesh mesh) {
        if (closed) throw new IllegalStateException("Vitrail LOD renderer is closed");
        GpuDevice device = RenderSystem.tryGetDevice();
        if (device == null) throw new IllegalStateException("No GPU device for LOD upload");
        long uploadStart = System.nanoTime();

        // Every buffer created here, so a failure can close them all.
        List<GpuBuffer> buffers = new ArrayList<>(8);
        try {
            TileKey key = mesh.key();
            Corner corner = new Corner(
                    SectionRegions.regionOrigin(mesh.originX()),
                    mesh.originY(),
                    SectionRegions.regionOrigin(mesh.originZ()));
            // When the rebased coordinates would not fit, the tile keeps its own origin as its
            // corner and is never rebased.
            if (!fitsRegion(mesh, corner)) corner = new Corner(mesh.originX(), mesh.originY(), mesh.originZ());

            Pieces opaque = null;
            Pieces alternate = null;
            Object water = null;
            // Facing planes are built only when the census or a prefix diagnostic is on, and only
            // for a mesh with opaque indices. Otherwise they stay null and both features skip the
            // tile.
            FacingCensus.Planes planes = !VitrailDiagnostics.CENSUS
                    && !VitrailDiagnostics.ANY_PREFIX
                    || mesh.opaqueIndexCount() <= 0 ? null
                    : FacingCensus.planes(mesh.opaqueVertices(), mesh.opaqueIndices(),
                            mesh.opaqueIndexCount(), mesh.originX(), mesh.originY(), mesh.originZ());
            if (mesh.opaqueIndexCount() > 0) {
                GpuBuffer vertices = vertexBuffer(device, mesh, corner, "opaque", mesh.opaqueVertices(), buffers);
                // Every index list is built once, here, and lives with the buffer.
                opaque = pieces(device, mesh, vertices, groups(mesh, VitrailDiagnostics.ORDER), "opaque", buffers);
                if (VitrailDiagnostics.ALTERNATE_ORDER != null) {
                    alternate = pieces(device, mesh, vertices,
                            groups(mesh, VitrailDiagnostics.ALTERNATE_ORDER), "alternate", buffers);
                }
            }

            if (mesh.waterIndexCount() > 0) {
                GpuBuffer vertices = vertexBuffer(device, mesh, corner, "water", mesh.waterVertices(), buffers);
                // Indices are 4 bytes each, so the limit is the index count times 4. The duplicate
                // leaves the mesh's own buffer position and limit untouched.
                water = piece(device, key, "water", vertices,
                        mesh.waterIndices().duplicate().limit(mesh.waterIndexCount() * 4),
                        mesh.waterIndexCount(), buffers);
            }

            // The tile's ceiling mesh, if any, shares the tile's corner.
            Object ceilingPiece = null;
            TileMesh ceiling = mesh.ceiling();
            if (ceiling != null && ceiling.opaqueIndexCount() > 0) {
                GpuBuffer vertices = vertexBuffer(device, ceiling, corner, "ceiling",
                        ceiling.opaqueVertices(), buffers);
                ceilingPiece = piece(device, key, "ceiling", vertices,
                        ceiling.opaqueIndices().duplicate().limit(ceiling.opaqueIndexCount() * 4),
                        ceiling.opaqueIndexCount(), buffers);
            }

            long bytes = 0;
            for (GpuBuffer buffer : buffers) bytes += buffer.size();
            MeshBounds bounds = MeshBounds.of(mesh);

            // Triangle counts are index counts divided by 3. The compacted slot starts empty, and
            // the buffer list is copied so later additions to the working list do not reach the
            // resident.
            Resident resident = new Resident(List.copyOf(buffers), corner, opaque,
                    alternate, water, mesh.waterIndexCount() / 3, bounds.minX(), bounds.maxX(), bounds.minZ(), bounds.maxZ(), bounds.maxDownY(), bytes, planes,
                    VitrailDiagnostics.BLOCK_CENSUS && mesh.opaqueIndexCount() > 0
                            ? BlockCensus.of(mesh) : null,
                    null, new Compacted[1], ceilingPiece,
                    ceilingPiece == null ? 0 : ceiling.opaqueIndexCount() / 3);
            // Bumped on every resident change so the cached layout-key filter runs again.
            Resident previous = tiles.put(key, resident);
            residentEpoch++;
            if (previous != null) {
                // A re-upload replaces the previous resident of the same key.
                retire(previous);
                // The walk's answer for this key described the replaced mesh.
                if (blockCuller != null) blockCuller.changed(key);
            }
            // Submitted after the put, so the finished layout finds this resident as its owner.
            if (layouts != null) {
                if (mesh.opaqueIndexCount() > 0) {
                    // The walk's layout is built around the latest sort camera's horizontal
                    // position.
                    layouts.submit(key, resident, mesh, sortCameraX, sortCameraZ);
                } else {
                    // A tile without opaque geometry keeps no layout.
                    layouts.forget(key);
                }
            }
            residentBytes += bytes;
            sectionsStale = true;
            long uploadEnd = System.nanoTime();
            gate.uploaded(uploadEnd);
            uploadNanosTotal += uploadEnd - uploadStart;
        } catch (RuntimeException | Error error) {
            buffers.forEach(UncheckedAutoCloseable::close);
            throw error;
        } catch (Throwable error) {
            buffers.forEach(UncheckedAutoCloseable::close);
            throw new IllegalStateException("Could not build Vitrail section for " + mesh.key(), error);
        }
    }

    @Override
    public void streamState(int missingTiles, boolean drainCut) {
        boolean changed = gate.update(System.nanoTime(), missingTiles, drainCut);
        // Layout building pauses while culling work is held, when HOLD_LAYOUTS asks for it.
        if (layouts != null) layouts.paused(!cullingWorkAllowed() && VitrailDiagnostics.HOLD_LAYOUTS);
        if (!changed) return;
        // A newly opened gate rebuilds the lists.
        if (gate.open() && blockCuller != null) sectionsStale = true;
        if (gate.open() && !gateLogged) {
            gateLogged = true;
            // logSettled counts its delays from this instant.
            gateOpenedNanos = System.nanoTime();
            // The per-upload average guards against a zero upload count.
            VoxelClient.LOGGER.info("Block culling {} {} ms after the Vitrail LOD renderer opened; until then"
                            + " {} tiles uploaded ({} us each in the renderer), {} compactions ({} ms),"
                            + " {} walks ({} ms on the walk thread), layouts {}",
                    blockCuller == null ? "off; streaming quiet"
                            : VitrailDiagnostics.BLOCK_CULL_EAGER
                                    ? "ran from the start (blockCullEager); streaming quiet"
                                    : "starts",
                    gate.firstOpenMillis(), gate.uploadCount(),
                    gate.uploadCount() == 0 ? 0 : uploadNanosTotal / 1_000 / gate.uploadCount(),
                    compactionsTotal, compactNanosTotal / 1_000_000,
                    blockCuller == null ? 0 : blockCuller.walks(),
                    blockCuller == null ? 0 : blockCuller.walkNanos() / 1_000_000,
                    layouts == null ? "none" : layouts.stats());
        }
    }

    @Override
    public List<TileKey> takeRebuilds() {
        // Once the gate is open and the layout queue is empty, asks for at most REBUILDS_PER_TICK tiles in view
        // that still lack a layout.
        return layouts == null || !gate.open() || layouts.queued() > 0 ? List.of()
                : recovery.pick(visible, this::needsLayout, layouts::takeDropped, REBUILDS_PER_TICK);
    }

    private boolean needsLayout(TileKey key) {
        Resident resident = tiles.get(key);
        // Only tiles with opaque pieces and no layout in progress need one.
        return resident != null && resident.layout() == null
                && resident.opaque() != null && !layouts.pending(key);
    }

    /**
     * Logs how block culling has settled 30 and 90 seconds after the gate first opened, once each.
     */
    private void logSettled() {
        // gateOpenedNanos stays 0 until the gate first opens, and each entry of
        // SETTLED_LOG_SECONDS logs once, in order.
        if (blockCuller == null || settledLogs >= SETTLED_LOG_SECONDS.length || gateOpenedNanos == 0) return;
        int seconds = SETTLED_LOG_SECONDS[settledLogs];
        // The delay is multiplied as a long. 90 seconds is 90,000,000,000 ns, far beyond int's
        // 2,147,483,647.
        if (System.nanoTime() - gateOpenedNanos < seconds * 1_000_000_000L) return;
        settledLogs++;
        int withLayout = 0;
        for (TileKey key : visible) {
            Resident resident = tiles.get(key);
            if (resident != null && resident.layout() != null) withLayout++;
        }
        BlockCuller.Result walk = blockCuller.latest();
        VoxelClient.LOGGER.info("Block culling {} s after it started: {} of {} tiles in view have a block layout,"
                        + " {} rebuilds asked for missing layouts, {} compactions ({} ms),"
                        + " {} walks (last {} ms, {} of {} blocks hidden), gate opened {} and closed {} times; layouts {}",
                seconds, withLayout, visible.size(), recovery.asks(), compactionsTotal,
                compactNanosTotal / 1_000_000, blockCuller.walks(),
                walk == null ? 0 : walk.nanos() / 1_000_000,
                walk == null ? 0 : walk.hidden(), walk == null ? 0 : walk.blocks(),
                gate.opens(), gate.closes(), layouts == null ? "none" : layouts.stats());
    }

    private static final int[] SETTLED_LOG_SECONDS = {30, 90};
    private long gateOpenedNanos;
    private int settledLogs;

    /** When recordFrame last ran, for the frame-gap bucket. */
    private long lastRecordedNanos;
    /** Compaction work since the last recorded frame, folded into that frame's buckets. */
    private int tickCompactions;
    private long tickCompactNanos;
    /** Lifetime totals, kept apart from the per-frame counters recordFrame resets. */
    private long compactionsTotal;
    private long compactNanosTotal;
    private long uploadNanosTotal;

    /**
     * Whether walks, compactions and layout rebuilds may run: always under {@code blockCullEager}, otherwise while
     * the gate is open.
     */
    private boolean cullingWorkAllowed() {
        return VitrailDiagnostics.BLOCK_CULL_EAGER || gate.open();
    }

    /**
     * The opaque index groups of a mesh, split by face under the given order with face culling, or one whole group
     * without it.
     */
    private ByteBuffer[] groups(TileMesh mesh, FaceGroups.Order order) {
        return VitrailDiagnostics.FACE_CULL
                ? FaceGroups.split(mesh.opaqueVertices(), mesh.opaqueIndices(), mesh.opaqueIndexCount(),
                        order, sortCameraX - mesh.originX(), sortCameraY - mesh.originY(),
                        sortCameraZ - mesh.originZ())
                : new ByteBuffer[]{mesh.opaqueIndices().duplicate().limit(mesh.opaqueIndexCount() * 4)};
    }

    private Pieces pieces(GpuDevice device, TileMesh mesh, GpuBuffer vertices, ByteBuffer[] groups,
            String part, List<GpuBuffer> buffers) throws Throwable {
        // Each group uploads its own index buffer over the shared vertices.
        Pieces pieces = new Pieces(vertices);
        for (int g = 0; g < groups.length; g++) {
            if (groups[g] == null) continue;
            // Index lists are 4 bytes per index.
            int count = groups[g].limit() / 4;
            pieces.full[g] = piece(device, mesh.key(), part + " " + g, vertices, groups[g], count, buffers);
            // The index buffer piece just created is the last one added to the list.
            pieces.indices[g] = buffers.getLast();
            pieces.triangles[g] = count / 3;
            if (VitrailDiagnostics.SPLIT_DRAWS && count >= 6) {
                // Split the group into two draws at a triangle boundary near its middle.
                int first = count / 6 * 3;
                ByteBuffer a = groups[g].duplicate().position(0).limit(first * 4).slice();
                ByteBuffer b = groups[g].duplicate().position(first * 4).limit(count * 4).slice();
                pieces.halves[g] = new Object[] {
                        piece(device, mesh.key(), part + " " + g + "a", vertices, a, first, buffers),
                        piece(device, mesh.key(), part + " " + g + "b", vertices, b, count - first, buffers)
                };
            }
        }
        return pieces;
    }

    private boolean fitsRegion(TileMesh mesh, Corner corner) {
        int dx = mesh.originX() - corner.x();
        int dz = mesh.originZ() - corner.z();
        TileMesh ceiling = mesh.ceiling();
        // Byte offsets 0 and 4 within each 16-byte vertex are read as the x and z coordinates.
        // Rebased by the corner offset, each must stay at or below 65535. For example, an offset
        // of 512 with a largest x of 65100 gives 65612, so the tile falls back to its own origin
        // as the corner.
        return dx + MeshBounds.maxCoordinate(mesh.opaqueVertices(), 0) <= 65535
                && dz + MeshBounds.maxCoordinate(mesh.opaqueVertices(), 4) <= 65535
                && dx + MeshBounds.maxCoordinate(mesh.waterVertices(), 0) <= 65535
                && dz + MeshBounds.maxCoordinate(mesh.waterVertices(), 4) <= 65535
                && (ceiling == null
                    || dx + MeshBounds.maxCoordinate(ceiling.opaqueVertices(), 0) <= 65535
                        && dz + MeshBounds.maxCoordinate(ceiling.opaqueVertices(), 4) <= 65535);
    }

    private GpuBuffer vertexBuffer(GpuDevice device, TileMesh mesh, Corner corner, String half,
            ByteBuffer vertices, List<GpuBuffer> buffers) {
        TileKey key = mesh.key();
        // Vertices are 16 bytes each; an empty list or a partial vertex is rejected before any
        // buffer is made.
        if (vertices.limit() == 0 || vertices.limit() % 16 != 0) {
            throw new IllegalArgumentException("Vertex bytes of " + key + " " + half
                    + " are not a positive multiple of 16: " + vertices.limit());
        }
        ByteBuffer data = vertices.duplicate();
        int dx = mesh.originX() - corner.x();
        int dz = mesh.originZ() - corner.z();
        // Only tiles whose corner differs from their origin are rebased. A tile at its own corner
        // uploads its vertices as they are.
        if (dx != 0 || dz != 0) {
            if (rebaseScratch.capacity() < vertices.limit()) {
                // The scratch grows to double the highest power of two at or below the needed
                // size. For example, 1,500,000 bytes gives 2,097,152, and an exact 2,097,152 gives
                // 4,194,304. The scratch is never shrunk.
                rebaseScratch = ByteBuffer.allocateDirect(Integer.highestOneBit(vertices.limit()) << 1)
                        .order(ByteOrder.LITTLE_ENDIAN);
            }
            if (!SectionRegions.rebase(vertices, dx, dz, rebaseScratch)) {
                throw new IllegalStateException("Vertices of " + key + " do not fit their region");
            }
            data = rebaseScratch;
        }
        String label = "alrarex LOD " + key.level() + "/" + key.x() + "/" + key.z()
                + " " + half + " vertices";
        GpuBuffer buffer = device.createBuffer(() -> label, 32, data);
        buffers.add(buffer);
        return buffer;
    }

    private Object piece(GpuDevice device, TileKey key, String part, GpuBuffer vertices,
            ByteBuffer indices, int indexCount, List<GpuBuffer> buffers) throws Throwable {
        // Multiplied as a long so a large index count cannot overflow before the check. Each index
        // takes 4 bytes.
        if (indexCount * 4L > indices.limit()) {
            throw new IllegalArgumentException("Index count of " + key + " " + part + " exceeds its buffer");
        }
        String label = "alrarex LOD " + key.level() + "/" + key.x() + "/" + key.z() + " " + part + " indices";
        GpuBuffer indexBuffer = device.createBuffer(() -> label, 64, indices.duplicate());
        buffers.add(indexBuffer);
        // With EMPTY_DRAWS on, every piece has zero indices.
        return api.piece(vertices, indexBuffer, VitrailDiagnostics.EMPTY_DRAWS ? 0 : indexCount);
    }

    @Override
    public void remove(TileKey key) {
        Resident resident = tiles.remove(key);
        residentEpoch++;
        // Settled even when nothing was resident, so the recovery tracker forgets the key.
        recovery.settled(key);
        if (layouts != null) layouts.forget(key);
        if (resident != null) {
            retire(resident);
            if (blockCuller != null) blockCuller.changed(key);
            sectionsStale = true;
        }
    }

    /**
     * The resident's compaction is retired with it, and both leave the resident byte count.
     */
    private void retire(Resident resident) {
        for (GpuBuffer buffer : resident.buffers()) retired.retire(buffer, frame);
        residentBytes -= resident.bytes();
        Compacted compacted = resident.compacted()[0];
        if (compacted != null) retire(compacted);
    }

    private void retire(Compacted compacted) {
        for (GpuBuffer buffer : compacted.buffers()) retired.retire(buffer, frame);
        residentBytes -= compacted.bytes();
    }

    @Override
    public boolean isResident(TileKey key) {
        return tiles.containsKey(key);
    }

    @Override
    public void setFrame(LodFrame frame, List<TileKey> visible) {
        setFrame(frame, visible, visible);
    }

    @Override
    public void setFrame(LodFrame frame, List<TileKey> visible, List<TileKey> shadowCasters) {
        // Lists are compared by content, and only a changed list is copied and marks the sections
        // stale.
        if (!visible.equals(this.visible)) {
            this.visible = List.copyOf(visible);
            sectionsStale = true;
        }
        if (!shadowCasters.equals(this.shadowCasters)) {
            // When the shadow casters equal the visible tiles, the same instance is shared instead
            // of copied again.
            this.shadowCasters = shadowCasters.equals(this.visible) ? this.visible
                    : List.copyOf(shadowCasters);
            sectionsStale = true;
        }
        // Face-culled lists depend on the camera, so moving half a block or more rebuilds them.
        if (VitrailDiagnostics.FACE_CULL
                && (!(Math.abs(frame.cameraX() - cameraX) < 0.5)
                        || !(Math.abs(frame.cameraZ() - cameraZ) < 0.5)
                        || !(Math.abs(frame.cameraY() - cameraY) < 0.5))) {
            cameraX = frame.cameraX();
            cameraY = frame.cameraY();
            cameraZ = frame.cameraZ();
            sectionsStale = true;
        }
        // Ceiling pieces join the opaque lists only while the frame draws ceilings.
        if (frame.drawCeiling() != drawCeilings) {
            drawCeilings = frame.drawCeiling();
            sectionsStale = true;
        }
        sortCameraX = frame.cameraX();
        sortCameraY = frame.cameraY();
        sortCameraZ = frame.cameraZ();
        // A negative vanilla radius is clamped to 0.
        occluderDistance = Math.max(frame.vanillaRadiusBlocks(), 0);
        projectionM00 = frame.projection().m00();
        projectionM11 = frame.projection().m11();
        if (VitrailDiagnostics.BLOCK_CENSUS) {
            // The projection is copied before multiplying, since mul changes the matrix it is
            // called on.
            censusFrustum = new Matrix4f(frame.projection()).mul(frame.view());
        }
        VitrailBridge.setVolume(frame.lodNear(), frame.lodFar(), frame.lodRadiusBlocks());
    }

    @Override
    public long residentBytes() {
        return residentBytes;
    }

    /**
     * Hands Vitrail the opaque sections at the start of the main pass, rebuilding them first when anything they
     * depend on changed.
     */
    private void drawOpaqueHalf() {
        frame++;
        // The frame counter drives the retire queue. Buffers retired during earlier frames are
        // closed here once RETIRE_AFTER_FRAMES frames have passed, before anything new is handed
        // over.
        retired.release(frame, UncheckedAutoCloseable::close);
        drewOpaque = false;
        int epoch = PackEpoch.current();
        // A new shader pack clears the back-off, so a half that kept failing under the old pack is
        // tried again at once.
        if (epoch != seenPackEpoch) {
            seenPackEpoch = epoch;
            if (backoff.consecutiveFailures() > 0) {
                VoxelClient.LOGGER.info("The shader pack changed; handing sections to Vitrail again"
                        + " after {} failed attempts", backoff.consecutiveFailures());
            }
            backoff.reset();
        }
        // drewOpaque was already cleared above, so an early return here also keeps the water half
        // from drawing this frame.
        if (closed || !VitrailBridge.enabled()) return;
        if (backoff.blocked(true, System.nanoTime())) return;
        long rebuildStart = System.nanoTime();
        VitrailDiagnostics.Options options = VitrailDiagnostics.options(rebuildStart);

        // Options are compared by identity, so a new Options instance rebuilds even when it holds
        // the same settings.
        boolean rebuild = sectionsStale || options != builtOptions;
        if (blockCuller != null) {
            if (cullingWorkAllowed()) {
                List<TileKey> keys = layoutKeys.get(visible, residentEpoch, hasLayout);
                if (blockCuller.wantsWalk(keys, cameraX, cameraY, cameraZ)) {
                    List<BlockCuller.Input> inputs = new ArrayList<>(keys.size());
                    for (TileKey key : keys) {
                        BlockLayout layout = tiles.get(key).layout();
                        inputs.add(new BlockCuller.Input(key, layout.maxTop, layout.minSolid));
                    }
                    blockCuller.start(inputs, cameraX, cameraY, cameraZ, occluderDistance);
                }
            }
            // A new walk result, or a change in whether it still holds, rebuilds the lists.
            BlockCuller.Result walk = blockCuller.latest();
            boolean valid = walk != null && walkValid(walk);
            // The walk result is compared by identity: any new result rebuilds, and so does the
            // same result turning valid or invalid for the current camera.
            if (walk != builtWalk || valid != builtWalkValid) rebuild = true;
        }
        if (rebuild) rebuildSections(options);

        long drawStart = System.nanoTime();
        // An empty list is never handed over. drewOpaque stays false, so the water half skips this
        // frame too.
        if (opaqueSections.isEmpty()) return;
        drewOpaque = handOver(true, opaqueSections);
        long drawEnd = System.nanoTime();
        if (drewOpaque) {
            // A rebuild time of -1 tells recordFrame that this frame did not rebuild.
            recordFrame(rebuildStart, options.alternated(),
                    rebuild ? drawStart - rebuildStart : -1, drawEnd - drawStart);
        }
        if (drewOpaque && !reportedAccepted) {
            reportedAccepted = true;
            VoxelClient.LOGGER.info("Vitrail draws the LOD opaque half: {} sections, {} water sections,"
                            + " {} MiB resident{}; mixin hooks {}",
                    opaqueSections.size(), waterSections.size(), residentBytes >> 20,
                    VitrailDiagnostics.describe().isBlank() ? ""
                            : " (diagnostics " + VitrailDiagnostics.describe() + ")",
                    MixinHooks.describe());
        } else if (!drewOpaque && !reportedAccepted && !reportedDeclined
                && backoff.consecutiveFailures(true) == 0) {
            reportedDeclined = true;
            VoxelClient.LOGGER.info("Vitrail declined the LOD opaque half (no pack,"
                    + " pack without dh_terrain, or pack still loading); retrying every frame");
        }
    }

    private void drawWaterHalf() {
        if (VitrailDiagnostics.SKIP_WATER) return;
        if (closed || !drewOpaque || waterSections.isEmpty()) return;
        long start = System.nanoTime();
        if (backoff.blocked(false, start)) return;
        handOver(false, waterSections);
        long end = System.nanoTime();
        // Bucket 8: water draw time.
        stats.add(end, builtOptions.alternated(), DrawStats.WATER_DRAW_NANOS, end - start);
    }

    /** Adds one drawn frame's figures to the draw statistics. */
    private void recordFrame(long now, boolean alternated, long rebuildNanos, long opaqueDrawNanos) {
        Built b = built;
        stats.add(now, alternated, DrawStats.FRAMES, 1);
        // The frame gap is skipped on the first frame and after a gap of a second or more, so
        // pauses do not skew it.
        if (lastRecordedNanos != 0 && now - lastRecordedNanos < 1_000_000_000L) {
            stats.add(now, alternated, DrawStats.FRAME_NANOS, now - lastRecordedNanos); // frame gap, skipped after a pause of a second
        }
        lastRecordedNanos = now;
        stats.add(now, alternated, DrawStats.OPAQUE_TRIANGLES, b.drawn());
        stats.add(now, alternated, DrawStats.WATER_TRIANGLES, b.waterTriangles());
        stats.add(now, alternated, DrawStats.OPAQUE_PIECES, b.opaquePieces());
        stats.add(now, alternated, DrawStats.WATER_PIECES, b.waterPieces());
        stats.add(now, alternated, DrawStats.TILES, b.tiles());
        stats.add(now, alternated, DrawStats.OPAQUE_DRAW_NANOS, opaqueDrawNanos);
        if (rebuildNanos >= 0) {
            stats.add(now, alternated, DrawStats.REBUILDS, 1);
            stats.add(now, alternated, DrawStats.REBUILD_NANOS, rebuildNanos);
        }
        stats.add(now, alternated, DrawStats.BLOCK_HIDDEN_TILES, b.blockHiddenTiles());
        stats.add(now, alternated, DrawStats.BLOCK_SAVED_TRIANGLES, b.blockSavedTriangles());
        stats.add(now, alternated, DrawStats.COMPACTIONS, tickCompactions);
        stats.add(now, alternated, DrawStats.COMPACT_NANOS, tickCompactNanos);
        tickCompactions = 0;
        tickCompactNanos = 0;
        // Levels 0 to 9 land in buckets 18 to 27.
        for (int level = 0; level < b.levelTriangles().length; level++) {
            stats.add(now, alternated, DrawStats.LEVEL_TRIANGLES + level, b.levelTriangles()[level]);
        }
        if (VitrailDiagnostics.CENSUS) {
            stats.add(now, alternated, DrawStats.BACK_UP, b.back()[0]);
            stats.add(now, alternated, DrawStats.BACK_DOWN, b.back()[1]);
            stats.add(now, alternated, DrawStats.BACK_WALLS, b.back()[2]);
        }
    }

    /**
     * One Vitrail hand-over, isolated so a throw backs off only this half.
     *
     * <p>{@link GpuDeviceLossException} is rethrown instead of backing off.
     */
    private boolean handOver(boolean opaque, List<Object> sections) {
        try {
            // Only a successful draw clears the back-off. A decline neither fails nor succeeds.
            boolean drew = api.draw(opaque, sections);
            // A decline is not a failure; it is retried next frame.
            if (drew) backoff.succeeded(opaque);
            return drew;
        } catch (GpuDeviceLossException loss) {
            // A lost device is not this half's failure; let it propagate.
            throw loss;
        } catch (Throwable error) {
            long now = System.nanoTime();
            int failures = backoff.failed(opaque, now);
            // The wait before the next try is rounded to whole seconds, never below 1.
            long seconds = Math.max(1, Math.round(backoff.remaining(opaque, now) / 1e9));
            String half = opaque ? "opaque" : "water";
            if (failures == 1) {
                VoxelClient.LOGGER.error("Vitrail LOD hand-over of the {}"
                        + " half failed in DistantDraw.draw; trying again in {} s", half, seconds, error);
            } else if (failures <= 6 || failures % 10 == 0) {
                VoxelClient.LOGGER.warn("Vitrail LOD hand-over of the {} half failed {} times in a row"
                        + " ({}); trying again in {} s", half, failures, error.toString(), seconds);
            }
            return false;
        }
    }

    private boolean walkValid(BlockCuller.Result walk) {
        return blockCuller.valid(walk, cameraX, cameraY, cameraZ);
    }

    private void rebuildSections(VitrailDiagnostics.Options options) {
        if (blockCuller != null) {
            builtWalk = blockCuller.latest();
            builtWalkValid = builtWalk != null && walkValid(builtWalk);
        }
        // backToFront hands the visible tiles over in reverse order.
        built = build(options.backToFront() ? visible.reversed() : visible, VitrailDiagnostics.FACE_CULL, options);
        // Beam sections are appended after the tiles. The shadow map's reuse below takes the list
        // without them.
        opaqueSections = withBeamSections(built.opaque());
        waterSections = built.water();
        // Without face culling and with the same tiles casting shadows, the opaque list serves the shadow map too.
        lightSections = !VitrailDiagnostics.FACE_CULL && shadowCasters.equals(visible)
                ? built.opaque() : null;
        builtOptions = options;
        sectionsStale = false;
        long now = System.nanoTime();
        // The census runs at most once a second, and only during a rebuild.
        if (VitrailDiagnostics.BLOCK_CENSUS && now - lastBlockCensusNanos > 1_000_000_000L) {
            lastBlockCensusNanos = now;
            List<BlockCensus.Blocks> drawn = new ArrayList<>(visible.size());
            for (TileKey key : visible) {
                Resident resident = tiles.get(key);
                if (resident != null && resident.blocks() != null) drawn.add(resident.blocks());
            }
            FrustumIntersection frustum = censusFrustum == null ? null
                    : new FrustumIntersection(censusFrustum, false);
            blockCensus = BlockCensus.census(drawn, sortCameraX, sortCameraY, sortCameraZ, occluderDistance,
                    frustum, -64, 320);
            VoxelClient.LOGGER.info("Block census: {} of {} opaque triangles of the drawn tiles lie only"
                            + " in hidden 8x8 blocks ({} of {} blocks hidden), {} only in blocks outside the frustum"
                            + " ({} blocks), {} ms",
                    blockCensus.hiddenTriangles(), blockCensus.triangles(),
                    blockCensus.hiddenBlocks(), blockCensus.blocks(),
                    blockCensus.outsideTriangles(), blockCensus.outsideBlocks(),
                    (System.nanoTime() - now) / 1_000_000);
        }
    }

    /** The built draw lists plus the figures the stats line reports alongside them. */
    private record Built(List<Object> opaque, List<Object> water, long drawn, long total, long waterTriangles,
            int opaquePieces, int waterPieces, int tiles, long[] levelTriangles, long[] back,
            int blockHiddenTiles, long blockSavedTriangles, int compactions, int compactionsOwed,
            long compactNanos) {
        static final Built EMPTY = new Built(List.of(), List.of(), 0, 0, 0, 0, 0, 0,
                new long[10], new long[3], 0, 0, 0, 0, 0);
    }

    private Built build(List<TileKey> tileList, boolean cull, VitrailDiagnostics.Options options) {
        boolean camera = options != null;
        boolean perTile = VitrailDiagnostics.SECTION_PER_TILE;
        Map<Corner, List<Object>> opaque = new LinkedHashMap<>();
        Map<Corner, List<Object>> water = new LinkedHashMap<>();
        List<Object> opaquePerTile = new ArrayList<>();
        List<Object> waterPerTile = new ArrayList<>();
        long drawn = 0;
        long total = 0;
        long waterDrawn = 0;
        int pieceCount = 0;
        int waterCount = 0;
        int tileCount = 0;
        long[] back = new long[3];
        long[] perLevel = new long[10];
        int blockHiddenTiles = 0;
        long blockSaved = 0;
        int compactions = 0;
        int owed = 0;
        long compactNanos = 0;
        // Block culling needs options, so shadow builds never use it.
        boolean blockCull = camera && options.blockCull() && blockCuller != null;
        boolean compactionsAllowed = cullingWorkAllowed();

        try {
            for (TileKey key : tileList) {
                Resident resident = tiles.get(key);
                if (resident == null) continue;
                Corner c = resident.corner();
                Pieces pieces = camera && options.alternateOrder() && resident.alternate() != null
                        ? resident.alternate() : resident.opaque();
                Compacted compacted = null;
                // Block culling applies only to tiles with a layout drawn in the main order.
                boolean culled = blockCull && resident.layout() != null && pieces == resident.opaque();
                long visibleBlocks = -1;
                // Under facingOnly the mask stays -1, every bit set, so all blocks count as
                // visible and a compaction then leaves out only faces turned away from the camera.
                boolean known = options != null && options.facingOnly();
                // A walk's masks are used only while it holds for the current camera. Otherwise
                // the tile draws as if unwalked.
                if (culled && builtWalkValid && !options.facingOnly()) {
                    Long mask = builtWalk.masks().get(key);
                    if (mask != null) {
                        visibleBlocks = mask;
                        known = true;
                    }
                }
                // A mask of 0 means the walk hid every block of the tile.
                if (culled && visibleBlocks == 0) {
                    // The walk hides the whole tile: only its ceiling draws, and its kept triangles count as saved.
                    blockHiddenTiles++;
                    for (int g = 0; g < pieces.full.length; g++) {
                        if (pieces.full[g] == null) continue;
                        // A group that face culling already drops would not have drawn, so it does
                        // not count as saved.
                        if (cull && groupHidden(g, resident)) continue; // never counted as kept
                        blockSaved += pieces.triangles[g];
                    }
                    if (drawCeilings && resident.ceilingPiece() != null) {
                        // The ceiling is not block-culled.
                        List<Object> ceilingOnly = List.of(resident.ceilingPiece());
                        total += resident.ceilingTriangles();
                        drawn += resident.ceilingTriangles();
                        perLevel[key.level()] += resident.ceilingTriangles();
                        pieceCount++;
                        if (perTile) opaquePerTile.add(api.section(c.x(), c.y(), c.z(), ceilingOnly));
                        else opaque.computeIfAbsent(c, k -> new ArrayList<>()).addAll(ceilingOnly);
                    }
                    continue;
                }
                if (culled) {
                    compacted = resident.compacted()[0];
                    if (compacted == null
                            || !compacted.compaction().covers(visibleBlocks, cameraX, cameraY, cameraZ)) {
                        // Ask for a compaction covering this mask together with the one already built.
                        if (compactionsAllowed && known) {
                            // The wanted mask unions the new visible blocks with the mask already
                            // built, and merge ORs it with any mask still queued. For example,
                            // visible 0b0110 with a built 0b0011 asks for 0b0111, so the result
                            // covers both views.
                            long wanted = compacted == null ? visibleBlocks
                                    : visibleBlocks | compacted.compaction().mask();
                            compactionsWanted.merge(key, wanted, (x, y) -> x | y);
                        }
                        // Until the wanted compaction lands, the tile draws its full lists and
                        // counts as owed.
                        compacted = null; // the full lists draw until the compaction lands
                        owed++;
                    }
                }
                tileCount++;
                List<Object> tilePieces = new ArrayList<>(6);
                for (int g = 0; pieces != null && g < pieces.full.length; g++) {
                    Object piece = pieces.full[g];
                    if (piece == null) continue;
                    int triangles = pieces.triangles[g];
                    // Counted before face culling, so the total covers every opaque triangle of
                    // the visible tiles.
                    total += triangles; // counts every triangle of the tile, culled or not
                    if (cull && groupHidden(g, resident)) continue;
                    if (compacted != null) {
                        // Draw the compacted list; what it leaves out counts as saved.
                        blockSaved += triangles - compacted.triangles()[g];
                        piece = compacted.pieces()[g];
                        triangles = compacted.triangles()[g];
                        if (piece == null) continue;
                    }
                    // Flat groups are the tops and bottoms; the others are walls.
                    boolean flat = g == FaceGroups.TOPS || g == FaceGroups.BOTTOMS;
                    // Options may drop flat groups or wall groups for the frame.
                    if (camera && (options.noTops() && flat || options.noWalls() && !flat)) continue;
                    if (camera && VitrailDiagnostics.CENSUS && resident.planes() != null) {
                        census(resident.planes(), g, back);
                    }
                    // Compacted lists are never prefix-cut: prefix pieces reuse the full group's index buffer.
                    if (camera && options.prefix() && resident.planes() != null
                            && compacted == null) {
                        int front = FaceGroups.prefixTriangles(g, resident.planes(), triangles,
                                cameraX, cameraY, cameraZ, FACING_MARGIN);
                        // No triangle faces the camera, so the group is skipped.
                        if (front == 0) continue;
                        if (front < triangles) piece = pieces.prefix(api, g, front);
                        triangles = front;
                    }
                    drawn += triangles;
                    perLevel[key.level()] += triangles;
                    // Halves are used only when the piece is still the untouched full group: a
                    // prefix or compacted piece never splits. The triangles were counted once
                    // above, however many pieces they draw as.
                    if (camera && compacted == null && piece == pieces.full[g] && pieces.halves[g] != null) {
                        // A split group draws as its two halves.
                        tilePieces.add(pieces.halves[g][0]);
                        piece = pieces.halves[g][1];
                    }
                    tilePieces.add(piece);
                    // Doubled pieces add to the piece count but not to the drawn triangle count.
                    if (camera && options.doubleDraws()) tilePieces.add(piece); // diagnostic: doubled input
                }
                // Shadow builds, which have no options, never add the ceiling.
                if (camera && drawCeilings && resident.ceilingPiece() != null) {
                    // The ceiling draws after the tile's groups.
                    tilePieces.add(resident.ceilingPiece());
                    total += resident.ceilingTriangles();
                    drawn += resident.ceilingTriangles();
                    perLevel[key.level()] += resident.ceilingTriangles();
                }
                pieceCount += tilePieces.size();
                if (!tilePieces.isEmpty()) {
                    if (perTile) opaquePerTile.add(api.section(c.x(), c.y(), c.z(), tilePieces));
                    else opaque.computeIfAbsent(c, k -> new ArrayList<>()).addAll(tilePieces);
                }
                if (resident.waterPiece() != null) {
                    waterCount++;
                    waterDrawn += resident.waterTriangles();
                    if (perTile) waterPerTile.add(api.section(c.x(), c.y(), c.z(),
                            List.of(resident.waterPiece())));
                    else water.computeIfAbsent(c, k -> new ArrayList<>()).add(resident.waterPiece());
                }
            }
            // Sections group by corner in first-seen order, so the tile order, reversed or not,
            // carries over between corners. A section holds every piece of every tile sharing that
            // corner.
            return new Built(perTile ? List.copyOf(opaquePerTile) : sections(opaque),
                    perTile ? List.copyOf(waterPerTile) : sections(water),
                    drawn, total, waterDrawn, pieceCount, waterCount, tileCount, perLevel, back,
                    blockHiddenTiles, blockSaved, compactions, owed, compactNanos);
        } catch (RuntimeException | Error error) {
            // Unchecked throwables pass unchanged; checked ones from the Vitrail calls are
            // wrapped.
            throw error;
        } catch (Throwable error) {
            throw new IllegalStateException("Could not build Vitrail sections", error);
        }
    }

    /** Whether face culling drops a whole group, so block culling can neither count nor copy it. */
    private boolean groupHidden(int group, Resident resident) {
        // Group 5 is hidden by height alone. The other groups are tested against the tile's
        // horizontal extents.
        return group == FaceGroups.BOTTOMS
                ? FaceGroups.bottomsHidden(cameraY, resident.maxDownY())
                : FaceGroups.hidden(group, cameraX, cameraZ,
                        resident.minX(), resident.maxX(), resident.minZ(), resident.maxZ());
    }

    /**
     * Attaches finished layouts and builds the kept-only lists the last build asked for, on the client tick and
     * within a per-tick time budget.
     */
    private void compactWanted() {
        // Layout attachment and settle logging stop once the renderer is closed.
        if (closed) return;
        logSettled();
        // Finished layouts are attached here, on the client tick.
        if (layouts != null) {
            for (LayoutBuilder.Done done : layouts.take()) {
                Resident resident = tiles.get(done.key());
                // A tile that left or was replaced mid-build lost its owner: the layout is simply dropped.
                if (resident != done.owner() || done.layout() == null) continue;
                recovery.settled(done.key());
                tiles.put(done.key(), resident.withLayout(done.layout()));
                residentEpoch++;
                // The tile now has a layout, so the next build can block-cull it.
                sectionsStale = true; // block culling can now use this tile
            }
        }
        if (compactionsWanted.isEmpty()) return;
        // While culling work is held, queued asks are dropped, not kept. The next build that still
        // needs a compaction asks again.
        if (!cullingWorkAllowed()) {
            // Culling work is held: drop the queued asks; later builds ask again.
            compactionsWanted.clear();
            return;
        }

        long start = System.nanoTime();
        int done = 0;
        Iterator<Map.Entry<TileKey, Long>> entries = compactionsWanted.entrySet().iterator();
        // The budget is checked only before each compaction. The first one always runs, and one
        // long compaction can overrun the 3 ms.
        while (entries.hasNext() && System.nanoTime() - start < COMPACT_NANOS_PER_TICK) {
            Map.Entry<TileKey, Long> entry = entries.next();
            // Removed before the work, so a tile that can no longer be compacted, or whose
            // compaction throws, leaves the queue.
            entries.remove(); // taken even when the tile can no longer be compacted
            Resident resident = tiles.get(entry.getKey());
            // Tiles without a layout or opaque pieces cannot be compacted.
            if (resident == null || resident.layout() == null || resident.opaque() == null) continue;
            try {
                // Compacted from the full opaque pieces, never from a previous compaction.
                Compacted fresh = compact(entry.getKey(), resident, resident.opaque(), entry.getValue());
                // The slot is written in place rather than through a new record; since withLayout
                // copies share the array, every record of this tile sees the fresh compaction.
                Compacted old = resident.compacted()[0];
                if (old != null) retire(old); // a frame in flight may still sample the old buffers
                resident.compacted()[0] = fresh;
                done++;
            } catch (RuntimeException | Error error) {
                throw error;
            } catch (Throwable error) {
                throw new IllegalStateException("Could not compact " + entry.getKey(), error);
            }
        }
        if (done > 0) {
            sectionsStale = true;
            long nanos = System.nanoTime() - start;
            tickCompactions += done;
            tickCompactNanos += nanos;
            compactionsTotal += done;
            compactNanosTotal += nanos;
        }
    }

    /**
     * Builds kept-only index buffers for the blocks in the mask, over the tile's full vertex buffer.
     */
    private Compacted compact(TileKey key, Resident resident, Pieces pieces, long mask) throws Throwable {
        GpuDevice device = RenderSystem.tryGetDevice();
        if (device == null) throw new IllegalStateException("No GPU device for LOD compaction");
        BlockLayout.Compaction compaction = resident.layout().compact(
                mask, cameraX, cameraY, cameraZ, FACING_MARGIN);
        Object[] out = new Object[FaceGroups.COUNT];
        List<GpuBuffer> buffers = new ArrayList<>(FaceGroups.COUNT);
        long bytes = 0;
        try {
            for (int g = 0; g < FaceGroups.COUNT; g++) {
                ByteBuffer list = compaction.indices()[g];
                // Only groups the full lists draw and the compaction kept get a buffer; other
                // slots stay null.
                if (pieces.full[g] == null || list == null) continue; // empty groups stay absent
                int count = list.limit() / 4;
                // One index buffer per nonempty group.
                out[g] = piece(device, key, "kept " + g, pieces.vertices, list, count, buffers);
                bytes += buffers.getLast().size();
            }
        } catch (Throwable error) {
            buffers.forEach(UncheckedAutoCloseable::close);
            throw error;
        }
        // Counted here and subtracted again by retire(Compacted), so resident bytes stay balanced
        // across replacement and removal.
        residentBytes += bytes;
        // The uploaded index lists are not kept; the mask, bounds and counts are.
        BlockLayout.Compaction kept = new BlockLayout.Compaction(new ByteBuffer[FaceGroups.COUNT],
                compaction.triangles(), compaction.mask(),
                compaction.minX(), compaction.maxX(), compaction.minY(), compaction.maxY(),
                compaction.minZ(), compaction.maxZ());
        return new Compacted(kept, out, compaction.triangles(), List.copyOf(buffers), bytes);
    }

    /** Adds a group's back-facing triangle counts to the census: faces 0 and 1 apart, the others together. */
    private void census(FacingCensus.Planes planes, int group, long[] back) {
        // Faces 0 and 1 count against the camera's Y, faces 2 and 3 against X, and the rest
        // against Z. Faces 0 and 1 each have their own slot, and the others share the third.
        for (int f = 0; f < FacingCensus.FACINGS; f++) {
            if (FacingCensus.group(f) != group) continue;
            double coordinate = switch (f) {
                case FacingCensus.UP, FacingCensus.DOWN -> sortCameraY;
                case FacingCensus.EAST, FacingCensus.WEST -> sortCameraX;
                default -> sortCameraZ;
            };
            int count = FacingCensus.backFacing(planes, f, coordinate, FACING_MARGIN);
            back[f == FacingCensus.UP ? 0 : f == FacingCensus.DOWN ? 1 : 2] += count;
        }
    }

    private List<Object> sections(Map<Corner, List<Object>> byCorner) throws Throwable {
        List<Object> sections = new ArrayList<>(byCorner.size());
        for (Map.Entry<Corner, List<Object>> entry : byCorner.entrySet()) {
            Corner c = entry.getKey();
            sections.add(api.section(c.x(), c.y(), c.z(), entry.getValue()));
        }
        return List.copyOf(sections);
    }

    /**
     * The section list for the shadow map: when handed the current opaque list, the list built for the shadow
     * casters, built on first use; any other list comes back untouched.
     *
     * @return the shadow casters' section list, or the supplied list untouched
     */
    public static List<?> sectionsForLight(List<?> sections) {
        VitrailLodRenderer renderer = active;
        // Matched by identity: only the exact list handed to Vitrail for the opaque half is
        // swapped for the shadow casters' list.
        if (renderer != null && sections == renderer.opaqueSections) {
            if (renderer.lightSections == null) {
                // Built without face culling and without options, so no block culling, prefix cut,
                // split or ceiling applies. Only the opaque list is kept, and the build's figures
                // are discarded.
                renderer.lightSections = renderer.build(renderer.shadowCasters, false, null).opaque();
            }
            return renderer.lightSections;
        }
        return sections;
    }

    /** One line describing the last build, for diagnostics. */
    public static String lastBuildLine() {
        VitrailLodRenderer renderer = active;
        if (renderer == null) return "no Vitrail renderer";
        Built b = renderer.built;
        VitrailDiagnostics.Options options = renderer.builtOptions;
        return b.tiles() + " tiles, " + b.drawn() + " opaque triangles drawn, " + b.blockHiddenTiles()
                + " tiles hidden by blocks, " + b.blockSavedTriangles() + " triangles left out by block culling"
                + (options != null && options.alternated() ? " (alternated)" : " (steady)")
                + String.format(Locale.ROOT, " | of %d opaque, %d water triangles"
                + " | camera %.3f %.3f %.3f | projection m00 %.6f m11 %.6f",
                b.total(), b.waterTriangles(),
                renderer.sortCameraX, renderer.sortCameraY, renderer.sortCameraZ,
                renderer.projectionM00, renderer.projectionM11);
    }

    Map<String, Object> stats() {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("opaqueSections", opaqueSections.size());
        values.put("waterSections", waterSections.size());
        values.put("beams", beamSections.size());
        values.put("opaqueTrianglesDrawn", built.drawn());
        values.put("opaqueTrianglesOfVisibleTiles", built.total());
        values.put("faceCull", VitrailDiagnostics.FACE_CULL);
        values.put("order", VitrailDiagnostics.ORDER.name());
        values.put("diagnostics", VitrailDiagnostics.describe());
        values.putAll(stats.report(VitrailDiagnostics.CENSUS));
        if (blockCuller != null && blockCuller.latest() != null) {
            BlockCuller.Result walk = blockCuller.latest();
            values.put("blockCuller", Map.of(
                    "walks", blockCuller.walks(),
                    "lastBlocks", walk.blocks(),
                    "lastHiddenBlocks", walk.hidden(),
                    "lastWalkMs", Math.round(walk.nanos() / 10_000.0) / 100.0,
                    "margin", walk.margin()));
        }
        if (layouts != null) values.put("layouts", layouts.stats());
        if (blockCuller != null) values.put("blockCullGate", Map.of(
                "open", cullingWorkAllowed(),
                "eager", VitrailDiagnostics.BLOCK_CULL_EAGER,
                "firstOpenMs", gate.firstOpenMillis(),
                "opens", gate.opens(),
                "closes", gate.closes(),
                "heldMs", gate.heldMillis(System.nanoTime()),
                "layoutRebuildsAsked", recovery.asks(),
                "compactionsTotal", compactionsTotal,
                "compactMsTotal", compactNanosTotal / 1_000_000,
                "walkMsTotal", blockCuller.walkNanos() / 1_000_000));
        BlockCensus.Result census = blockCensus;
        if (census != null) {
            values.put("blockCensus", Map.of(
                    "triangles", census.triangles(),
                    "hiddenTriangles", census.hiddenTriangles(),
                    "blocks", census.blocks(),
                    "hiddenBlocks", census.hiddenBlocks(),
                    "outsideTriangles", census.outsideTriangles(),
                    "outsideBlocks", census.outsideBlocks()));
        }
        return values;
    }

    private List<BeamMesh> wantedBeams = List.of();
    private boolean beamsChanged;
    private final Map<Long, UploadedBeam> beams = new HashMap<>();
    /** The beam sections, appended to the opaque list on every rebuild. */
    private List<Object> beamSections = List.of();

    private record UploadedBeam(List<GpuBuffer> buffers, Object section, long bytes) {}

    /**
     * Stores the wanted beams; they upload on the next client tick that has a device.
     */
    @Override
    public void setBeams(List<BeamMesh> next) {
        // Copied so later changes to the caller's list do not reach the next upload.
        wantedBeams = List.copyOf(next);
        beamsChanged = true;
    }

    /** Uploads beams that arrived, frees ones that left; retired with the tile buffers. */
    private void syncBeams() {
        if (!beamsChanged || closed) return;
        GpuDevice device = RenderSystem.tryGetDevice();
        // The flag stays set, so the next tick with a device uploads them.
        if (device == null) return; // keep the flag: the next tick that has a device uploads them
        beamsChanged = false;
        Set<Long> wanted = new HashSet<>();
        List<Object> sections = new ArrayList<>(wantedBeams.size());
        try {
            for (BeamMesh beam : wantedBeams) {
                wanted.add(beam.id());
                UploadedBeam uploaded = beams.get(beam.id());
                if (uploaded == null) {
                    uploaded = uploadBeam(device, beam);
                    beams.put(beam.id(), uploaded);
                    residentBytes += uploaded.bytes();
                }
                sections.add(uploaded.section());
            }
        } catch (RuntimeException | Error error) {
            throw error;
        } catch (Throwable error) {
            throw new IllegalStateException("Could not upload a beacon beam", error);
        }
        // Beams no longer wanted are retired by frame, like tile buffers, and leave the resident
        // byte count.
        var entries = beams.entrySet().iterator();
        while (entries.hasNext()) {
            var entry = entries.next();
            if (wanted.contains(entry.getKey())) continue;
            entries.remove();
            for (GpuBuffer buffer : entry.getValue().buffers()) retired.retire(buffer, frame);
            residentBytes -= entry.getValue().bytes();
        }
        beamSections = List.copyOf(sections);
        sectionsStale = true;
    }

    private UploadedBeam uploadBeam(GpuDevice device, BeamMesh beam) throws Throwable {
        TileMesh mesh = beam.mesh(); // drawn at its own origin, so no corner rebasing
        String label = "alrarex beacon beam " + beam.beam().x() + "/" + beam.beam().y() + "/" + beam.beam().z();
        GpuBuffer vertices = device.createBuffer(() -> label + " vertices",
                32, mesh.opaqueVertices().duplicate());
        GpuBuffer indices;
        try {
            indices = device.createBuffer(() -> label + " indices",
                    64, mesh.opaqueIndices().duplicate());
        } catch (RuntimeException | Error error) {
            // The vertex buffer is closed when the index upload throws, so a half-made beam leaves
            // no buffer behind.
            vertices.close();
            throw error;
        }
        // A beam has one piece and one section; no split, prefix or face culling applies.
        Object piece;
        Object section;
        try {
            piece = api.piece(vertices, indices, mesh.opaqueIndexCount());
            section = api.section(mesh.originX(), mesh.originY(), mesh.originZ(), List.of(piece));
        } catch (Throwable error) {
            vertices.close();
            indices.close();
            throw error;
        }
        return new UploadedBeam(List.of(vertices, indices), section, vertices.size() + indices.size());
    }

    /** Appends the beam sections after the tile sections. */
    private List<Object> withBeamSections(List<Object> tileSections) {
        if (beamSections.isEmpty()) return tileSections;
        List<Object> all = new ArrayList<>(tileSections.size() + beamSections.size());
        all.addAll(tileSections);
        all.addAll(beamSections);
        return List.copyOf(all);
    }

    private void closeBeams(long nowMillis) {
        for (UploadedBeam beam : beams.values()) {
            beam.buffers().forEach(buffer -> CLOSED.retire(buffer, nowMillis));
        }
        beams.clear();
        beamSections = List.of();
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        // Cleared only when this is still the active renderer, so closing an older renderer never
        // unhooks a newer one or clears its LOD volume, which Vitrail's depth would keep answering from.
        if (active == this) {
            active = null;
            VitrailBridge.clearVolume();
        }
        opaqueSections = List.of();
        waterSections = List.of();
        // Milliseconds, the clock the tick handler releases the closed-renderer queue with.
        long now = System.nanoTime() / 1_000_000L;
        for (Resident resident : tiles.values()) {
            resident.buffers().forEach(buffer -> CLOSED.retire(buffer, now));
            if (resident.compacted()[0] != null) {
                resident.compacted()[0].buffers().forEach(buffer -> CLOSED.retire(buffer, now));
            }
        }
        tiles.clear();
        closeBeams(now);
        compactionsWanted.clear();
        if (blockCuller != null) blockCuller.close();
        if (layouts != null) layouts.close();
        // Buffers still waiting on the frame queue move to the closed-renderer queue, so they too
        // are held a full second.
        retired.releaseAll(buffer -> CLOSED.retire(buffer, now));
        residentBytes = 0L;
    }
}
