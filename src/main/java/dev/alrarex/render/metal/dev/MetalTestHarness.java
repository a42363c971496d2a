/*
 * Drives the Metal LOD renderer from two level-render hooks and a stopping hook. Before terrain it
 * selects tiles around the camera, meshes missing synthetic tiles on a daemon pool, uploads a
 * bounded number per frame and hands the renderer a frame. After the main pass it advances a
 * staged script: it waits until the ring is resident, resizes the window, lets it settle, then
 * steps through each pose (place, rotate, settle, measure, report, screenshot) and logs
 * completion. The two hooks share state: residentSince gates the script, and the current pose
 * picks culling, depth handling and whether LODs are drawn. Finished meshes cross threads only
 * through the concurrent queue, while requested and pending are touched only on the render thread.
 */
package dev.alrarex.render.metal.dev;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import dev.alrarex.VoxelClient;
import dev.alrarex.client.FrameFog;
import dev.alrarex.config.LodConfig;
import dev.alrarex.lod.LodSelector;
import dev.alrarex.lod.SyntheticTiles;
import dev.alrarex.lod.TileKey;
import dev.alrarex.lod.TileMesh;
import dev.alrarex.lod.TileMesher;
import dev.alrarex.render.LodFog;
import dev.alrarex.render.LodFrame;
import dev.alrarex.render.metal.MetalFrameHooks;
import dev.alrarex.render.metal.MetalLodRenderer;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelTerrainRenderContext;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.levelgen.Heightmap;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Development harness that drives the Metal LOD renderer through a scripted run:
 * a resident ring of synthetic distance tiles, a window resize while tiles are
 * resident, then a series of camera poses, each measured, logged and captured as
 * a screenshot.
 */
public final class MetalTestHarness {
	/**
	 * Radius handed to the selector, to each LodFrame and to the fog shaping.
	 */
	private static final int LOD_RADIUS_BLOCKS = 4096;
	private static final float LOD_NEAR = 16.0f;
	private static final float LOD_FAR = 12288.0f;
	/**
	 * With 500 finished meshes queued, ten frames upload 480 and the eleventh uploads the last 20.
	 */
	private static final int UPLOADS_PER_FRAME = 48;
	/** Frames settled before each pose measurement. */
	private static final int SETTLE_FRAMES = 60;
	/**
	 * The elapsed time from measureStart to the report is divided by this count to get the average
	 * frame time.
	 */
	private static final int MEASURE_FRAMES = 240;
	/** Player altitude for the non-ground poses. */
	private static final int ALTITUDE_Y = 292;

	/**
	 * cull passes the cull matrix to the selector, ignoreDepth goes to the renderer, lods decides
	 * whether the draw list is passed on, and ground picks the placement height.
	 */
	private record Pose(String name, float yaw, float pitch, boolean cull, boolean ignoreDepth, boolean lods,
			boolean ground) {
	}

	private static final List<Pose> POSES = List.of(
			new Pose("horizon", 0.0f, 12.0f, true, false, true, false),
			new Pose("west", 90.0f, 20.0f, true, false, true, false),
			new Pose("stress-nocull", 0.0f, 12.0f, false, false, true, false),
			new Pose("ground", 0.0f, 8.0f, true, false, true, true),
			new Pose("ground-no-lod", 0.0f, 8.0f, true, false, false, true),
			new Pose("ground-ignore-depth", 0.0f, 8.0f, true, true, true, true),
			new Pose("ground-east", -90.0f, 4.0f, true, false, true, true));

	/**
	 * Twenty seconds, used both after the ring becomes resident and after a ground placement.
	 */
	private static final long WAIT_NANOS = 20_000_000_000L;

	private final LodSelector selector = new LodSelector(2.0, -64, 320);
	private final ThreadLocal<TileMesher> meshers = ThreadLocal.withInitial(TileMesher::new);
	/**
	 * Filled by worker threads and drained on the render thread, hence a concurrent queue.
	 */
	private final ConcurrentLinkedQueue<TileMesh> built = new ConcurrentLinkedQueue<>();
	/**
	 * Keys are never removed, so each tile is meshed at most once; its size is logged as the
	 * uploaded tile count.
	 */
	private final Set<TileKey> requested = new HashSet<>();
	private final Matrix4f cullMatrix = new Matrix4f();
	/**
	 * One thread fewer than cores minus two is never used: 8 cores give 6 threads and 2 cores
	 * still give 1; daemon threads do not hold the JVM open.
	 */
	private final ExecutorService workers = Executors.newFixedThreadPool(
			Math.max(1, Runtime.getRuntime().availableProcessors() - 2), runnable -> {
				Thread thread = new Thread(runnable, "alrarex metal test mesher");
				thread.setDaemon(true);
				return thread;
			});

	private MetalLodRenderer renderer;
	private boolean failed;
	private long frameIndex;
	/**
	 * Meshes submitted but not yet uploaded; incremented on submit and decremented on upload.
	 */
	private int pending;
	/**
	 * Zero means the ring is not yet resident, and afterMain does nothing until it is set.
	 */
	private long residentSince;
	/**
	 * 0 waits then resizes, 1 settles, 2 runs the poses, 3 logs completion, 4 matches no case and
	 * idles.
	 */
	private int stage;
	/**
	 * Counts afterMain calls within the current stage or pose and is reset to 0 at each
	 * transition.
	 */
	private int phaseFrame;
	/**
	 * Before the first nextPose, pose() clamps -1 to 0 and reads the first pose.
	 */
	private int poseIndex = -1;
	private long measureStart;
	/** -1 none placed, 0 altitude pose, 1 ground pose; re-placed when the pose kind flips. */
	private int placed = -1;
	private long placedSince;
	private List<TileKey> lastDraw = List.of();
	private int lastVisited;

	/** Registers the harness; true, as it draws the LODs with its own renderer in place of the LOD client. */
	public static boolean install() {
		MetalTestHarness harness = new MetalTestHarness();
		LevelRenderEvents.START_MAIN.register((LevelRenderEvents.StartMain) harness::beforeTerrain);
		LevelRenderEvents.END_MAIN.register((LevelRenderEvents.EndMain) context -> harness.afterMain());
		ClientLifecycleEvents.CLIENT_STOPPING
				.register(client -> harness.close());
		VoxelClient.LOGGER.info("Metal test harness registered");
		return true;
	}

	private Pose pose() {
		// Clamping keeps the index in range both before the first pose and after the last.
		return POSES.get(Math.clamp(poseIndex, 0, POSES.size() - 1));
	}

	/**
	 * The renderer is created lazily on the first frame with an initialized camera; once failed is
	 * set, every later frame returns at once.
	 */
	private void beforeTerrain(LevelTerrainRenderContext context) {
		if (this.failed) {
			return;
		}
		Minecraft minecraft = Minecraft.getInstance();
		CameraRenderState camera = context.levelState().cameraRenderState;
		if (camera == null || !camera.initialized || minecraft.level == null) {
			return;
		}
		RenderTarget main = context.gameRenderer().mainRenderTarget();
		if (this.renderer == null) {
			if (!start(minecraft, main, camera)) {
				return;
			}
		}
		Pose pose = pose();
		Matrix4f projection = new Matrix4f(MetalFrameHooks.levelProjection(camera.projectionMatrix));
		// The cull matrix is projection times view rotation only, reusing the field each frame.
		this.cullMatrix.set(projection).mul(camera.viewRotationMatrix);
		int vanillaRadius = minecraft.options.getEffectiveRenderDistance() * 16;

		// Mesh missing tiles on the worker pool and upload a bounded number of finished meshes per frame.
		LodSelector.Selection selection = this.selector.select(camera.pos.x, camera.pos.y, camera.pos.z,
				pose.cull() ? this.cullMatrix : null, vanillaRadius, LOD_RADIUS_BLOCKS, this.renderer::isResident);
		for (LodSelector.Request request : selection.missing()) {
			TileKey key = request.key();
			// add returns false for keys already submitted, so tiles still being meshed are not
			// resubmitted every frame.
			if (this.requested.add(key)) {
				this.pending++;
				// ThreadLocal gives each worker thread its own TileMesher.
				this.workers.execute(() -> this.built.add(this.meshers.get().mesh(SyntheticTiles.tile(key))));
			}
		}
		for (int i = 0; i < UPLOADS_PER_FRAME; i++) {
			TileMesh mesh = this.built.poll();
			if (mesh == null) {
				break;
			}
			this.renderer.upload(mesh);
			this.pending--;
		}
		// The ring counts as resident only when nothing is missing and every submitted mesh has
		// been uploaded; the zero check makes this happen once.
		if (this.residentSince == 0L && selection.missing().isEmpty() && this.pending == 0) {
			this.residentSince = System.nanoTime();
			VoxelClient.LOGGER.info("Metal test ring resident: {} tiles uploaded, {} MB, {} drawn this frame",
					this.requested.size(), this.renderer.residentBytes() >> 20, selection.draw().size());
		}
		// Kept for the pose report, which runs in the later hook.
		this.lastDraw = selection.draw();
		this.lastVisited = selection.visitedTiles();

		this.renderer.setIgnoreMinecraftDepth(pose.ignoreDepth());
		// With lods off, an empty draw list is passed, while selection, meshing and uploads still
		// go on.
		this.renderer.setFrame(frame(minecraft, main, camera, projection, vanillaRadius),
				pose.lods() ? this.lastDraw : List.of());
	}

	private boolean start(Minecraft minecraft, RenderTarget main, CameraRenderState camera) {
		try {
			this.renderer = MetalLodRenderer.create(main, FabricLoader.getInstance().getGameDir());
		} catch (Exception | LinkageError error) {
			this.failed = true;
			VoxelClient.LOGGER.error("Metal test harness could not create the renderer: {}", error.toString());
			return false;
		}
		MetalFrameHooks.activate(this.renderer);
		// Pin noon and clear weather on the server thread.
		IntegratedServer server = minecraft.getSingleplayerServer();
		if (server != null) {
			// Commands run on the server thread with output suppressed.
			server.execute(() -> {
				CommandSourceStack source = server.createCommandSourceStack().withSuppressedOutput();
				server.getCommands().performPrefixedCommand(source, "time set noon");
				server.getCommands().performPrefixedCommand(source, "weather clear");
			});
		}
		FogData fog = camera.fogData;
		VoxelClient.LOGGER.info(
				"Metal test harness started at {}, {}, {}; vanilla fog {}..{} (env {}..{}, sky {}); projection m22 {} m32 {} depthFar {}",
				String.format("%.1f", camera.pos.x), String.format("%.1f", camera.pos.y),
				String.format("%.1f", camera.pos.z),
				fog.renderDistanceStart, fog.renderDistanceEnd, fog.environmentalStart, fog.environmentalEnd, fog.skyEnd,
				camera.projectionMatrix.m22(), camera.projectionMatrix.m32(), camera.depthFar);
		return true;
	}

	private LodFrame frame(Minecraft minecraft, RenderTarget main, CameraRenderState camera, Matrix4f projection,
			int vanillaRadius) {
		Camera mainCamera = minecraft.gameRenderer.mainCamera();
		float partial = camera.cameraEntityPartialTicks;
		float sunAngle = (float) Math.toRadians(mainCamera.attributeProbe().getValue(EnvironmentAttributes.SUN_ANGLE, partial));
		float skyLight = mainCamera.attributeProbe().getValue(EnvironmentAttributes.SKY_LIGHT_FACTOR, partial);
		// A sun angle of 0 gives (0, 1, 0), straight up; 90 degrees gives (-1, 0, 0).
		Vector3f sun = new Vector3f((float) -Math.sin(sunAngle), (float) Math.cos(sunAngle), 0.0f).normalize();
		FogData fog = camera.fogData;
		// Vanilla fog is reshaped to span the LOD radius at normal strength.
		LodFog.Range range = LodFog.shape(FrameFog.inputFor(fog), LOD_RADIUS_BLOCKS, LodConfig.FogStrength.NORMAL);
		// frameIndex advances by one on every frame built.
		return new LodFrame(this.frameIndex++, camera.pos.x, camera.pos.y, camera.pos.z,
				new Matrix4f(camera.viewRotationMatrix), projection, main.width, main.height, LOD_NEAR, LOD_FAR,
				vanillaRadius, LOD_RADIUS_BLOCKS, new Vector4f(fog.color), range.start(), range.end(), sun,
				Math.max(0.15f, skyLight));
	}

	private void afterMain() {
		if (this.renderer == null || this.failed || this.residentSince == 0L) {
			return;
		}
		Minecraft minecraft = Minecraft.getInstance();
		this.phaseFrame++;
		switch (this.stage) {
			case 0 -> {
				// Resize while LOD tiles are resident.
				if (System.nanoTime() - this.residentSince < WAIT_NANOS) {
					return;
				}
				Window window = minecraft.getWindow();
				VoxelClient.LOGGER.info("Metal test resize from {}x{} window, main target {}x{}",
						window.getWidth(), window.getHeight(), minecraft.gameRenderer.mainRenderTarget().width,
						minecraft.gameRenderer.mainRenderTarget().height);
				window.setWindowed(1280, 720);
				this.stage = 1;
				this.phaseFrame = 0;
			}
			case 1 -> {
				// Let the resize settle before the first pose.
				if (this.phaseFrame < SETTLE_FRAMES) {
					return;
				}
				RenderTarget main = minecraft.gameRenderer.mainRenderTarget();
				VoxelClient.LOGGER.info("Metal test after resize: main target {}x{}", main.width, main.height);
				this.stage = 2;
				// nextPose moves poseIndex from -1 to 0.
				nextPose(minecraft);
			}
			case 2 -> poseStep(minecraft);
			case 3 -> {
				VoxelClient.LOGGER.info("Metal test complete");
				this.stage = 4;
			}
		}
	}

	/**
	 * Per pose, after placement: frame 1 snaps rotation, frame 60 starts measuring, frame 300
	 * reports, probes depth and screenshots, and from frame 321 it moves on.
	 */
	private void poseStep(Minecraft minecraft) {
		// Altitude poses and ground poses use different player positions; re-place the
		// player only when the pose kind flips.
		int placement = pose().ground() ? 1 : 0;
		if (this.placed != placement) {
			place(minecraft, pose().ground());
			this.placed = placement;
			this.placedSince = System.nanoTime();
		}
		// Let the server apply the teleport before the poses are measured.
		if (System.nanoTime() - this.placedSince < (placement == 1 ? WAIT_NANOS : 5_000_000_000L)) {
			this.phaseFrame = 0;
			return;
		}
		if (this.phaseFrame == 1 && minecraft.player != null) {
			minecraft.player.absSnapRotationTo(pose().yaw(), pose().pitch());
		}
		if (this.phaseFrame == SETTLE_FRAMES) {
			// Both results are discarded here; the calls in report after the measuring window are
			// the ones logged.
			this.renderer.stats();
			MetalFrameHooks.takeCpuTimes();
			this.measureStart = System.nanoTime();
		} else if (this.phaseFrame == SETTLE_FRAMES + MEASURE_FRAMES) {
			String name = pose().name();
			report(minecraft, name);
			if (pose().lods()) {
				this.renderer.requestDepthProbe(
						summary -> VoxelClient.LOGGER.info("Metal test pose {} Minecraft depth: {}", name, summary));
			}
			screenshot(minecraft, name);
		} else if (this.phaseFrame > SETTLE_FRAMES + MEASURE_FRAMES + 20) {
			if (this.poseIndex + 1 < POSES.size()) {
				nextPose(minecraft);
			} else {
				this.stage = 3;
			}
		}
	}

	/**
	 * Puts every player in spectator mode and teleports them at the current x/z, on
	 * the server thread. Ground poses go 24 blocks above the terrain top, the others
	 * to a fixed altitude.
	 */
	private static void place(Minecraft minecraft, boolean ground) {
		IntegratedServer server = minecraft.getSingleplayerServer();
		if (server == null || minecraft.player == null) {
			return;
		}
		// x and z are read on the client thread, and the terrain height is read later on the
		// server thread.
		int x = minecraft.player.getBlockX();
		int z = minecraft.player.getBlockZ();
		server.execute(() -> {
			int top = server.overworld().getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
			// With a terrain top of 70, a ground pose goes to y 94; other poses always use
			// ALTITUDE_Y.
			int y = ground ? top + 24 : ALTITUDE_Y;
			CommandSourceStack source = server.createCommandSourceStack().withSuppressedOutput();
			server.getCommands().performPrefixedCommand(source, "gamemode spectator @a");
			server.getCommands().performPrefixedCommand(source, "tp @a " + x + " " + y + " " + z);
			VoxelClient.LOGGER.info("Metal test moved the player to {}, {}, {} (terrain top {})", x, y, z, top);
		});
	}

	private void nextPose(Minecraft minecraft) {
		// Placement is not redone here; poseStep re-places only when the ground flag differs from
		// the last placement.
		this.poseIndex++;
		this.phaseFrame = 0;
		if (minecraft.player != null) {
			minecraft.player.absSnapRotationTo(pose().yaw(), pose().pitch());
		}
	}

	private void report(Minecraft minecraft, String name) {
		MetalLodRenderer.Stats stats = this.renderer.stats();
		double[] cpu = MetalFrameHooks.takeCpuTimes();
		// 4.8 seconds over 240 frames gives 20 ms per frame, logged as 50 fps.
		double frameMs = (System.nanoTime() - this.measureStart) / 1_000_000.0 / MEASURE_FRAMES;
		// The CPU times have already been taken before this check, even when nothing is logged for
		// them.
		if (stats == null) {
			VoxelClient.LOGGER.info("Metal test pose {}: renderer disabled", name);
			return;
		}
		VoxelClient.LOGGER.info(String.format(
				"Metal test pose %s: %d tiles (%d visited), %d draws, %,d triangles; GPU %.3f ms avg, %.3f min, %.3f max over %d frames; CPU encode %.3f ms over %.0f frames; frame %.2f ms (%.0f fps, Minecraft %d fps); %d meshes, %d MB, %d GPU errors, %d exports",
				name, this.lastDraw.size(), this.lastVisited, stats.lastDraws(), stats.lastTriangles(),
				stats.avgGpuMs(), stats.minGpuMs(), stats.maxGpuMs(), stats.windowFrames(),
				cpu[0], cpu[1],
				frameMs, 1000.0 / frameMs, minecraft.getFps(), stats.liveMeshes(), stats.residentBytes() >> 20,
				stats.gpuErrors(), stats.exports()));
	}

	private static void screenshot(Minecraft minecraft, String name) {
		File directory = FabricLoader.getInstance().getGameDir().toFile();
		// Saves metal-test-<pose>.png into the game directory at scale 1 and logs the returned
		// message.
		Screenshot.grab(directory, "metal-test-" + name + ".png", minecraft.gameRenderer.mainRenderTarget(), 1,
				message -> VoxelClient.LOGGER.info("Metal test screenshot {}: {}", name, message.getString()));
	}

	private void close() {
		// shutdownNow interrupts the meshing workers, and the renderer is then closed and cleared.
		this.workers.shutdownNow();
		if (this.renderer != null) {
			this.renderer.close();
		}
		this.renderer = null;
	}
}
