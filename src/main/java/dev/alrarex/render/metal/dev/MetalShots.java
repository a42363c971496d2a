/*
 * Drives a timed sequence from the client's end-of-main-render event: after a singleplayer join it
 * moves everyone to a fixed reference spot and logs the LOD GPU time of each MSAA/prefilter
 * variant there, then asks the server to find a badlands or desert biome, measures again near it,
 * grabs eight screenshots and stops the client. One instance holds all state, where step indexes
 * MEASURED and then SHOTS at an offset of MEASURED.size(), and frames counts frames within the
 * current step. Server work goes through server.execute, so base and placed are volatile: the
 * server thread writes them and the render thread reads them.
 */
package dev.alrarex.render.metal.dev;

import dev.alrarex.VoxelClient;
import dev.alrarex.render.metal.MetalFrameHooks;
import dev.alrarex.render.metal.MetalLodRenderer;
import dev.alrarex.render.metal.QueueTimings;

import java.io.File;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Dev harness: measures the LOD GPU cost of the MSAA / slope-prefilter variants, first at a
 * fixed reference spot and then near a badlands (or desert) biome, takes eight screenshots
 * there and stops the game.
 */
public final class MetalShots {
  /**
   * samples is passed to setMsaaSamples and prefilter to setSlopePrefilter; name labels log lines
   * and screenshot files.
   */
  private record Variant(String name, int samples, boolean prefilter) {}

  private static final Variant OFF = new Variant("off", 1, false);
  private static final Variant ON = new Variant("on", 4, true);
  private static final List<Variant> MEASURED =
      List.of(OFF, new Variant("msaa", 4, false), new Variant("prefilter", 1, true), ON);

  // Eight shots; east moves the camera that many blocks east of the base, row 0 carries all four variants.
  private record Shot(int east, Variant variant) {}

  /**
   * MEASURED.get(1) is the msaa variant and get(2) the prefilter one, so row 0 writes files such
   * as metal-shots-e0-msaa.png.
   */
  private static final List<Shot> SHOTS =
      List.of(
          new Shot(0, OFF),
          new Shot(0, ON),
          new Shot(0, MEASURED.get(1)),
          new Shot(0, MEASURED.get(2)),
          new Shot(1, OFF),
          new Shot(1, ON),
          new Shot(2, OFF),
          new Shot(2, ON));
  /**
   * How many blocks north of the found biome position the camera stands, not a render setting.
   */
  private static final int VIEW_DISTANCE = 400;
  private static final long JOIN_WAIT_NANOS = 5_000_000_000L;
  private static final long REFERENCE_SETTLE_NANOS = 90_000_000_000L;
  private static final long SETTLE_NANOS = 150_000_000_000L;
  private static final int MEASURE_FRAMES = 400;
  private static final int SHOT_SETTLE_FRAMES = 40;
  /**
   * Running with -Dalrarex.metalShots=visual skips both measurement passes and only takes the
   * screenshots.
   */
  private static final boolean VISUAL_ONLY = "visual".equals(System.getProperty("alrarex.metalShots"));

  private long joinedAt;
  private long referenceAt;
  private boolean referenceDone;
  private long teleportedAt;
  private volatile BlockPos base;
  private volatile boolean placed;
  /**
   * Runs 0..3 in each measurement pass, then 4..11 for the shots; past 11 the harness only counts
   * down to stopping.
   */
  private int step;
  private int frames;
  private long measureStart;
  /**
   * Starts at -1 so the first shot always teleports, even at east 0.
   */
  private int currentEast = -1;

  /** Registers the harness; false, as it measures the LOD client's own renderer. */
  public static boolean install() {
    MetalShots shots = new MetalShots();
    // The single instance is captured by the listener and advanced once per rendered frame.
    LevelRenderEvents.END_MAIN.register(context -> shots.frame());
    VoxelClient.LOGGER.info("Metal shots harness registered");
    return false;
  }

  private void frame() {
    Minecraft minecraft = Minecraft.getInstance();
    if (minecraft.player == null || minecraft.level == null) {
      return;
    }
    long now = System.nanoTime();
    if (joinedAt == 0) {
      joinedAt = now;
    }
    if (referenceAt == 0) {
      if (now - joinedAt < JOIN_WAIT_NANOS) {
        return;
      }
      referenceAt = now;
      // referenceAt is set before this check, so without an integrated server the sequence moves
      // on and stops later in locateAndTeleport.
      IntegratedServer server = minecraft.getSingleplayerServer();
      if (server != null) {
        server.execute(
            () -> {
              CommandSourceStack source = server.createCommandSourceStack().withSuppressedOutput();
              server.getCommands().performPrefixedCommand(source, "gamemode spectator @a");
              server.getCommands().performPrefixedCommand(source, "time set noon");
              server.getCommands().performPrefixedCommand(source, "weather clear");
              server.getCommands().performPrefixedCommand(source, "tp @a 588 100 415 0 0");
            });
      }
      return;
    }
    if (!referenceDone) {
      // Measure every variant at the fixed reference spot first; visual mode skips this.
      if (VISUAL_ONLY) {
        referenceDone = true;
        return;
      }
      if (now - referenceAt < REFERENCE_SETTLE_NANOS) {
        return;
      }
      MetalLodRenderer renderer = MetalFrameHooks.active();
      if (renderer == null) {
        return;
      }
      frames++;
      measure(renderer, now, "reference");
      // After the last reference variant, measure has already reset frames to 0; resetting step
      // lets the badlands pass start again at variant 0.
      if (step == MEASURED.size()) {
        referenceDone = true;
        step = 0;
      }
      return;
    }
    if (base == null) {
      // teleportedAt gates the biome search to one request; SETTLE_NANOS is later counted from
      // this request, not from when the server placed the player.
      if (teleportedAt == 0) {
        teleportedAt = now;
        locateAndTeleport(minecraft);
      }
      return;
    }
    if (!placed || now - teleportedAt < SETTLE_NANOS) {
      return;
    }
    MetalLodRenderer renderer = MetalFrameHooks.active();
    if (renderer == null) {
      VoxelClient.LOGGER.error("Metal shots: no active Metal renderer; stopping");
      minecraft.stop();
      return;
    }
    frames++;
    // frames is already 1 here, so shoot sees its first frame and applies the first shot's
    // variant.
    if (VISUAL_ONLY && step < MEASURED.size()) {
      step = MEASURED.size();
    }
    if (step < MEASURED.size()) {
      measure(renderer, now, "badlands");
    } else if (step < MEASURED.size() + SHOTS.size()) {
      shoot(minecraft, renderer);
    } else if (frames == 90) {
      VoxelClient.LOGGER.info("Metal shots complete");
      minecraft.stop();
    }
  }

  private void measure(MetalLodRenderer renderer, long now, String where) {
    Variant variant = MEASURED.get(step);
    // Each variant takes 440 frames: applied on frame 1, timing starts at frame 40 and is read at
    // frame 440, covering exactly 400 frames.
    if (frames == 1) {
      apply(renderer, variant);
    }
    if (frames == SHOT_SETTLE_FRAMES) {
      // Start timing only after a few frames with the new variant.
      measureStart = now;
    }
    if (frames == SHOT_SETTLE_FRAMES + MEASURE_FRAMES) {
      // Index 0 is printed as the mean LOD GPU milliseconds and index 1 as the frame count it
      // averaged.
      double[] gpu = QueueTimings.lodGpuSince(measureStart);
      // Wall-clock time per frame, e.g. 2.4 s over 400 frames gives 6.00 ms.
      double frameMs = (now - measureStart) / 1e6 / MEASURE_FRAMES;
      VoxelClient.LOGGER.info(
          String.format(
              "Metal shots GPU %s %s (%dx MSAA, prefilter %s): LOD GPU %.3f ms mean over %.0f"
                  + " frames; frame %.2f ms",
              where,
              variant.name(),
              variant.samples(),
              variant.prefilter(),
              gpu[0],
              gpu[1],
              frameMs));
      step++;
      frames = 0;
    }
  }

  private void shoot(Minecraft minecraft, MetalLodRenderer renderer) {
    // Offsets past the measured steps, so step 4 selects SHOTS.get(0) and step 11 the last shot.
    Shot shot = SHOTS.get(step - MEASURED.size());
    // Move and switch the variant on the first frame, grab once it has settled.
    if (frames == 1) {
      if (shot.east() != currentEast) {
        currentEast = shot.east();
        // The teleport is queued on the server, so the 40 settle frames also cover the move and
        // the chunk loading it triggers.
        teleport(minecraft, base.east(shot.east()), base.getY());
      }
      apply(renderer, shot.variant());
    }
    if (frames == SHOT_SETTLE_FRAMES) {
      String name = "metal-shots-e" + shot.east() + "-" + shot.variant().name();
      File directory = FabricLoader.getInstance().getGameDir().toFile();
      Screenshot.grab(
          directory,
          name + ".png",
          minecraft.gameRenderer.mainRenderTarget(),
          1,
          message -> VoxelClient.LOGGER.info("Metal shots screenshot {}: {}", name, message.getString()));
      step++;
      frames = 0;
    }
  }

  private static void apply(MetalLodRenderer renderer, Variant variant) {
    renderer.setMsaaSamples(variant.samples());
    renderer.setSlopePrefilter(variant.prefilter());
  }

  private void locateAndTeleport(Minecraft minecraft) {
    IntegratedServer server = minecraft.getSingleplayerServer();
    if (server == null) {
      VoxelClient.LOGGER.error("Metal shots need singleplayer; stopping");
      minecraft.stop();
      return;
    }
    // Y 70 is only the start point of the 3D biome search; the camera height is worked out
    // separately.
    BlockPos from = new BlockPos(minecraft.player.getBlockX(), 70, minecraft.player.getBlockZ());
    server.execute(
        () -> {
          ServerLevel level = server.overworld();
          // The biome search runs on the server thread.
          var found =
              level.findClosestBiome3d(
                  holder ->
                      holder.is(Biomes.BADLANDS)
                          || holder.is(Biomes.ERODED_BADLANDS)
                          || holder.is(Biomes.WOODED_BADLANDS),
                  from,
                  6400,
                  32,
                  64);
          // Fall back to a desert when no badlands is in range.
          if (found == null) {
            found = level.findClosestBiome3d(holder -> holder.is(Biomes.DESERT), from, 6400, 32, 64);
          }
          if (found == null) {
            VoxelClient.LOGGER.error(
                "Metal shots: no badlands or desert within 6400 blocks; stopping");
            // Stopping is handed back to the client thread because this code runs on the server
            // thread.
            minecraft.execute(minecraft::stop);
            return;
          }
          BlockPos at = found.getFirst();
          // Stand VIEW_DISTANCE blocks north of the biome, looking south.
          int cameraX = at.getX();
          // Minecraft's Z grows southward, so subtracting puts the camera north of the biome
          // point.
          int cameraZ = at.getZ() - VIEW_DISTANCE;
          // Load the camera's chunk so the heightmap is valid.
          level.getChunk(cameraX >> 4, cameraZ >> 4);
          int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, cameraX, cameraZ);
          // Keeps the camera 35 blocks above the ground, clamped to 100..150: ground 72 gives 107,
          // ground 130 gives 150, ground 50 gives 100.
          int y = Math.min(Math.max(top + 35, 100), 150);
          base = new BlockPos(cameraX, y, cameraZ);
          VoxelClient.LOGGER.info(
              "Metal shots: {} at {}, {}; camera {} blocks north at {}, {} (ground {}), Y {},"
                  + " looking south",
              found.getSecond()
                  .unwrapKey()
                  .map(key -> key.identifier().toString())
                  .orElse("?"),
              at.getX(),
              at.getZ(),
              VIEW_DISTANCE,
              cameraX,
              cameraZ,
              top,
              y);
          CommandSourceStack source = server.createCommandSourceStack().withSuppressedOutput();
          server.getCommands().performPrefixedCommand(source, "gamemode spectator @a");
          server.getCommands().performPrefixedCommand(source, "time set noon");
          server.getCommands().performPrefixedCommand(source, "weather clear");
          // Yaw 0 faces south toward the biome and pitch 6 tilts the view slightly down.
          server
              .getCommands()
              .performPrefixedCommand(
                  source, "tp @a " + base.getX() + " " + y + " " + base.getZ() + " 0 6");
          // Set last, after the teleport command has run, so frame() does not start measuring
          // before the player is placed.
          placed = true;
        });
  }

  /**
   * Callers pass the height separately because it stays at base's Y for every shot; with no
   * integrated server the move is silently skipped.
   */
  private static void teleport(Minecraft minecraft, BlockPos at, int y) {
    IntegratedServer server = minecraft.getSingleplayerServer();
    if (server == null) {
      return;
    }
    server.execute(
        () ->
            server.getCommands()
                .performPrefixedCommand(
                    server.createCommandSourceStack().withSuppressedOutput(),
                    "tp @a " + at.getX() + " " + y + " " + at.getZ() + " 0 6"));
  }
}
