package dev.alrarex.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import dev.alrarex.VoxelClient;
import dev.alrarex.client.observed.ObservedStore;
import dev.alrarex.dev.BenchReadiness;
import dev.alrarex.lod.BeamMesh;
import dev.alrarex.lod.ColumnTile;
import dev.alrarex.lod.HorizonCuller;
import dev.alrarex.lod.LodSelector;
import dev.alrarex.lod.OcclusionRegistry;
import dev.alrarex.lod.TileKey;
import dev.alrarex.lod.store.TileCache;
import dev.alrarex.lod.store.TileStore;
import dev.alrarex.lod.stream.LodWorld;
import dev.alrarex.net.client.ClientNetworking;
import dev.alrarex.net.client.RemoteTiles;
import dev.alrarex.net.client.ServerLods;
import dev.alrarex.render.LodRenderer;
import dev.alrarex.render.metal.MetalFrameHooks;
import dev.alrarex.render.metal.MetalLodRenderer;
import dev.alrarex.render.vitrail.VitrailLodRenderer;
import dev.alrarex.world.BlockChangeTracker;
import dev.alrarex.world.ChunkIntake;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelTerrainRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/**
 * A live LOD session: exact chunks from the intake, generated terrain beyond
 * them, a tile store in front of the worker pool, and a renderer.
 *
 * <p>Selection runs as a background job and is installed when it finishes;
 * only when the camera has moved past what the installed selection can serve
 * is a selection run synchronously. Every frame the drawn tiles are filtered
 * against the current exact frustum, so an older selection never draws what
 * the camera cannot see.
 *
 * <p>The session is built wholesale by {@link LodSessionOpener} and handed
 * over in one constructor call. On close the selection jobs and workers are
 * stopped before the stores and the renderer are released.
 */
final class LodSession implements AutoCloseable {
    /**
     * Ten seconds between interval log lines.
     */
    private static final long LOG_INTERVAL_NANOS = 10_000_000_000L;

    /**
     * The dirty-tile queue is drained once per this many frames, or every frame
     * while the last drain left a backlog.
     */
    private static final int INVALIDATE_EVERY_FRAMES = 10;

    /**
     * Time budget for one drain: a saturated queue is worked off across a few
     * frames instead of stalling one.
     */
    private static final long DIRTY_NANOS_PER_FRAME = 500_000L;

    private final ClientLevel level;
    private LodSettings settings;

    /** Whether the last drain left dirty tiles behind. */
    private boolean dirtyBacklog;

    /** Clearance around the camera handed to the selection, capped by the vanilla render distance. */
    private static final int LOD_CAMERA_CLEARANCE_BLOCKS = 32;

    private final SessionParts parts;
    private final ChunkIntake intake;
    private final LodRenderer renderer;

    /** True for the Vitrail renderer, whose uploads run from {@link #tick} instead of the frame. */
    private final boolean uploadsOnTick;

    /**
     * Watches whether Vitrail keeps drawing while its pack is active.
     */
    private final VitrailFallback vitrailFallback = new VitrailFallback();
    private final TileStore store;
    private final LodWorld world;
    private final ExactChunks exact;
    private final GenerationDriver generation;
    private final GenerationPacer pacer;
    private final ObservedStore observed;
    private final SavedImports imports;
    private final FrameState state = new FrameState();
    private final CoverageMilestones milestones;

    /** Regenerating tiles after a look change, and the keys that were seen in their old colours. */
    private final LookRecolour recolouring;

    private final FrameTelemetry telemetry;

    /** The harness's eyes in the world: residency readiness and scene quiet. */
    private final SessionBenchReadiness readiness;

    /** Dev-only instruments, absent in normal play; see {@link SessionDevTools#ENABLED}. */
    private final SessionDevTools devTools;
    private LodSelector.Selection lastSelection;
    private final SelectionJobs jobs;

    /** The column occluders of the resident meshes, used by the horizon cull. */
    private final OcclusionRegistry occlusion;

    private final BeaconBeamSet beams;

    /**
     * Whether vanilla draws a beacon's beam itself, so the LOD beam can stand down.
     */
    private final VanillaBeams vanillaBeams = new VanillaBeams();

    private final long openedNanos = System.nanoTime();
    private long frame;
    private long lastLog = System.nanoTime();

    /**
     * Read once from a system property; when set, every frame reselects, sends the whole missing
     * set and skips the frustum filter.
     */
    private static final boolean RESELECT_EVERY_FRAME = Boolean.getBoolean("alrarex.lodReselectEveryFrame");
    /**
     * An unchanged wanted set is re-sent, and the draw set re-marked visible,
     * after this many frames rather than every frame.
     */
    private static final int REQUEST_REFRESH_FRAMES = 8;

    /**
     * When the installed selection may be reused and when it must be replaced
     * — see {@link SelectionReuse}.
     */
    private final SelectionReuse reuse = new SelectionReuse(!RESELECT_EVERY_FRAME);
    private LodSelector.Selection selection;

    private HorizonCuller.Result culled;
    private boolean installedCull;
    /**
     * NaN never equals anything, so the first cull-enabled frame always differs from the installed
     * distance and asks for a selection that carries a cull result.
     */
    private double installedOccluderDistance = Double.NaN;
    private double installedFarFactor = 1;
    private double installedFarDistance;
    private int installedRoot = TileKey.MAX_LEVEL;

    /**
     * The plan between selections: the wanted set streams one bounded slice per
     * send instead of being offered whole.
     */
    private final RequestCursor cursor = new RequestCursor();
    /** Scratch for one streamed send, reused across sends; never aliased by the cursor. */
    private final ArrayList<LodSelector.Request> sendBuffer = new ArrayList<>();
    /**
     * Whether the previous send was refused, so the next frame sends the same
     * slice again before taking a new one from the cursor.
     */
    private boolean requestPending;

    /** The four side planes of the exact camera's frustum, without near and far. */
    static final int SIDE_PLANES = 0b1111;
    /**
     * Reused every frame; the dev tools get the frame's frustum from here.
     */
    private final FrustumIntersection exactFrustum = new FrustumIntersection();

    /** Scratch for the exact-frustum frame key; nothing here survives the frame. */
    private final Matrix4f exactMatrix = new Matrix4f();
    /** Memo of the filtered draw list: the same input list under the same
     * matrix and camera position returns the previous output. */
    private final Matrix4f frustumMatrix = new Matrix4f();
    /** Two buffers so the filter can hand out the previous output while writing the next. */
    private final ArrayList<TileKey>[] frustumLists = new ArrayList[]{new ArrayList<>(), new ArrayList<>()};
    private List<TileKey> frustumInput;
    private List<TileKey> frustumOutput;
    /**
     * A NaN x makes the memo miss on the first call, since no camera position compares equal to
     * it.
     */
    private double frustumX = Double.NaN, frustumY, frustumZ;

    /** The camera radius: governed by residency, never above the configured distance. */
    private final RadiusGovernor governor = new RadiusGovernor();
    /**
     * Eviction target as a fraction of the resident budget.
     */
    private static final double EVICT_TO = 0.97;

    /** Never govern below this floor. */
    private static final int MIN_GOVERNED_RADIUS_BLOCKS = 1024;
    /**
     * Recomputed each frame from the vanilla render distance; read by the governor in upload.
     */
    private int minimumRadius = MIN_GOVERNED_RADIUS_BLOCKS;

    /**
     * The frame of the last accepted request; an unchanged wanted set is
     * re-sent after {@link #REQUEST_REFRESH_FRAMES}.
     */
    private long lastRequestFrame = Long.MIN_VALUE / 2;

    /**
     * The frame the draw set was last marked visible.
     */
    private long lastVisibleFrame = Long.MIN_VALUE / 2;

    /**
     * Bumped whenever residency changes — meshes uploaded or evicted — or every
     * resident mesh goes stale.
     */
    private long residencyVersion;
    /** Render-lock cost split of the last {@link #upload}, for the interval line. */
    private long frameDrainNanos;
    private long frameEvictNanos;

    /**
     * Frame gap in milliseconds beyond which background generation is held; 0
     * disables. Converted to nanoseconds once.
     */
    private static final long PACING_NANOS =
            Math.max(0, Long.getLong("alrarex.generationPacing", 0L)) * 1_000_000L;

    /** How long a pacing spike holds the background generation. */
    private static final long PACING_HOLD_NANOS = 250_000_000L;
    private long lastFrameNanos;

    /** Time budget for writing the seen-terrain cache at close. */
    private static final long OBSERVED_FLUSH_NANOS = 2_000_000_000L;

    private LodSession(SessionParts parts, LodSettings settings) {
        this.parts = parts;
        // The renderer type is fixed for the session, so the upload path is chosen once.
        uploadsOnTick = parts.renderer() instanceof VitrailLodRenderer;
        level = parts.level();
        this.settings = settings;
        intake = parts.intake();
        renderer = parts.renderer();
        store = parts.store();
        world = parts.world();
        exact = parts.exact();
        generation = parts.generation();
        pacer = parts.pacer();
        imports = new SavedImports(parts.importerFactory(), settings.radiusChunks());
        occlusion = parts.occlusion();
        beams = new BeaconBeamSet(renderer::isResident);
        observed = parts.observed();
        milestones = new CoverageMilestones(parts, state, imports, openedNanos);
        recolouring = new LookRecolour(parts, state);
        devTools = SessionDevTools.ENABLED ? new SessionDevTools(parts) : null;
        telemetry = new FrameTelemetry(parts, state, milestones, recolouring, devTools);
        readiness = new SessionBenchReadiness(parts, state, milestones);
        // The selector's top height is exclusive: one past the level's highest block.
        jobs = new SelectionJobs(new LodSelector(1.5, level.getMinY(), level.getMaxY() + 1),
                world::isResident, observed == null ? null : observed::knownEmpty, occlusion::get);
        if (pacer != null) {
            // The cap must hold before the first frame, since producers may start as soon as the
            // session exists.
            pace(); // engage the producer cap before the first frame
        }
    }

    /**
     * Wires a session for the level through {@link LodSessionOpener}; returns
     * null when the opener declines. The session is published through the
     * parts' holder once it exists.
     */
    static LodSession open(Minecraft minecraft, ClientLevel level, ChunkIntake intake,
                           ClientLooks looks, LodSettings settings, RenderTarget main, boolean useVitrail,
                           boolean reopened) throws Exception {
        SessionParts parts = LodSessionOpener.wire(minecraft, level, intake, looks, settings,
                main, useVitrail, reopened);
        if (parts == null) {
            return null;
        }
        LodSession session = new LodSession(parts, settings);
        // Published only after the constructor returns, so no reader of the holder sees a
        // half-built session.
        parts.holder().set(session);
        return session;
    }

    /** The per-world cache storage directory. */
    static Path worldCacheDirectory(Minecraft minecraft) {
        return LodSessionOpener.worldCacheDirectory(minecraft);
    }

    /**
     * Adopts freshly read settings. The store, workers and cache keep running
     * across a settings change; generation, pacing, renderer options and
     * imports follow the new values.
     */
    void apply(LodSettings next) {
        if (next.packFarDetail() != settings.packFarDetail()) {
            // Bumping the version makes the next reuse check see resident meshes as stale, so a
            // new selection is run.
            residencyVersion++; // resident meshes were built for the old far-detail setting
        }
        settings = next;
        if (generation != null) {
            generation.exactDistance(next.exactDistanceBlocks());
        }
        if (pacer != null) {
            pacer.setSmooth(next.smoothGeneration(), System.nanoTime());
            // Applied here because frames read the pacer only when generation exists.
            pace(); // a setting change must take effect now, not after the next frame
        }
        if (renderer instanceof MetalLodRenderer metal) {
            metal.setMsaaSamples(next.msaaSamples());
            metal.setSlopePrefilter(next.slopePrefilter());
        }
        imports.settingsChanged(next);
    }

    /** The renderer's failure reason, for the status line. */
    String rendererFailure() {
        return renderer.failureReason();
    }

    /** Wanted tiles missing from the pool, computed per frame, shown in the debug line. */
    int missingTiles() {
        return state.lastMissing;
    }

    /**
     * Regenerates tiles drawn in the colours of an older look epoch.
     */
    void recolour(int epoch) {
        recolouring.recolour(epoch);
    }

    /**
     * Notes the colours a freshly generated tile asked for, so a later
     * recolour knows which tiles need them.
     */
    void noteLiterals(ColumnTile lookTile) {
        recolouring.noteLiterals(lookTile);
    }

    /** What the debug screen prints inside the LOD section. */
    void debugLines(List<String> out) {
        ClientLooks looks = parts.looks();
        out.add(String.format(Locale.ROOT, "LOD %s: %d chunks, cell <= %s px (split %.1f), horizon cull %s",
                renderer.name(), settings.radiusChunks(),
                trim(renderer instanceof VitrailLodRenderer ? settings.packDetailPixels() : settings.detailPixels()),
                state.installedSplit, settings.horizonCull() ? "on" : "off"));
        out.add(String.format(Locale.ROOT, "LOD tiles: %d drawn, %d hidden, %d missing; %d%% of the wanted detail ready",
                state.lastVisible, state.lastHidden, state.lastMissing, detailReadyPercent()));
        LodWorld.Stats stats = world.stats();
        // The budget is shown in whole GiB by shifting, so a 1.5 GiB budget prints as 1.
        out.add(String.format(Locale.ROOT, "LOD memory: %d tiles, %.2f of %d GiB",
                stats.residentTiles(), renderer.residentBytes() / (1024.0 * 1024 * 1024),
                settings.residentBudgetBytes() >> 30));
        int oldColours = recolouring.drawnInOldColours(lastSelection);
        if (oldColours > 0) {
            out.add(String.format(Locale.ROOT, "LOD colours: %d tiles still in old colours%s",
                    oldColours, generation != null && generation.regeneratingLiterals() ? " (being generated again)"
                            : looks != null && looks.epoch() > 0 ? "" : " (cached before resource packs were followed)"));
        }
        // A negative value means the radius is not memory-limited, and the line is left out.
        int limited = LodStatus.memoryLimitedRadiusChunks();
        if (limited >= 0) {
            out.add(String.format(Locale.ROOT,
                    "LOD distance limited by memory to %d of %d chunks", limited, settings.radiusChunks()));
        }
        if (observed != null) {
            out.add(String.format(Locale.ROOT,
                    "LOD seen terrain: %d tiles read from the cache, %d written, %d keys never seen",
                    observed.diskHits(), observed.written(), observed.knownEmptyCount()));
        }
        double progress = world.backgroundProgress();
        out.add(String.format(Locale.ROOT, "LOD generation: queue %d, running %d on %d threads, exact tiles %d%s%s",
                world.queueLength(), stats.running(), stats.workers(),
                exact.tileCount(), imports.progress(),
                Double.isNaN(progress) ? "" : String.format(Locale.ROOT, ", terrain from the seed %.1f%% of %s%s",
                        100 * progress, generation != null ? generation.progressArea() : "the radius",
                        generation != null && generation.paused() ? " (paused: server busy)" : "")));
    }

    /** How much of the wanted detail is drawn as itself rather than through a drawn ancestor standing in for a missing tile. */
    private int detailReadyPercent() {
        LodSelector.Selection selection = lastSelection;
        if (selection == null) {
            return 0;
        }
        if (selection.missing().isEmpty()) {
            return 100;
        }
        Set<TileKey> drawn = new HashSet<>(selection.draw());
        Set<TileKey> standIns = new HashSet<>();
        for (LodSelector.Request request : selection.missing()) {
            TileKey key = request.key();
            // Each missing tile walks up its ancestors until one is drawn or level 9 is reached;
            // the set counts an ancestor standing in for several missing tiles only once.
            while (key.level() < TileKey.MAX_LEVEL) {
                key = key.parent();
                if (drawn.contains(key)) {
                    standIns.add(key);
                    break;
                }
            }
        }
        int ready = drawn.size() - standIns.size();
        // Example: 10 drawn, 2 missing under the same drawn ancestor: ready = 10 - 1 = 9, and
        // floor(100 * 9 / (9 + 2)) = 81. The max with 1 guards against dividing by zero.
        return (int) Math.floor(100.0 * ready / Math.max(1, ready + selection.missing().size()));
    }

    private static String trim(double v) {
        // Whole values print without a fraction: 2.0 shows as "2", 1.5 as "1.5".
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
    }

    ClientLevel level() {
        return level;
    }

    /** One frame's LOD bookkeeping and render, on the render thread. */
    void frame(Minecraft minecraft, LevelTerrainRenderContext context) {
        CameraRenderState camera = context.levelState().cameraRenderState;
        // A frame without a usable camera is skipped entirely, and the frame counter does not
        // advance.
        if (camera == null || !camera.initialized || camera.pos == null) {
            return;
        }
        long dirtyNanos = 0;
        // Drain every tenth frame, or every frame while a backlog remains.
        if (dirtyBacklog || frame % INVALIDATE_EVERY_FRAMES == 0) {
            long dirtyStart = System.nanoTime();
            dirtyBacklog = exact.drainDirty(key -> {
                if (observed != null) {
                    observed.dataArrived(key);
                }
                world.invalidateIfChanged(key, exact.parts(key));
            }, DIRTY_NANOS_PER_FRAME);
            dirtyNanos = System.nanoTime() - dirtyStart;
        }
        long setupStart = System.nanoTime();
        Matrix4fc projection = MetalFrameHooks.levelProjection(camera.projectionMatrix);
        // Chunks to blocks, 16 per chunk: a render distance of 12 is 192 blocks.
        int vanillaRadius = minecraft.options.getEffectiveRenderDistance() * 16;
        // Example: at a render distance of 1 chunk the clearance is 16 blocks instead of 32.
        int clearance = Math.min(LOD_CAMERA_CLEARANCE_BLOCKS, vanillaRadius);
        int radius = governor.radius(settings.radiusBlocks());
        state.cameraX = camera.pos.x;
        state.cameraY = camera.pos.y;
        state.cameraZ = camera.pos.z;
        if (generation != null) {
            pacer.update(System.nanoTime());
            pace();
            generation.camera(camera.pos.x, camera.pos.z, camera.yRot);
            // A frame gap beyond the configured pacing threshold holds background generation briefly; the first frame has no gap to measure.
            long paceNanos = System.nanoTime();
            // lastFrameNanos is 0 only before the first measured frame, which has no gap to
            // compare.
            if (PACING_NANOS > 0 && lastFrameNanos != 0 && paceNanos - lastFrameNanos > PACING_NANOS) {
                world.holdBackground(PACING_HOLD_NANOS);
            }
            lastFrameNanos = paceNanos;
        }
        // The governor floor follows the vanilla distance: 12 chunks is 192 blocks, so the floor
        // stays 1024; 48 chunks is 768 blocks, giving 1536.
        minimumRadius = Math.max(MIN_GOVERNED_RADIUS_BLOCKS, 2 * vanillaRadius);
        double split = settings.splitFactorFor(context.gameRenderer().mainRenderTarget().height, projection.m11(),
                renderer instanceof VitrailLodRenderer);
        boolean cullWanted = settings.horizonCull() && !HorizonCullDev.forcedOff();
        double occluderDistance = occluderDistance(projection, vanillaRadius);
        long start = System.nanoTime();
        FrameCosts.add(FrameCosts.SETUP, start - setupStart);
        boolean installed = false;
        SelectionJobs.Output done = jobs.poll();
        if (done != null) {
            install(done, false);
            installed = true;
        }

        if (selection == null) {
            // Nothing to draw before the first selection: ask for one, keep
            // uploads moving and hand the renderer an empty frame.
            if (!jobs.busy()) {
                jobs.submit(selectionInput(start, camera, projection, clearance, radius, split, cullWanted, occluderDistance));
            }
            if (!uploadsOnTick) {
                upload(settings.uploadBytesPerFrame(), settings.uploadNanosPerFrame());
            }
            // The renderer still gets a captured frame, with empty draw lists, so it has the
            // current camera before any selection exists.
            renderer.setFrame(LodFrames.capture(frame, minecraft, context.gameRenderer().mainRenderTarget(), camera, projection, vanillaRadius, radius, settings.fog()), List.of(), List.of());
            frame++;
            return;
        }
        // Past what the installed selection can serve: take the running job's result, or select synchronously.
        if (reuse.mustReselect(camera.pos.x, camera.pos.y, camera.pos.z, camera.viewRotationMatrix, projection)) {
            SelectionJobs.Output corrected = jobs.await();
            if (corrected != null) {
                install(corrected, false);
                installed = true;
            }
            // Checked again against the awaited result; only if that result still cannot serve the
            // camera is a selection run on the frame thread.
            if (reuse.mustReselect(camera.pos.x, camera.pos.y, camera.pos.z, camera.viewRotationMatrix, projection)) {
                install(jobs.run(selectionInput(start, camera, projection, clearance, radius, split, cullWanted, occluderDistance)), true);
                installed = true;
            }
        } else if (!jobs.busy()
                && (reuse.wantsRefresh(frame, start, camera.pos.x, camera.pos.y, camera.pos.z,
                        camera.viewRotationMatrix, projection, clearance, radius, split, residencyVersion)
                        || cullWanted != installedCull
                        || cullWanted && occluderDistance != installedOccluderDistance)) {
            // Otherwise refresh in the background when the view, residency or cull settings changed.
            jobs.submit(selectionInput(start, camera, projection, clearance, radius, split, cullWanted, occluderDistance));
        }
        long selected = System.nanoTime();

        request(installed);
        long requested = System.nanoTime();
        if (!uploadsOnTick) {
            upload(settings.uploadBytesPerFrame(), settings.uploadNanosPerFrame());
        }
        long uploaded = System.nanoTime();
        long selectNanos = selected - start;
        long requestNanos = requested - selected;
        long uploadNanos = uploaded - requested;

        lastSelection = selection;
        state.lastDrawn = selection.draw().size();
        state.lastMissing = selection.missing().size();
        // Coverage milestones look at freshly installed selections only.
        if (installed) {
            milestones.selectionInstalled(selection, installedRoot);
        }
        // The automatic far-detail controller judges the installed selection; a change makes resident meshes stale.
        if (AutoFarDetail.frame(renderer instanceof VitrailLodRenderer, radius, installedFarFactor, installedFarDistance, state.lastMissing)) {
            residencyVersion++;
        }

        List<TileKey> draw = selection.draw();
        long frameNanos = System.nanoTime();
        // The alternating telemetry mode culls only on even seconds, for comparison.
        boolean cull = cullWanted && (!FrameTelemetry.ALTERNATE || (frameNanos / 1_000_000_000L) % 2L == 0);
        if (cull && culled != null) {
            draw = culled.visible();
            state.lastVisible = culled.visible().size();
            state.lastHidden = culled.hidden();
            state.lastHiddenTriangles = culled.hiddenTriangles();
            state.lastVisibleTriangles = culled.visibleTriangles();
        } else {
            // Reset so telemetry and the dev tools record that this frame was drawn without the
            // horizon cull.
            cull = false;
            state.lastVisible = state.lastDrawn;
            state.lastHidden = 0;
            state.lastHiddenTriangles = 0;
            state.lastVisibleTriangles = 0;
        }
        // The selection may be older than the camera; filter the draw list against the current frustum.
        long frustumStart = System.nanoTime();
        // When reselecting every frame the selection already matches this camera, so the frustum
        // filter is skipped.
        if (!RESELECT_EVERY_FRAME) {
            draw = inExactFrustum(draw, projection, camera);
        }
        long frustumNanos = System.nanoTime() - frustumStart;
        if (devTools != null) {
            devTools.frame(camera, cull, selection, culled, occluderDistance, exactFrustum);
        }

        FrameCosts.lodStages(dirtyNanos, selectNanos, requestNanos, frameDrainNanos, frameEvictNanos, frustumNanos,
                world.takeRenderLockWaitNanos(), installed);

        // Overwrites the cull count with the size after the frustum filter; the debug and log
        // lines report what was actually handed to the renderer.
        state.lastVisible = draw.size();
        long finishStart = System.nanoTime();
        HorizonCullDev.publish(state.lastDrawn, state.lastHidden);
        RenderTarget main = context.gameRenderer().mainRenderTarget();
        // The renderer receives the filtered draw list together with the whole selection's draw
        // list.
        renderer.setFrame(LodFrames.capture(frame, minecraft, main, camera, projection, vanillaRadius, radius, settings.fog()), draw, selection.draw());
        telemetry.record(selection.draw(), draw, cull, frameNanos, selectNanos, requestNanos, uploadNanos, frustumNanos, installed);
        recolouring.track(selection);
        updateBeams(camera.pos.x, camera.pos.z, vanillaRadius, radius);
        frame++;

        long now = System.nanoTime();
        if (now - lastLog >= LOG_INTERVAL_NANOS) {
            lastLog = now;
            logInterval(minecraft, camera);
        }
        FrameCosts.add(FrameCosts.FINISH, System.nanoTime() - finishStart);
    }

    /**
     * Composes the interval line on the frame thread and writes it from a
     * virtual thread, so a slow log sink never stalls the frame.
     */
    private void logInterval(Minecraft minecraft, CameraRenderState camera) {
        FogData fog = camera.fogData;
        VoxelClient.LOGGER.info("LOD fog seen by the frame: renderDistance {}..{}, environmental {}..{}, sky {}{}",
                fog.renderDistanceStart, fog.renderDistanceEnd, fog.environmentalStart, fog.environmentalEnd,
                fog.skyEnd, SodiumFog.describe(minecraft));
        String head = String.format(Locale.ROOT,
                "LOD: drawn %d (selected %d) missing %d split %.2f | select+stream %s | %s | %s | "
                        + "exact tiles %d (live %d, saved %d chunks%s, block re-snapshots %d)",
                state.lastVisible, state.lastDrawn, state.lastMissing, state.installedSplit,
                telemetry.costLine(), telemetry.jobLine(),
                telemetry.rendererLine() + " | " + telemetry.horizonLine(settings),
                exact.tileCount(), exact.liveChunks(), exact.savedChunks(),
                imports.progress(), BlockChangeTracker.requested());
        RemoteTiles remote = parts.remote();
        String pacing = (pacer == null ? "" : " | " + pacer.line())
                + (remote == null ? "" : " | " + remote.statusLine())
                + (observed == null ? "" : " | " + observed.statsLine())
                + " | " + exact.statsLine();
        String check = devTools == null ? "" : devTools.checkLine();
        if (devTools != null) {
            devTools.interval();
        }
        GenerationDriver driver = generation;
        TileCache cache = parts.cache();
        String looksNow = recolouring.looksLine();
        // head, pacing, check and looksNow are built before the thread starts; the world, driver
        // and cache status lines are read when the virtual thread runs.
        Thread.ofVirtual().name("alrarex log").start(() -> VoxelClient.LOGGER.info("{} | {}{}{}{}{} | {}",
                head, world.statsLine(), pacing,
                driver == null ? "" : " | " + driver.statusLine(), check,
                cache == null ? "" : " | " + cache.statsLine(), looksNow));
    }

    /** Streams the wanted set to the world one slice per frame and marks the draw set visible. */
    private void request(boolean installed) {
        if (RESELECT_EVERY_FRAME) {
            world.request(selection.missing(), LodSelector.Request::key, LodSelector.Request::distance, LodSelector.Request::visible, frame);
            world.markVisible(selection.draw(), frame);
            return;
        }
        // A refused slice is sent again before the cursor yields the next one.
        if (!requestPending) {
            // A refused slice stays in sendBuffer and requestPending stays true, so the next frame
            // sends exactly the same slice again instead of skipping it and taking the next one
            // from the cursor.
            cursor.next(sendBuffer);
        }
        // Send a non-empty slice, or an empty one once the refresh cadence is due.
        if (!sendBuffer.isEmpty() || frame - lastRequestFrame >= REQUEST_REFRESH_FRAMES) {
            // world.request returns false when it refuses the slice; only an accepted send moves
            // the refresh clock.
            requestPending = !world.request(sendBuffer, LodSelector.Request::key, LodSelector.Request::distance, LodSelector.Request::visible, frame);
            if (!requestPending) {
                lastRequestFrame = frame;
            }
        }
        // The buffer is cleared only after an accepted send; clearing it after a refusal would
        // drop the slice that is due to be sent again.
        if (!requestPending) {
            sendBuffer.clear();
        }
        // Re-mark the draw set visible on installs, and otherwise at the refresh cadence.
        if (installed || frame - lastVisibleFrame >= REQUEST_REFRESH_FRAMES) {
            long markStart = System.nanoTime();
            world.markVisible(selection.draw(), frame);
            FrameCosts.add(FrameCosts.VISIBLE, System.nanoTime() - markStart);
            lastVisibleFrame = frame;
        }
    }

    /**
     * Snapshots the camera and settings a selection pass needs.
     */
    private SelectionJobs.Input selectionInput(long nanos, CameraRenderState camera, Matrix4fc projection,
                                               int clearance, int radius, double split, boolean cull, double occluderDistance) {
        boolean pack = renderer instanceof VitrailLodRenderer;
        return SelectionJobs.Input.capture(frame, nanos, camera.pos.x, camera.pos.y, camera.pos.z,
                camera.viewRotationMatrix, projection, clearance, radius, split, reuse.turnMarginRadians(),
                residencyVersion, cull, occluderDistance,
                AutoFarDetail.farFactor(pack, settings.farDetailFactor(pack)),
                AutoFarDetail.farDistance(pack, settings.farDetailDistance(pack)));
    }

    private void install(SelectionJobs.Output output, boolean synchronous) {
        SelectionJobs.Input input = output.input();
        selection = output.selection();
        reuse.selected(input.frame(), input.nanos(), input.x(), input.y(), input.z(), input.viewRotation(),
                input.projection(), input.clearance(), input.radius(), input.split(), input.residencyVersion());
        culled = output.culled();
        installedCull = input.cull();
        installedOccluderDistance = input.occluderDistance();
        state.installedSplit = input.split();
        installedFarFactor = input.farFactor();
        installedFarDistance = input.farDistance();
        // The root tile level is derived from the radius the selection was made for.
        installedRoot = TileKey.rootLevel(input.radius());
        state.selectionInstalled = true;
        state.selectionX = input.x();
        state.selectionY = input.y();
        state.selectionZ = input.z();
        // The cursor restarts its plan from the new selection's missing tiles.
        cursor.newSelection(selection.missing(), output.fresh());
        telemetry.selectionInstalled(output, synchronous);
    }

    /** Applies the pacer's allowance to the background producers; without smoothing they are not limited. */
    private void pace() {
        // Integer.MAX_VALUE leaves the background producers uncapped.
        world.limitBackgroundProducers(pacer.smooth() ? pacer.allowed() : Integer.MAX_VALUE);
    }

    /**
     * The occluder distance handed to the horizon cull, grown with the
     * projection's half-angles; the Vitrail renderer keeps at least the vanilla
     * radius.
     */
    private double occluderDistance(Matrix4fc projection, int vanillaRadius) {
        // The half-angle tangents come from the projection's diagonal. The distance is the
        // eye-to-corner length of the frustum at depth 32: with both tangents at 1, 32 * sqrt(3)
        // is about 55.4 blocks.
        double tanX = 1.0 / Math.abs(projection.m00());
        double tanY = 1.0 / Math.abs(projection.m11());
        double distance = 32.0 * Math.sqrt(1 + tanX * tanX + tanY * tanY);
        if (renderer instanceof VitrailLodRenderer) {
            // Under Vitrail the occluder distance never drops below the vanilla radius.
            return Math.max(distance, vanillaRadius);
        }
        return distance;
    }

    /** Filters a draw list down to what the exact camera can see, memoised: the same list under the same matrix and camera position returns the previous result. */
    private List<TileKey> inExactFrustum(List<TileKey> tiles, Matrix4fc projection, CameraRenderState camera) {
        exactMatrix.set(projection).mul(camera.viewRotationMatrix);
        // The memo matches the input list by identity, so it only hits while the same installed
        // selection or cull result list is passed in again.
        if (tiles == frustumInput && exactMatrix.equals(frustumMatrix)
                && camera.pos.x == frustumX && camera.pos.y == frustumY && camera.pos.z == frustumZ) {
            return frustumOutput;
        }
        // Only box tests follow, so sphere tests are not enabled.
        exactFrustum.set(exactMatrix, false);
        // The list written now is always the one not returned last time, so the previous output
        // stays intact while the next one is built.
        ArrayList<TileKey> kept = frustumOutput == frustumLists[0] ? frustumLists[1] : frustumLists[0];
        kept.clear();
        int minY = level.getMinY();
        int maxY = level.getMaxY() + 1;
        for (TileKey key : tiles) {
            double ex = key.minBlockX() - camera.pos.x;
            double ez = key.minBlockZ() - camera.pos.z;
            double span = key.sizeBlocks();
            // The tile's full-height column, tested against the side planes only.
            int result = exactFrustum.intersectAab((float) ex, (float) (minY - camera.pos.y), (float) ez,
                        (float) (ex + span), (float) (maxY - camera.pos.y), (float) (ez + span), SIDE_PLANES);
            // With a plane mask, any other result means the box lies outside one of the tested
            // planes.
            if (result == FrustumIntersection.INSIDE || result == FrustumIntersection.INTERSECT) {
                kept.add(key);
            }
        }
        frustumInput = tiles;
        frustumMatrix.set(exactMatrix);
        frustumX = camera.pos.x;
        frustumY = camera.pos.y;
        frustumZ = camera.pos.z;
        frustumOutput = kept;
        return frustumOutput;
    }

    /** Horizontal distance from the camera to a tile's footprint. */
    private double near(TileKey key) {
        double x0 = key.minBlockX(), z0 = key.minBlockZ();
        double size = key.sizeBlocks();
        // Distance from a point to a square, zero when the camera stands over the tile. Example:
        // x0 = 0, size 512, camera x = 600 gives dx = max(-600, 88) = 88.
        double dx = Math.max(Math.max(x0 - state.cameraX, state.cameraX - (x0 + size)), 0);
        double dz = Math.max(Math.max(z0 - state.cameraZ, state.cameraZ - (z0 + size)), 0);
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Drains the workers' finished meshes into the renderer, then, once the
     * camera has been seen and residency is over budget, evicts the most
     * distant tiles first. The radius governor is updated afterwards.
     */
    private void upload(long maxBytes, long maxNanos) {
        long drainStart = System.nanoTime();
        int uploads = world.drainReadyChecked(maxBytes, maxNanos, mesh -> {
            boolean accepted = renderer.tryUpload(mesh);
            if (accepted) {
                occlusion.uploaded(mesh);
                beams.uploaded(mesh);
            }
            return accepted;
        });
        long evictStart = System.nanoTime();
        frameDrainNanos = evictStart - drainStart;
        int configured = settings.radiusBlocks();
        int radius = governor.radius(configured);
        // A one-element array acts as a counter the eviction callback can increment.
        int[] inside = {0};
        long budget = settings.residentBudgetBytes();
        // Eviction waits until a camera position is recorded, since near() measures from it.
        boolean over = !Double.isNaN(state.cameraX) && world.residentBytes() > budget;
        // Eviction goes down to 97% of the budget, leaving 3% headroom: a 4 GiB budget is evicted
        // down to about 3.88 GiB, so the next upload does not put residency straight back over.
        int evictions = !over ? 0 : world.evict((long) (budget * EVICT_TO), key -> -near(key), key -> {
            // Counts evictions within the governed radius; the governor takes this count as a sign
            // that the budget cannot hold that radius.
            if (near(key) < radius) {
                inside[0]++;
            }
            renderer.remove(key);
            occlusion.removed(key);
            beams.removed(key);
            recolouring.forget(key);
        });
        // A residency change bumps the version, which lets the reuse rules ask for a fresh
        // selection.
        if (uploads > 0 || evictions > 0) {
            // Uploads and evictions change what may be drawn.
            residencyVersion++;
        }
        if (governor.update(System.nanoTime(), state.cameraX, state.cameraZ, configured,
                minimumRadius, inside[0], state.lastMissing, renderer.residentBytes(), settings.residentBudgetBytes())) {
            int governedRadius = governor.radius(configured);
            // Blocks to chunks at 16 per chunk, e.g. 8192 blocks is 512 chunks; -1 clears the
            // limit line in the debug screen.
            LodStatus.setMemoryLimitedRadiusChunks(governor.limited() ? governedRadius / 16 : -1);
            VoxelClient.LOGGER.info(governor.limited()
                            ? "LOD mesh budget: radius limited to {} of {} chunks ({} MiB resident of {} MiB)"
                            : "LOD mesh budget: radius back to {} of {} chunks ({} MiB resident of {} MiB)",
                    governedRadius / 16, configured / 16, renderer.residentBytes() >> 20,
                    settings.residentBudgetBytes() >> 20);
        }
        frameEvictNanos = System.nanoTime() - evictStart;
    }

    /** Updates the beacon beams and hands the renderer the changed set; a beam vanilla draws itself is left out. */
    private void updateBeams(double cameraX, double cameraZ, int vanillaRadius, int radius) {
        List<BeamMesh> changed = beams.frame(cameraX, cameraZ, radius, (beam, distance) -> {
            VanillaBeams.State state = vanillaBeams.state(level, vanillaRadius, beam, distance);
            vanillaBeams.log(beam, distance, state);
            return state.drawnByVanilla();
        });
        if (changed != null) {
            renderer.setBeams(changed);
        }
    }

    /**
     * Per-tick chores: uploads for the renderer that streams on the tick, the
     * stream state for the renderer, renewing tiles the renderer wants rebuilt,
     * and the Vitrail fallback check.
     */
    void tick() {
        if (uploadsOnTick) {
            // Ticks are fewer than frames, so each tick upload gets four times the byte budget and
            // twice the time budget of a frame.
            upload(settings.uploadBytesPerFrame() * 4, settings.uploadNanosPerFrame() * 2);
        }
        // -1 tells the renderer nothing has been drawn yet, so the missing count carries no
        // meaning.
        renderer.streamState(state.lastDrawn > 0 ? state.lastMissing : -1, world.lastDrainCut());
        List<TileKey> rebuilds = renderer.takeRebuilds();
        if (!rebuilds.isEmpty()) {
            world.renew(rebuilds);
        }
        // The fallback check starts only once the session has drawn tiles, so an empty early frame
        // is not taken as Vitrail declining.
        if (renderer instanceof VitrailLodRenderer vitrail && state.lastDrawn > 0) {
            vitrailFallback.tick(VitrailLodRenderer.packActive(), vitrail.drewLastFrame());
        }
    }

    /** Whether the Vitrail fallback check concluded that Vitrail declined to draw. */
    boolean vitrailDeclined() {
        return vitrailFallback.declined();
    }

    /** Whether LOD is enabled, no seen-terrain cache is in use and the view is covered. */
    boolean refinementReady() {
        return observed == null && settings.enabled() && benchCoverage().ready();
    }

    /** Residency facts for bench harnesses. */
    BenchReadiness.Status benchCoverage() {
        return readiness.coverage();
    }

    /** Scene-quiet facts for bench harnesses. */
    BenchReadiness.Status benchQuiet() {
        return readiness.quiet();
    }

    /** Point-in-time frame facts for the bench monitor. */
    Map<String, Object> snapshot() {
        return telemetry.snapshot(settings);
    }

    @Override
    public void close() {
        LodStatus.setFullCoverage(false);
        LodStatus.setMemoryLimitedRadiusChunks(-1);
        // Detaching the listener first keeps new chunks from reaching a session that is shutting
        // down.
        intake.setListener(null);
        // Stop selection jobs before the state they read is released.
        jobs.close();
        ClientNetworking.closeRemote(parts.remote());
        imports.close();
        // The world is quiesced first; the seen-terrain cache is flushed while
        // the store is still open; then the store and last the renderer.
        try {
            world.close();
        } finally {
            try {
                if (observed != null) {
                    flushObserved();
                }
            } finally {
                try {
                    store.close();
                } finally {
                    renderer.close();
                    if (parts.observedWorld() != null) {
                        ObservedCaches.closed(parts.observedWorld(),
                                level.dimension().identifier().toString(), state.cameraX, state.cameraZ);
                    }
                }
            }
        }
        // Counts threads whose name has the worker prefix, so the close line shows whether any
        // worker outlived the session.
        long workersAlive = Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().startsWith("alrarex lod "))
                .count();
        TileCache cache = parts.cache();
        VoxelClient.LOGGER.info("LOD session closed for {} ({} chunk snapshots of another dimension dropped, {} LOD worker threads alive, {})",
                level.dimension().identifier(), parts.foreignSnapshots().get(), workersAlive,
                cache == null ? "memory store" : cache.statsLine());
    }

    /** Writes the seen-terrain cache at close, within a bounded time. */
    private void flushObserved() {
        ObservedCaches.Flushed flushed = ObservedCaches.flush(observed, exact, OBSERVED_FLUSH_NANOS);
        VoxelClient.LOGGER.info("Observed LOD cache at close: {} tiles written, {} unchanged, {} left for lack of time ({} ms); {}",
                flushed.written(), flushed.unchanged(), flushed.left(), flushed.nanos() / 1_000_000,
                observed.statsLine());
    }

    /** Whether the server's LOD answer changed since the session was opened with one. */
    boolean wantsReopen() {
        ServerLods openedWith = parts.openedWith();
        if (openedWith == null) {
            return false;
        }
        ServerLods now = ClientNetworking.serverLods();
        // A still pending answer is not a change.
        return now != ServerLods.PENDING && now != openedWith;
    }
}
