package dev.alrarex.client;

import dev.alrarex.VoxelClient;
import dev.alrarex.compat.RefinementPlatform;
import dev.alrarex.config.ConfigStore;
import dev.alrarex.dev.BenchReadiness;
import dev.alrarex.dev.BenchStats;
import dev.alrarex.lod.source.TextureColors;
import dev.alrarex.net.client.ClientNetworking;
import dev.alrarex.render.metal.MetalFrameHooks;
import dev.alrarex.render.vitrail.VitrailBridge;
import dev.alrarex.render.vitrail.VitrailLodRenderer;
import dev.alrarex.world.ChunkIntake;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelTerrainRenderContext;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Matrix4fc;

/**
 * Client-side LOD rendering: opens a LOD session for the loaded {@link ClientLevel}, drives it every
 * frame and tick, and manages the world's LOD disk cache.
 */
public final class LodClient {
    /** Settings that force rebuilding the session. Everything else applies live (see {@code LodSession#apply}). */
    private static final Set<String> RELOAD_KEYS = Set.of(
            "useSavedChunks", "exactGeneration", "generationThreads", "tintLevels");

    /**
     * Set once in register; the static entry points do nothing while it is null.
     */
    private static LodClient instance;

    private final ChunkIntake intake;
    /** The current settings, replaced whenever the config store reports a change. */
    private LodSettings settings;
    private LodSession session;
    /** True once a fatal error disabled LOD; logged once, not per frame. */
    private boolean failed;
    /** The level whose renderer failed and was closed; rendering stays off it until the level or a
     * LOD setting changes. */
    private WeakReference<ClientLevel> rendererFailedLevel = new WeakReference<>(null);
    /** Whether Vitrail carries this client's LOD frames; otherwise they go to the Metal renderer. */
    private boolean useVitrail;
    private boolean vitrailInstalled;
    /** A setting that forces a rebuild changed; reopened when the settings screen closes. */
    private boolean reloadPending;

    /** Completes when the on-disk LOD cache has finished clearing. */
    private CompletableFuture<Void> clearing = CompletableFuture.completedFuture(null);
    /** The level whose session was last closed; passed to the next open so it knows it reopens the same level. */
    private WeakReference<ClientLevel> lastClosedLevel = new WeakReference<>(null);
    /** The resource-reload count whose recolouring has already been handled. */
    private int handledReloads;

    private LodClient(ChunkIntake intake, LodSettings settings) {
        this.intake = intake;
        this.settings = settings;
    }

    public static void register(ChunkIntake intake, ConfigStore config) {
        LodClient client = new LodClient(intake, config.settings());
        instance = client;
        if (!client.settings.enabled()) VoxelClient.LOGGER.info("LOD rendering is off in the settings");
        FrameCosts.install();
        AutoFarDetail.install();
        FabricLoader loader = FabricLoader.getInstance();
        if (loader.isModLoaded("vitrail") && !loader.isModLoaded("distanthorizons")) {
            // Vitrail carries the LODs only when Distant Horizons is not loaded.
            client.useVitrail = VitrailBridge.hooksReady();
            // Records that Vitrail is present even when its hooks are not ready; hooksReady is
            // checked again when LOD is enabled.
            client.vitrailInstalled = true;
            if (client.settings.enabled()) VitrailBridge.enable();
            VoxelClient.LOGGER.info(client.useVitrail
                    ? "Vitrail found: LODs go to the shader pack first, Metal when no pack draws them"
                    : "Vitrail found, but not every draw hook applied: LODs go to Metal while no pack is loaded");
        }
        config.addListener(client::settingsChanged);
        // The intake gets null while the level's looks are not ready yet.
        intake.setColorSource(level -> {
            ClientLooks looks = ClientLooks.forLevel(Minecraft.getInstance(), level);
            return looks.ready() ? looks.buildColors() : null;
        });

        LevelRenderEvents.START_MAIN.register((LevelRenderEvents.StartMain) client::beforeTerrain);
        // Level changes and session teardown are checked once a tick, on the client thread.
        ClientTickEvents.END_CLIENT_TICK.register(minecraft -> {
            // Compared against a count, so several reloads between two ticks are handled once.
            if (ResourceReloads.count() != client.handledReloads) {
                client.handledReloads = ResourceReloads.count();
                client.resourcesReloaded(minecraft);
            }
            // Without a level, the looks are closed as well; a level change closes only the
            // session.
            if (minecraft.level == null) {
                client.closeSession();
                ClientLooks.closeCurrent();
            } else if (client.session != null && client.session.level() != minecraft.level) {
                client.closeSession();
            } else if (client.session != null) {
                client.session.tick();
                // The session is null after this teardown, so the checks below must not run.
                if (client.closeIfRendererFailed()) return;
                if (client.session.vitrailDeclined()) {
                    VoxelClient.LOGGER.info("No shader pack draws the LODs; switching this world to the Metal renderer");
                    // Cleared before the close so that the session reopened next frame goes to
                    // Metal.
                    client.useVitrail = false;
                    client.closeSession();
                } else if (client.session.wantsReopen()) {
                    VoxelClient.LOGGER.info("The server's LOD support changed ({}); reopening the LOD session",
                            ClientNetworking.statusLine());
                    // Reopening happens next frame through the usual path.
                    client.closeSession();
                }
            }
        });
        ClientLifecycleEvents.CLIENT_STOPPING.register(minecraft -> {
            RefinementPlatform.close();
            client.closeSession();
            ClientLooks.closeCurrent();
        });
        BenchStats.register(new BenchStats() {
            @Override public String name() { return "lod"; }
            @Override public Map<String, Object> snapshot() {
                LodSession current = client.session;
                // The current session's report, or a small off flag when no session is running.
                return current != null ? current.snapshot() : Map.<String, Object>of("active", false);
            }
        });
        BenchStats.register(new BenchStats() {
            @Override public String name() { return "blockRefinement"; }
            @Override public Map<String, Object> snapshot() { return RefinementPlatform.stats(); }
        });
        // "lod" waits for the session's coverage; "lodQuiet" then waits for the session to settle.
        BenchReadiness.register(new BenchReadiness() {
            @Override
            public String name() { return "lod"; }
            @Override
            public BenchReadiness.Status check() {
                // Reports ready whenever no LODs will be drawn, so the benchmark does not wait for
                // coverage that never comes.
                if (!client.settings.enabled()) return BenchReadiness.Status.ready("LODs off");
                if (client.failed) return BenchReadiness.Status.ready("LOD client failed: no LODs are drawn");
                if (client.rendererFailed(Minecraft.getInstance())) {
                    return BenchReadiness.Status.ready("LOD renderer failed: no LODs are drawn");
                }
                LodSession current = client.session;
                if (current == null) return BenchReadiness.Status.waiting("no LOD session yet");
                return current.benchCoverage();
            }
        });
        BenchReadiness.register(new BenchReadiness() {
            @Override
            public String name() { return "lodQuiet"; }
            @Override
            public BenchReadiness.Status check() {
                if (!client.settings.enabled() || client.failed
                        || client.rendererFailed(Minecraft.getInstance())) {
                    return BenchReadiness.Status.ready("no LODs");
                }
                LodSession current = client.session;
                if (current == null) return BenchReadiness.Status.waiting("no LOD session yet");
                return current.benchQuiet();
            }
            @Override
            public int patienceSeconds() { return 60; }

        });
    }

    /** Recolours the LODs after a resource reload: the texture colours are recomputed and, when they
     * changed, the intake and the open session pick them up without rebuilding the session. */
    private void resourcesReloaded(Minecraft minecraft) {
        TextureColors textures;
        try {
            // The reload count is already taken, so a failure here is not retried until the next
            // reload.
            textures = TextureColors.compute(minecraft);
        } catch (RuntimeException error) {
            VoxelClient.LOGGER.warn("LOD texture colours could not be computed after a resource reload", error);
            return;
        }
        ClientLooks looks = ClientLooks.current();
        // Nothing is recoloured without a level or looks; the computed colours are dropped.
        if (minecraft.level == null || looks == null) return;
        if (!looks.recolour(textures)) return;
        intake.refreshColors();
        if (session != null) {
            session.recolour(looks.epoch());
        } else {
            VoxelClient.LOGGER.info("LOD colours follow the resource packs (epoch {}); no LOD session is open",
                    looks.epoch());
        }
    }

    /**
     * Applies a settings change. Live values are handed to the session; a change to one of
     * {@link #RELOAD_KEYS} reopens the session when the settings screen closes. Vitrail's provider flag
     * follows {@code enabled}.
     */
    private void settingsChanged(LodSettings previous, LodSettings next, Set<String> changed) {
        settings = next;
        // Any setting change clears the per-level failure, so the renderer is tried again.
        rendererFailedLevel = new WeakReference<>(null);
        if (changed.contains("enabled")) {
            if (next.enabled()) {
                // The only place failed is cleared: a fatal error lasts until LOD is switched off
                // and on again.
                failed = false;
                if (vitrailInstalled) {
                    // Hooks are checked again, since they may have applied since register.
                    useVitrail = VitrailBridge.hooksReady();
                    VitrailBridge.enable();
                }
            } else {
                closeSession();
                if (vitrailInstalled) VitrailBridge.disable();
            }
        }
        if (session == null) return; // reloadPending only matters once a session exists
        session.apply(next);
        // Only set while a session exists; closeSession clears it again.
        for (String key : changed) if (RELOAD_KEYS.contains(key)) reloadPending = true;
    }

    /** The settings screen closed: apply any reload-gated change now. */
    public static void settingsScreenClosed() {
        LodClient client = instance;
        if (client == null) return;
        // Cleared even while no session exists, so no stale flag rebuilds a later session.
        if (!client.reloadPending) return;
        client.reloadPending = false;
        if (client.session != null) {
            VoxelClient.LOGGER.info("LOD settings changed that need a reload; reopening the LOD session from the cache");
            client.closeSession(); // reopens on the next frame through the usual path
        }
    }

    /** What the renderer does with a frame: nothing, hand off to Vitrail, or draw here. */
    enum FrameStep { SKIP, HAND_BACK_TO_VITRAIL, RUN }

    /** The per-frame path decision. Yielding to a shader pack takes precedence over a level's failure
     * mark, so terrain still returns to Vitrail on a level whose renderer already failed. */
    static FrameStep frameStep(boolean ready, boolean levelMarkedFailed, boolean metalMustYieldToPack) {
        if (!ready) return FrameStep.SKIP;
        // Checked before the failure mark, so a failed level can still go back to Vitrail.
        if (metalMustYieldToPack) return FrameStep.HAND_BACK_TO_VITRAIL;
        return levelMarkedFailed ? FrameStep.SKIP : FrameStep.RUN;
    }

    /** Per-frame entry, driven by {@code LevelRenderEvents.START_MAIN}. No-op
     * unless LOD rendering is enabled and a world is loaded. */
    private void beforeTerrain(LevelTerrainRenderContext context) {
        Minecraft minecraft = Minecraft.getInstance();
        // Checked every frame as well, because the tick check runs only once a tick.
        if (session != null && session.level() != minecraft.level) closeSession();
        closeIfRendererFailed();

        // No session opens while the disk cache is being cleared.
        boolean ready = settings.enabled() && !failed && minecraft.level != null && clearing.isDone();
        // A shader pack became active while Metal draws the LODs: hand them back to Vitrail.
        boolean metalMustYieldToPack = ready && vitrailInstalled && !useVitrail && VitrailLodRenderer.packActive();
        FrameStep step = frameStep(ready, rendererFailed(minecraft), metalMustYieldToPack);
        if (step == FrameStep.SKIP) return;
        if (step == FrameStep.HAND_BACK_TO_VITRAIL) {
            VoxelClient.LOGGER.info("A shader pack is loaded; LODs go back to Vitrail");
            useVitrail = true;
            // Vitrail may carry this level now even if this level's renderer failed before, so the
            // failure mark must not keep it skipped.
            rendererFailedLevel = new WeakReference<>(null);
            // The session is reopened below in this same frame, now for Vitrail.
            closeSession();
        }
        if (session == null) {
            try {
                // The last argument is true only when this is the level whose session was closed
                // last.
                session = LodSession.open(minecraft, minecraft.level, intake, ClientLooks.current(), settings,
                        context.gameRenderer().mainRenderTarget(), useVitrail,
                        minecraft.level == lastClosedLevel.get());
            } catch (Exception | LinkageError error) {
                // Linkage errors included on purpose: the failure would otherwise recur every frame.
                failed = true;
                VoxelClient.LOGGER.error("LOD rendering disabled: the session could not start", error);
                return;
            }
            // A null session is retried on the next frame.
            if (session == null) return;
        }
        try {
            long start = System.nanoTime();
            long cpuStart = FrameCosts.threadCpuNanos();
            CameraRenderState refinementCamera = context.levelState().cameraRenderState;
            if (refinementCamera != null && refinementCamera.pos != null) {
                RefinementPlatform.camera(refinementCamera.pos.x, refinementCamera.pos.z);
            }
            session.frame(minecraft, context);
            if (RefinementPlatform.enabled()) {
                // The LOD near plane stretched to the frustum's corner distance, plus a margin.
                Matrix4fc projection = MetalFrameHooks.levelProjection(
                        context.levelState().cameraRenderState.projectionMatrix);
                // The distance to the near plane's corner is 32 times sqrt(1 + 1/m00² + 1/m11²).
                // With m00 = m11 = 1 it is about 55.4, and 71.4 with the margin.
                float near = (float) (32.0 * Math.sqrt(
                        1.0 + 1.0 / (projection.m00() * projection.m00())
                            + 1.0 / (projection.m11() * projection.m11())) + 16.0);
                RefinementPlatform.coverage(session.refinementReady(), near);
            }
            // Wall time and thread CPU time are recorded only for a frame that finishes without
            // throwing.
            FrameCosts.add(FrameCosts.LOD, System.nanoTime() - start);
            FrameCosts.add(FrameCosts.OURS_CPU,
                    FrameCosts.threadCpuNanos() - cpuStart);
        } catch (RuntimeException error) {
            // Unlike a renderer failure, a frame error disables LOD on every level.
            failed = true;
            VoxelClient.LOGGER.error("LOD rendering disabled after a frame error", error);
            closeSession();
        }
    }

    private boolean rendererFailed(Minecraft minecraft) {
        // Compared by identity; false once the marked level has been collected.
        return minecraft.level != null && rendererFailedLevel.get() == minecraft.level;
    }

    /** Logs a renderer failure reported by the session, marks its level and closes the session. The
     * disable is per level: rejoining or changing a LOD setting retries. Returns true when the session
     * was just torn down. */
    private boolean closeIfRendererFailed() {
        LodSession current = session;
        String reason = current == null ? null : current.rendererFailure();
        if (reason == null) return false;
        VoxelClient.LOGGER.error("LOD renderer failed ({}); closing the LOD session and stopping its workers. No LODs are drawn in this world until a setting changes or you rejoin.", reason);
        // The level is marked before the close, so later frames skip it.
        rendererFailedLevel = new WeakReference<>(current.level());
        closeSession();
        return true;
    }

    /** Clears refinement coverage and closes the session; the next frame opens a new one. */
    private void closeSession() {
        // Coverage and the reload flag are cleared even when no session is open.
        RefinementPlatform.clearCoverage();
        reloadPending = false; // the session it applied to is gone
        if (session == null) return;
        LodSession closing = session;
        // Cleared before close, so a close that throws still leaves no session and is not retried.
        session = null;
        lastClosedLevel = new WeakReference<>(closing.level());
        try {
            closing.close();
        } catch (RuntimeException error) {
            VoxelClient.LOGGER.warn("LOD session did not close cleanly", error);
        }
    }

    /** Client LOD block for the F3 screen: transport status always, then the LOD state or the
     * session's own lines. */
    public static void debugLines(List<String> out) {
        LodClient client = instance;
        if (client == null) return;
        out.add(ClientNetworking.statusLine());
        String remote = ClientNetworking.remoteLine();
        if (remote != null) out.add(remote);
        if (!client.settings.enabled()) {
            out.add("LOD: off in the settings");
        } else if (client.failed) {
            out.add("LOD: disabled after an error (see the log)");
        } else if (client.rendererFailed(Minecraft.getInstance())) {
            out.add("LOD: renderer failed (see the log); change a LOD setting or rejoin to try again");
        } else if (client.session == null) {
            out.add(client.clearing.isDone() ? "LOD: no session" : "LOD: clearing the disk cache");
        } else {
            client.session.debugLines(out);
        }
    }

    /** Grey boxes behind the holes in the LOD mesh (diagnostic); -1 without a session. */
    public static int missingTiles() {
        LodClient client = instance;
        return client == null || client.session == null ? -1 : client.session.missingTiles();
    }

    /** The world cache directory for the current level, or {@code null} when none is active. */
    public static Path worldCacheDirectory() {
        Minecraft minecraft = Minecraft.getInstance();
        Path singleplayer = LodSession.worldCacheDirectory(minecraft);
        // Falls back to the observed cache's directory when there is no singleplayer one.
        return singleplayer != null ? singleplayer : ObservedCaches.worldDirectory(minecraft);
    }

    /** Whether the current target's cache accumulates from observation rather than generation. */
    public static boolean observedCache() {
        return ObservedCaches.worldDirectory(Minecraft.getInstance()) != null;
    }

    /** The observed cache's budget on disk: 2 GiB. */
    public static long observedCacheCapBytes() {
        // 2 GiB is 2^31 bytes.
        return 2147483648L;
    }

    /** Bytes on disk for the world cache, measured off the render thread. Resolves -1 when the cache
     * could not be identified. */
    public static CompletableFuture<Long> worldCacheBytes() {
        Path dir = worldCacheDirectory();
        if (dir == null) return CompletableFuture.completedFuture(-1L);
        CompletableFuture<Long> result = new CompletableFuture<>();
        // Size only after any pending clear finishes, so the walk does not race the delete.
        LodClient client = instance;
        // whenComplete also runs after a failed clear, so a size is still reported.
        CompletableFuture<Void> after = client == null ? CompletableFuture.completedFuture(null) : client.clearing;
        after.whenComplete((v, clearError) -> Thread.ofVirtual().name("alrarex cache size").start(() -> {
            try {
                result.complete(directorySize(dir));
            } catch (IOException | RuntimeException error) {
                result.completeExceptionally(error);
            }
        }));
        return result;
    }

    /** Deletes the current world's LOD disk cache on a virtual thread, after closing the session. */
    public static CompletableFuture<Void> clearWorldCache() {
        Path dir = worldCacheDirectory();
        LodClient client = instance;
        if (dir == null || client == null) return CompletableFuture.completedFuture(null);
        // Concurrent calls share the one clear that is already running.
        if (!client.clearing.isDone()) return client.clearing; // clear already in progress
        // The session is closed before clearing is replaced, and beforeTerrain waits on clearing,
        // so no session reopens during the delete.
        client.closeSession();
        CompletableFuture<Void> done = new CompletableFuture<>();
        client.clearing = done;
        // Observed caching: let its writer go idle first so the delete does not race its writes.
        CompletableFuture<Void> before = observedCache()
                ? ObservedCaches.idle() : CompletableFuture.completedFuture(null);
        // The delete starts even if waiting for the observed writer failed.
        before.whenComplete((v, e) -> Thread.ofVirtual().name("alrarex cache clear").start(() -> {
            try {
                // Look data survives the clear.
                long bytes = directorySize(dir);
                deleteTilesKeepingLooks(dir);
                VoxelClient.LOGGER.info("LOD cache cleared: {} ({} MiB)", dir, bytes >> 20);
                done.complete(null);
            } catch (IOException | RuntimeException error) {
                VoxelClient.LOGGER.warn("LOD cache could not be cleared completely: {}", dir, error);
                done.completeExceptionally(error);
            }
        }));
        return done;
    }

    /** Total bytes of the files under {@code dir}, best effort: a file that cannot be visited is
     * skipped rather than failing the size. */
    public static long directorySize(Path dir) throws IOException {
        // A missing path or a file counts as 0.
        if (!Files.isDirectory(dir)) return 0;
        AtomicLong total = new AtomicLong();
        Files.walkFileTree(dir, new SimpleFileVisitor<>() {
            @Override public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                // Only files add to the total; directories themselves add nothing.
                total.addAndGet(attrs.size());
                return FileVisitResult.CONTINUE;
            }
            @Override public FileVisitResult visitFileFailed(Path file, IOException error) {
                return FileVisitResult.CONTINUE;
            }
        });
        return total.get();
    }

    /** Deletes everything in {@code dir} except the entries whose names start with {@code looks}. */
    static void deleteTilesKeepingLooks(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> children = Files.list(dir)) {
            for (Path child : (Iterable<Path>) children::iterator) {
                String name = child.getFileName().toString();
                // Only top-level names are checked; inside a deleted directory, entries named
                // looks go too.
                if (name.startsWith("looks")) continue;
                if (Files.isDirectory(child)) {
                    deleteTree(child);
                } else {
                    Files.deleteIfExists(child);
                }
            }
        }
    }

    /** Recursively deletes a directory tree; a concurrently-removed file is not an error. */
    public static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        Files.walkFileTree(dir, new SimpleFileVisitor<>() {
            @Override public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.deleteIfExists(file);
                return FileVisitResult.CONTINUE;
            }

            @Override public FileVisitResult visitFileFailed(Path file, IOException error) throws IOException {
                // A file removed during the walk is skipped; any other error stops the delete.
                if (error instanceof NoSuchFileException) return FileVisitResult.CONTINUE;
                throw error;
            }

            @Override public FileVisitResult postVisitDirectory(Path d, IOException error) throws IOException {
                if (error != null) throw error;
                // A directory is removed after its contents, and dir itself goes last.
                Files.deleteIfExists(d);
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
