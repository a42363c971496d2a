/*
 * When the vitrailTest property is set and Vitrail is loaded without Distant Horizons, install
 * registers one harness: select runs at the start of each main level render and tick at the end of
 * each client tick. select asks the LodSelector which tiles to draw and which are missing,
 * publishes the missing list and hands the draw list with a camera frame to the renderer. tick
 * creates the renderer lazily, uploads meshes that workers finished, then queues meshing of
 * missing tiles onto the pool up to maxInFlight. Any exception sets failed, which stops both
 * callbacks for good, and close shuts down the workers and the renderer.
 */
package dev.alrarex.render.vitrail.dev;

import dev.alrarex.VoxelClient;
import dev.alrarex.lod.LodSelector;
import dev.alrarex.lod.SyntheticTiles;
import dev.alrarex.lod.TileKey;
import dev.alrarex.lod.TileMesh;
import dev.alrarex.lod.TileMesher;
import dev.alrarex.render.LodFrame;
import dev.alrarex.render.vitrail.VitrailBridge;
import dev.alrarex.render.vitrail.VitrailLodRenderer;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelTerrainRenderContext;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Multi-tile test ring for the Vitrail LOD renderer. Tiles the selector reports as missing are
 * meshed from synthetic data on worker threads and uploaded on the client tick.
 *
 * <p>Enabled with {@code -Dalrarex.vitrailTest=true}; needs Vitrail without Distant Horizons.
 */
public final class VitrailDev {
    /** LOD ring radius in blocks. */
    static final int LOD_RADIUS_BLOCKS = 4_096;

    /**
     * Near and far distances put into every LodFrame built in select; the far value, 10,240, lies
     * beyond LOD_RADIUS_BLOCKS.
     */
    private static final float LOD_NEAR = 16f;
    private static final float LOD_FAR = 10_240f;

    /** Finished meshes uploaded per client tick at most. */
    private static final int UPLOADS_PER_TICK = 24;

    private final LodSelector selector = new LodSelector(2.0, -64, 320);
    private final Matrix4f viewProjection = new Matrix4f();
    private final ExecutorService workers;
    private final int maxInFlight;
    /**
     * Keys queued or being meshed; only tick touches it, on the client thread, so a plain HashSet
     * works, and a key leaves it only when its result is polled from built.
     */
    private final Set<TileKey> inFlight = new HashSet<>();
    /**
     * Worker threads add results and the client tick polls them, so this queue must be concurrent.
     */
    private final Queue<Built> built = new ConcurrentLinkedQueue<>();
    /**
     * Each worker thread gets its own TileMesher, so no mesher is shared between threads.
     */
    private final ThreadLocal<TileMesher> meshers = ThreadLocal.withInitial(TileMesher::new);

    /**
     * Written by select on the render thread and read by tick; volatile so tick sees the latest
     * list, and the empty start means nothing is requested before the first frame.
     */
    private volatile List<LodSelector.Request> missing = List.of();
    private VitrailLodRenderer renderer;
    private boolean failed;
    private long frames;
    private int lastDrawCount;
    private boolean reportedComplete;

    /**
     * As built in tick, either mesh or error is set, never both.
     */
    private record Built(TileKey key, TileMesh mesh, RuntimeException error) {}

    private VitrailDev() {
        // Leaves two cores free but keeps at least one thread: 8 cores give 6 threads and 12 tiles
        // in flight, 2 cores give 1 thread and 2.
        int threads = Math.max(1, Runtime.getRuntime().availableProcessors() - 2);
        this.workers = Executors.newFixedThreadPool(threads, (runnable) -> {
            Thread thread = new Thread(runnable, "alrarex vitrail test tiles");
            thread.setDaemon(true);
            return thread;
        });
        maxInFlight = threads * 2;
    }

    /** Starts what the properties ask for; true when the test ring draws the LODs in place of the LOD client. */
    public static boolean install() {
        FabricLoader loader = FabricLoader.getInstance();
        boolean vitrail = loader.isModLoaded("vitrail");
        VitrailDev active = null;
        if (Boolean.getBoolean("alrarex.vitrailTest")) {
            if (vitrail && !loader.isModLoaded("distanthorizons")) {
                VitrailBridge.enable();
                VitrailDev harness = new VitrailDev();
                LevelRenderEvents.START_MAIN.register(harness::select);
                ClientTickEvents.END_CLIENT_TICK.register(harness::tick);
                ClientLifecycleEvents.CLIENT_STOPPING.register(harness::close);
                active = harness;
            } else {
                VoxelClient.LOGGER.warn(
                    "-Dalrarex.vitrailTest=true needs Vitrail without Distant Horizons");
            }
        }
        // The FPS sample is independent of the test flag; scene is an effectively final copy for
        // the lambda, and describe is appended only when a harness exists.
        if (Boolean.getBoolean("alrarex.sampleFps")) {
            VitrailDev scene = active;
            DevFpsSample.install(() -> "vitrail=" + vitrail + ", vitrailTest=" + (scene != null)
                + (scene == null ? "" : ", " + scene.describe()));
        }
        DevView.install();
        VitrailCompare.install();
        return active != null;
    }

    /** Suffix for the DevFpsSample line: is anything actually drawing? */
    private String describe() {
        VitrailLodRenderer current = renderer;
        if (current == null) {
            return "renderer not created";
        }
        // Shifting by 20 turns bytes into whole MiB, rounding down: 3,500,000 bytes shows as 3.
        return "LOD drawn by pack=" + current.drewLastFrame()
            + ", tiles drawn " + lastDrawCount
            + ", resident " + (current.residentBytes() >> 20) + " MiB";
    }

    private void select(LevelTerrainRenderContext context) {
        // Nothing is selected until tick has created the renderer, and nothing after a failure.
        if (renderer == null || failed) {
            return;
        }
        CameraRenderState camera = context.levelState().cameraRenderState;
        if (camera == null || !camera.initialized || camera.pos == null) {
            return;
        }
        // Projection times view rotation only; the camera position goes to the selector
        // separately.
        viewProjection.set(camera.projectionMatrix).mul(camera.viewRotationMatrix);
        // Render distance in chunks times 16 gives blocks, e.g. 12 chunks give 192.
        int vanilla = Minecraft.getInstance().options.getEffectiveRenderDistance() * 16;
        LodSelector.Selection selection = selector.select(
            camera.pos.x, camera.pos.y, camera.pos.z, viewProjection,
            vanilla, LOD_RADIUS_BLOCKS, renderer::isResident);
        // Kept for describe and the completion log line.
        lastDrawCount = selection.draw().size();
        missing = selection.missing();
        // frames++ numbers each frame; a nonzero count tells tick that at least one selection has
        // happened.
        renderer.setFrame(new LodFrame(
            frames++, camera.pos.x, camera.pos.y, camera.pos.z,
            camera.viewRotationMatrix, camera.projectionMatrix,
            0, 0, LOD_NEAR, LOD_FAR, vanilla, LOD_RADIUS_BLOCKS,
            new Vector4f(0f, 0f, 0f, 1f), vanilla, (float) LOD_RADIUS_BLOCKS,
            new Vector3f(0f, 1f, 0f), 1.0f), selection.draw());
    }

    private void tick(Minecraft client) {
        if (failed || client.level == null) {
            return;
        }
        try {
            if (renderer == null) {
                // Created on the first tick with a level, so select returns early until then.
                renderer = VitrailLodRenderer.create();
            }
            // At most 24 uploads per tick; the rest stay queued for later ticks.
            for (int uploads = 0; uploads < UPLOADS_PER_TICK; uploads++) {
                Built result = built.poll();
                if (result == null) break;
                inFlight.remove(result.key());
                if (result.error() != null) {
                    // Rethrowing a worker's error reaches the catch below and stops the harness.
                    throw result.error();
                }
                renderer.upload(result.mesh());
            }
            // Copies one snapshot of missing, since select may replace the field at any time.
            Queue<LodSelector.Request> requests = new ArrayDeque<>(missing);
            while (inFlight.size() < maxInFlight && !requests.isEmpty()) {
                TileKey key = requests.poll().key();
                // Skips tiles already resident, and inFlight.add returning false skips tiles
                // already queued.
                if (!renderer.isResident(key) && inFlight.add(key)) {
                    workers.execute(() -> {
                        try {
                            // The mesh, or the exception it threw, goes back through built for the
                            // client tick to handle.
                            built.add(new Built(key, meshers.get().mesh(SyntheticTiles.tile(key, 1L)), null));
                        } catch (RuntimeException error) {
                            built.add(new Built(key, null, error));
                        }
                    });
                }
            }
            // Logs once, after at least one frame, when nothing is missing and nothing is in
            // flight.
            if (!reportedComplete && frames > 0L && missing.isEmpty() && inFlight.isEmpty()) {
                reportedComplete = true;
                VoxelClient.LOGGER.info(
                    "Vitrail test ring complete: {} tiles drawn this frame, {} MiB resident, LOD radius {} blocks, vanilla radius {} blocks",
                    lastDrawCount, renderer.residentBytes() >> 20, LOD_RADIUS_BLOCKS,
                    client.options.getEffectiveRenderDistance() * 16);
            }
        } catch (Exception error) {
            // From here on select and tick both return early; the renderer is only released by
            // close.
            failed = true;
            VoxelClient.LOGGER.error("Vitrail test harness stopped", error);
        }
    }

    private void close(Minecraft client) {
        // shutdownNow interrupts running tasks and drops queued ones; results left in built are
        // never uploaded.
        workers.shutdownNow();
        if (renderer != null) {
            renderer.close();
        }
        renderer = null;
    }
}
