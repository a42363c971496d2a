/*
 * Maintains the small control buffer bound as the AlrarexRefinement uniform and feeds coverage and
 * surface state into RefinementSections. beginFrame resets the per-frame flags; a frame that ends
 * with no coverage call counts as uncovered. coverage works out eligibility and a distance rounded
 * to 16 blocks. Then coverage or surfaceAvailable switches the current buffer between a zero
 * control and one with a 300 age limit. Each distance and age pair gets one buffer, which is
 * reused until close.
 */
package dev.alrarex.render.refine;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.util.UncheckedAutoCloseable;

import dev.alrarex.config.ConfigStore;
import dev.alrarex.hooks.MixinHooks;
import dev.alrarex.render.vitrail.VitrailLodRenderer;

import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

import org.lwjgl.system.MemoryStack;

public final class RefinementUniforms {
  public static final String BLOCK = "AlrarexRefinement";
  private static final float DURATION_MILLIS = 300.0F;
  private static final float FROZEN_PROGRESS = frozenProgress();
  private static final Map<Integer, GpuBuffer> CONTROLS = new HashMap<>();
  private static GpuBuffer current;
  private static boolean coverageReported;
  /**
   * This flag stays set from the first coverage call until a whole frame passes without one.
   * CompleteSurfaceFrame.newWorld therefore runs once per unbroken run of reporting frames.
   */
  private static boolean sessionReporting;
  private static boolean coverageEligible;
  private static int coverageDistance;

  private RefinementUniforms() {}

  private static final class Environment {
    /**
     * Both flags are computed once, when the holder class is first used.
     */
    static final boolean DISSOLVE_ALLOWED = !Boolean.getBoolean("alrarex.noDissolve");
    static final boolean REFINEMENT_POSSIBLE = refinementPossible();

    private static boolean refinementPossible() {
      var loader = FabricLoader.getInstance();
      return RefinementCapabilities.refinement(
          loader.isModLoaded("sodium"), loader.isModLoaded("vitrail"),
          loader.isModLoaded("distanthorizons")) &&
          MixinHooks.ready(MixinHooks.Feature.SODIUM_REFINEMENT);
    }
  }

  public static boolean enabled() {
    if (!Environment.DISSOLVE_ALLOWED || !Environment.REFINEMENT_POSSIBLE) return false;
    var config = ConfigStore.get().current();
    return config.enabled() && config.chunkDissolve();
  }

  public static void beginFrame() {
    CompleteSurfaceFrame.beginFrame();
    coverageEligible = false;
    RefinementSections.beginFrame();
    // At this point coverageReported still describes the frame just finished: if no coverage call
    // arrived, coverage is withdrawn.
    if (!coverageReported) {
      RefinementSections.coverage(false, 0f);
      sessionReporting = false;
    }
    coverageReported = false;
    // The zero control is created only when something may bind it; once current exists, it is
    // always refreshed.
    if (current != null || enabled() || ChunkRefinement.hasTerrainPipeline()) {
      current = control(0, 0);
    }
  }

  public static void coverage(boolean ready, float minimumDistance) {
    coverageReported = true;
    if (!sessionReporting) {
      sessionReporting = true;
      CompleteSurfaceFrame.newWorld();
    }
    // When vitrail is loaded and its pack is active, ChunkRefinement.packReady must also hold.
    boolean packSupported =
        !FabricLoader.getInstance().isModLoaded("vitrail") ||
            !VitrailLodRenderer.packActive() || ChunkRefinement.packReady();
    boolean eligible = enabled() && ready && packSupported &&
        Float.isFinite(minimumDistance) &&
        minimumDistance <= 4096.0F;
    coverageEligible = eligible;
    // The distance is rounded up to a multiple of 16, with 16 as the minimum: 40 gives 48, and 0
    // gives 16.
    int bucket = eligible ? Math.max(16, (int) Math.ceil(minimumDistance / 16f) * 16) : 0;
    coverageDistance = bucket;
    RefinementSections.coverage(eligible, bucket);
    // A nonzero age limit needs both eligibility and a ready surface; otherwise any current buffer
    // falls back to the zero control.
    int ageLimit = eligible && RefinementSections.surfaceReady() ? 300 : 0;
    if (ageLimit == 0) {
      if (current != null) current = control(0, 0);
      return;
    }
    current = control(bucket, ageLimit);
  }

  public static boolean surfaceProbeWanted() {
    return enabled() && coverageEligible && !CompleteSurfaceFrame.disabled();
  }

  public static void surfaceAvailable(boolean ready) {
    RefinementSections.surfaceAvailable(ready);
    if (ready && surfaceProbeWanted()) {
      current = control(coverageDistance, 300);
    } else if (current != null) {
      current = control(0, 0);
    }
  }

  public static boolean transitionPossible() {
    // A frozen progress in [0, 1) always allows a transition. A frozen value of exactly 1 never
    // does. With no frozen value, only live section transitions allow one.
    return enabled() && coverageEligible && RefinementSections.surfaceReady() &&
        ((FROZEN_PROGRESS >= 0f && FROZEN_PROGRESS < 1f) ||
            FROZEN_PROGRESS < 0f && RefinementSections.hasActiveTransitions());
  }

  public static void bind(RenderPass pass) {
    if (current == null && ChunkRefinement.hasTerrainPipeline()) current = control(0, 0);
    if (current != null) pass.setUniform(BLOCK, current.slice());
  }

  private static GpuBuffer control(int distance, int ageLimit) {
    // Buffers are cached per distance and age limit pair.
    int key = distance * 301 + ageLimit;
    var buffer = CONTROLS.get(key);
    if (buffer != null) return buffer;
    try (var stack = MemoryStack.stackPush()) {
      var data = stack.malloc(16)
          .order(ByteOrder.nativeOrder());
      // The buffer holds four native-order floats: age limit, distance, frozen progress and
      // duration.
      data.putFloat(ageLimit).putFloat(distance)
          .putFloat(FROZEN_PROGRESS).putFloat(DURATION_MILLIS).flip();
      buffer = RenderSystem.getDevice().createBuffer(
          () -> "Alrarex block refinement", 128, data);
    }
    CONTROLS.put(key, buffer);
    return buffer;
  }

  public static void close() {
    CompleteSurfaceFrame.close();
    coverageEligible = false;
    CONTROLS.values().forEach(UncheckedAutoCloseable::close);
    CONTROLS.clear();
    current = null;
    RefinementSections.shutdown();
    coverageReported = false;
  }

  private static float frozenProgress() {
    try {
      float value = Float.parseFloat(System.getProperty("alrarex.blockRefinementProgress", "-1"));
      // -1 means no frozen progress. It is also returned for missing, unparsable, non-finite or
      // out-of-range values.
      if (!Float.isFinite(value) || value < 0f || value > 1f) return -1f;
      return value;
    } catch (NumberFormatException ignored) {
      return -1f;
    }
  }
}
