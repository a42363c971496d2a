/*
 * Static entry points that the level renderer calls around the terrain pass and after solid
 * terrain; they share state through static fields. With native refinement on, beforeTerrain
 * suspends a TerrainPass and records a NativeTransition. terrainPipeline then decides for each
 * pipeline whether the pass gets the ownership view, and afterTerrain resolves any captured opaque
 * surface into the main target. afterSolidTerrain draws the active renderer's LoDs, adds encode
 * time that takeCpuTimes reads and resets, and composites into the pass when something was drawn.
 */
package dev.alrarex.render.metal;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.alrarex.VoxelClient;
import dev.alrarex.render.refine.ChunkRefinement;
import dev.alrarex.render.refine.CompleteSurfaceFrame;
import dev.alrarex.render.refine.RefinementSections;
import dev.alrarex.render.refine.RefinementUniforms;

import net.fabricmc.loader.api.FabricLoader;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/**
 * Static hooks for the Metal overlay, called from the level render sequence.
 */
public final class MetalFrameHooks {
    /**
     * Each hook reads this once into a local, so one call works with a single renderer even if it
     * is replaced meanwhile.
     */
    private static volatile MetalLodRenderer active;

    /**
     * Links the suspended terrain pass, the main target and the ownership view for one terrain
     * pass; supported turns false as soon as any terrain pipeline lacks ownership slot 1.
     */
    private static final class NativeTransition {
        final TerrainPass pass;
        final RenderTarget main;
        final GpuTextureView owner;
        MetalLodRenderer.OpaqueSurface surface;
        boolean supported = true;

        NativeTransition(final TerrainPass pass, final RenderTarget main, final GpuTextureView owner) {
            this.pass = pass;
            this.main = main;
            this.owner = owner;
        }
    }

    private MetalFrameHooks() {}

    /**
     * Set only after the matrix has been copied, so levelProjection returns the fallback until a
     * projection is stored.
     */
    private static volatile boolean projectionCaptured;
    private static final Matrix4f LEVEL_PROJECTION = new Matrix4f();

    // LoD encode time accumulated since the last takeCpuTimes call.
    private static long encodeNanos;
    private static int timedFrames;
    private static boolean surfaceFailureLogged;
    /**
     * When false, beforeTerrain returns before recording a transition, so terrainPipeline and
     * afterTerrain do nothing.
     */
    private static boolean nativeRefinement;
    private static NativeTransition transition;

    /** Enables native refinement when Sodium is loaded without Vitrail. */
    public static void installRefinement() {
        final FabricLoader loader = FabricLoader.getInstance();
        nativeRefinement = loader.isModLoaded("sodium") && !loader.isModLoaded("vitrail");
        ChunkRefinement.nativeOwnership(nativeRefinement);
    }

    public static boolean wrapLevelPass() {
        return nativeRefinement
                && (RefinementUniforms.enabled() || ChunkRefinement.hasNativeTerrainPipeline());
    }

    public static void beforeTerrain(final RenderPass pass, final RenderTarget main) {
        // Only a TerrainPass takes part in the handover; any other pass is left untouched.
        if (!(pass instanceof TerrainPass resumable) || !nativeRefinement) return;
        resumable.suspend();
        final GpuTextureView owner = CompleteSurfaceFrame.ownershipView(main.width, main.height);
        // The transition is recorded before the probe checks, so terrainPipeline and afterTerrain
        // still match this pass even when no surface is captured.
        transition = new NativeTransition(resumable, main, owner);

        final MetalLodRenderer renderer = active;
        // Without a probe request, surface stays null and afterTerrain skips the resolve.
        if (!RefinementUniforms.surfaceProbeWanted()) return;

        if (renderer == null) {
            RefinementUniforms.surfaceAvailable(false);
            return;
        }

        try {
            // A false result leaves surface null and leaves availability unchanged.
            if (!CompleteSurfaceFrame.prepareNative(main.getColorTextureView(), main.getDepthTextureView())) {
                return;
            }

            // Skip the opaque surface when sections are ready and no transition is possible.
            if (RefinementSections.surfaceReady() && !RefinementUniforms.transitionPossible()) return;
            transition.surface = renderer.opaqueSurface(main);
            RefinementUniforms.surfaceAvailable(transition.surface != null);
        } catch (final RuntimeException error) {
            surfaceFailure(error);
        }
    }

    public static void terrainPipeline(final RenderPass pass, final RenderPipeline pipeline,
            final CompiledRenderPipeline compiled) {
        final NativeTransition current = transition;
        if (current == null || current.pass != pass) return;

        // Slot 1 means the pipeline owns the view; any other value, from any pipeline in the pass,
        // clears supported, so afterTerrain skips the resolve.
        final int slot = ChunkRefinement.ownershipSlot(compiled);
        final boolean owns = slot == 1;
        current.supported &= owns;
        // A pipeline without the ownership slot disables the surface handover for this frame.
        if (!owns && RefinementUniforms.surfaceProbeWanted()) RefinementUniforms.surfaceAvailable(false);
        current.pass.terrain(owns ? current.owner : null);
    }

    public static void afterTerrain(final RenderPass pass) {
        final NativeTransition current = transition;
        if (current == null || current.pass != pass) return;
        // Cleared first, so a repeated call for the same pass returns early.
        transition = null;

        current.pass.suspend();
        try {
            final MetalLodRenderer.OpaqueSurface surface = current.surface;
            if (current.supported && surface != null) {
                CompleteSurfaceFrame.resolveNative(current.main.getColorTextureView(),
                        current.main.getDepthTextureView(), surface.colour(), surface.depth(),
                        surface.farScale(), surface.farOffset(), surface.projection());
            }
        } catch (final RuntimeException error) {
            surfaceFailure(error);
        } finally {
            // Runs in finally, so the pass is handed a null view even when the resolve throws.
            current.pass.terrain(null);
        }
    }

    private static void surfaceFailure(final RuntimeException error) {
        RefinementUniforms.surfaceAvailable(false);
        // Only the first failure is logged; later failures still mark the surface unavailable.
        if (!surfaceFailureLogged) {
            surfaceFailureLogged = true;
            VoxelClient.LOGGER.warn("Native block handover unavailable; complete near terrain retained", error);
        }
    }

    public static void activate(final MetalLodRenderer renderer) {
        active = renderer;
    }

    public static MetalLodRenderer active() {
        return active;
    }

    static void deactivate(final MetalLodRenderer renderer) {
        // The identity check keeps a renderer that was activated later from being cleared when an
        // older one deactivates.
        if (active == renderer) active = null;
    }

    /**
     * Stores a copy of the level projection; {@link #levelProjection} returns it once captured.
     */
    public static void captureLevelProjection(final Matrix4fc projection) {
        LEVEL_PROJECTION.set(projection);
        projectionCaptured = true;
    }

    public static Matrix4fc levelProjection(final Matrix4fc fallback) {
        return projectionCaptured ? LEVEL_PROJECTION : fallback;
    }

    /**
     * The active renderer's LoD radius in blocks, or 0 without an active renderer.
     */
    public static float fogPushBlocks() {
        final MetalLodRenderer renderer = active;
        return renderer == null ? 0f : renderer.activeRadiusBlocks();
    }

    /**
     * Renders the LoDs after solid terrain, records the encode cost and composites the result
     * into the pass when anything was drawn.
     */
    public static void afterSolidTerrain(final RenderPass pass, final RenderTarget framebufferSource) {
        final MetalLodRenderer renderer = active;
        // Returns before timing, so frames with nothing to draw or fully fogged LoDs are not
        // counted in timedFrames.
        if (renderer == null || !renderer.wantsDraw() || renderer.hiddenByFog()) return;

        final long started = System.nanoTime();
        final long cpuStarted = QueueTimings.encodeCpuNow();
        final boolean drawn = renderer.renderLods(framebufferSource);
        long wall = System.nanoTime() - started;
        // A zero start reading means CPU time is unavailable, so cpu stays 0 instead of taking the
        // raw counter value.
        long cpu = cpuStarted == 0L ? 0L : QueueTimings.encodeCpuNow() - cpuStarted;
        // Encode cost that the renderer reported separately is added, so the wall and CPU totals
        // cover both parts.
        final MetalLodRenderer.EncodeCost early = renderer.takeEarlyEncodeCost();
        if (early != null) {
            wall += early.wallNanos();
            cpu += early.cpuNanos();
        }
        QueueTimings.lodEncodeCpu(cpu);
        QueueTimings.lodEncode(wall);
        encodeNanos += wall;
        ++timedFrames;
        if (drawn) renderer.composite(pass);
    }

    public static double[] takeCpuTimes() {
        // Average milliseconds per timed frame, then the frame count; for example, 6,000,000 ns
        // over 3 frames gives {2.0, 3}, and max(..., 1) turns zero frames into {0.0, 0} instead of
        // dividing by zero.
        final double[] result = { encodeNanos / 1_000_000.0 / Math.max(timedFrames, 1), timedFrames };
        encodeNanos = 0;
        timedFrames = 0;
        return result;
    }
}
