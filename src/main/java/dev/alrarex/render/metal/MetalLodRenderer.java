/*
 * Draws level-of-detail tiles with a native Metal backend into colour textures that are exported
 * from the Vulkan device, then blends the chosen texture over the main target with a screen-quad
 * pipeline. Mesh residency, uniforms, draw lists and native encoding are delegated to one
 * MetalTileStore, while this class owns two-slot rings of output textures and decides which one
 * each frame writes. Each frame calls setFrame first, then either opaqueSurface, whose
 * renderLayers call draws the combined target and an opaque colour/depth surface together, or
 * renderLods, which reuses that paired output or encodes the combined target alone. composite then
 * consumes the target renderLods left in rendered. A ring allocated in a frame is never drawn in
 * that same frame.
 */
package dev.alrarex.render.metal;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.alrarex.MetalExportScope;
import dev.alrarex.VoxelClient;
import dev.alrarex.VulkanMetalInterop;
import dev.alrarex.lod.BeamMesh;
import dev.alrarex.lod.TileKey;
import dev.alrarex.lod.TileMesh;
import dev.alrarex.render.LodFog;
import dev.alrarex.render.LodFrame;
import dev.alrarex.render.LodRenderer;

import java.lang.foreign.MemorySegment;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * Renders LOD tiles through Metal.
 *
 * <p>Vulkan still owns the frame. This renderer records Metal draws into a Vulkan-backed
 * Metal-exportable colour attachment, then the composite pipeline samples that Vulkan image like
 * any other texture.
 */
public final class MetalLodRenderer implements LodRenderer {
    /** Depth value Minecraft's depth buffer holds where only sky was drawn. */
    static final float MINECRAFT_SKY_DEPTH = 0.0f;

    /**
     * Both pipelines share everything but the depth compare: EQUAL keeps the depth test against
     * the main target, and composite picks the ALWAYS_PASS variant while ignoreMinecraftDepth is
     * set.
     */
    private static final RenderPipeline COMPOSITE = compositePipeline("lod_composite", CompareOp.EQUAL);
    private static final RenderPipeline COMPOSITE_EVERYWHERE = compositePipeline("lod_composite_everywhere", CompareOp.ALWAYS_PASS);
    /**
     * Size of both rings, the combined targets and the opaque surfaces, so consecutive frames
     * alternate between two textures.
     */
    private static final int TARGETS = 2;
    /**
     * Only a property value of exactly 4 enables MSAA; unset, 2 or 8 all give 1 sample.
     */
    private static final int DEFAULT_SAMPLES = Integer.getInteger("alrarex.lodMsaa", 1) == 4 ? 4 : 1;
    /**
     * Case-sensitive match, so only the exact string "true" turns the prefilter on by default.
     */
    private static final boolean DEFAULT_PREFILTER = "true".equals(System.getProperty("alrarex.lodPrefilter"));
    private static final boolean DRAWABLE_TIMING = Boolean.getBoolean("alrarex.drawableTiming");
    /**
     * On unless alrarex.noFogSkip is set to true.
     */
    private static final boolean FOG_SKIP = !Boolean.getBoolean("alrarex.noFogSkip");

    /**
     * renderLods acts on this only while it is positive, failing that many seconds after its first
     * draw.
     */
    private static final double DEV_FAIL_AFTER_SECONDS =
            DevFailure.seconds(System.getProperty("alrarex.devFailMetal"));

    /**
     * Owns meshes, the native context and GPU polling; most public methods delegate straight to
     * it.
     */
    private final MetalTileStore store;
    private LodFrame frame;
    /**
     * Zero means the injected-failure clock has not started yet.
     */
    private long devFirstDrawNanos;
    private boolean ignoreMinecraftDepth;
    private int samples = DEFAULT_SAMPLES;
    private boolean slopePrefilter = DEFAULT_PREFILTER;
    /**
     * One-shot: probeDepth clears it before reporting, so each request yields a single report.
     */
    private java.util.function.Consumer<String> depthProbeSink;
    private final LodTarget[] targets = new LodTarget[TARGETS];
    /**
     * Slot of targets the next draw writes; reset to 0 when the ring is reallocated.
     */
    private int targetIndex;
    // Frame the ring was last allocated in; that frame does not draw into it.
    private long targetsAllocatedFrame = Long.MIN_VALUE;
    /**
     * Set by renderLods and cleared by composite, so a target is composited at most once.
     */
    private LodTarget rendered;

    /** Ring of colour/depth surfaces, advanced once per encoded frame. */
    private final SurfaceTarget[] surfaceTargets = new SurfaceTarget[TARGETS];
    /** Surfaces a resize replaced, held until the frames that may still use them have passed. */
    private final java.util.ArrayDeque<RetiredSurface> retiredSurfaces = new java.util.ArrayDeque<>();
    /**
     * Slot of surfaceTargets the next renderLayers call writes.
     */
    private int surfaceIndex;
    private long surfacesAllocatedFrame = Long.MIN_VALUE;

    /** The pair this frame's {@link #renderLayers} wrote, reused by renderLods and opaqueSurface. */
    private long pairedFrameIndex = Long.MIN_VALUE;
    /**
     * Valid only while pairedFrameIndex matches the current frame and the size still matches the
     * main target.
     */
    private LodTarget pairedCombined;
    private OpaqueSurface pairedSurface;

    /** The encode cost opaqueSurface spent this frame, until takeEarlyEncodeCost takes it. */
    private EncodeCost earlyEncode;

    /**
     * Carries the frame index so a cost left over from an earlier frame is never reported.
     */
    record EncodeCost(long frameIndex, long wallNanos, long cpuNanos) {}

    /**
     * Last logged fog state, so hiddenByFog logs only on a change.
     */
    private boolean fogHidden;
    /**
     * Frames hidden since the pass was last hidden; logged and reset when drawing resumes.
     */
    private long fogHiddenFrames;
    private int windowFrames;
    private double windowSumMs;
    private double windowMaxMs;
    private double windowMinMs;
    /**
     * Number of combined-ring allocations, logged on each one and reported in Stats.
     */
    private int exports;

    /** The LOD pass's opaque colour and depth for one frame, with its depth mapping and projection. */
    record OpaqueSurface(
            GpuTextureView colour,
            GpuTextureView depth,
            float farScale,
            float farOffset,
            // The level projection from MetalFrameHooks.levelProjection.
            org.joml.Matrix4fc projection) {}

    /**
     * Closing a surface closes its colour target and then its depth target.
     */
    private record SurfaceTarget(LodTarget colour, LodTarget depth) implements AutoCloseable {
        @Override
        public void close() {
            colour.close();
            depth.close();
        }
    }

    /**
     * afterFrame is the frame index from which ensureSurfaceTargets may close the surface.
     */
    private record RetiredSurface(SurfaceTarget target, long afterFrame) {}

    /**
     * metalTexture is the handle VulkanMetalInterop.exportTexture returned; the store's native
     * calls take it as a long.
     */
    private record LodTarget(
            GpuTexture texture, GpuTextureView view, long metalTexture, int width, int height) {
        void close() {
            view.close();
            texture.close();
        }
    }

    /** Render and resource counters for the overlay. */
    public record Stats(
            long framesSubmitted,
            long framesCompleted,
            int windowFrames,
            double avgGpuMs,
            double minGpuMs,
            double maxGpuMs,
            int lastDraws,
            long lastTriangles,
            int liveMeshes,
            int pendingReleases,
            long residentBytes,
            int gpuErrors,
            int exports) {}

    /**
     * Private: create checks interop support and builds the native context first.
     */
    private MetalLodRenderer(MetalNative metal, MemorySegment context) {
        this.store = new MetalTileStore(metal, context);
    }

    /**
     * Load the bundled Metal backend on {@code mainTarget}'s graphics queue.
     *
     * <p>Throws {@link IllegalStateException} when the main target cannot be exported to Metal.
     */
    public static MetalLodRenderer create(RenderTarget mainTarget, java.nio.file.Path gameDir)
            throws Exception {
        var colour = mainTarget.getColorTexture();
        // Rejects the main target before any native library is loaded.
        if (!VulkanMetalInterop.supported(colour)) {
            throw new IllegalStateException(
                    "main target is not a Vulkan texture with VK_EXT_metal_objects");
        }

        MetalNative metal = MetalNative.loadBundled(gameDir);
        // The Metal context is created on the graphics queue exported from the main colour
        // texture.
        MemorySegment context = metal.createContext(VulkanMetalInterop.exportGraphicsQueue(colour));
        try {
            if (DRAWABLE_TIMING) {
                metal.timeDrawables();
                // Lives in the global arena for the whole run; 24 bytes holds three longs, and the
                // supplier below reports the second one, at byte offset 8.
                var times = java.lang.foreign.Arena.global().allocate(24, 8);
                QueueTimings.drawableNanos(() -> {
                    metal.takeDrawableTimes(times);
                    return times.get(java.lang.foreign.ValueLayout.JAVA_LONG, 8);
                });
                VoxelClient.LOGGER.info("Timing CAMetalLayer nextDrawable calls (dev)");
            }
            return new MetalLodRenderer(metal, context);
        } catch (RuntimeException | Error error) {
            // Any unchecked failure after context creation releases the context before rethrowing.
            metal.destroyContext(context);
            throw error;
        }
    }

    @Override
    public String name() {
        return "metal";
    }

    @Override
    public boolean available() {
        return store.available();
    }

    @Override
    public String failureReason() {
        return store.failure();
    }

    /** Stage a tile ahead of its upload. */
    public void prepare(TileMesh mesh) {
        store.prepare(mesh);
    }

    /** Forget a prepared tile. */
    public void discard(TileMesh mesh) {
        store.discard(mesh);
    }

    @Override
    public void upload(TileMesh mesh) {
        store.upload(mesh);
    }

    /**
     * Unlike upload, which drops it, this returns the store's result.
     */
    @Override
    public boolean tryUpload(TileMesh mesh) {
        return store.upload(mesh);
    }

    @Override
    public void remove(TileKey key) {
        store.remove(key);
    }

    @Override
    public boolean isResident(TileKey key) {
        return store.isResident(key);
    }

    @Override
    public void setFrame(LodFrame frame, List<TileKey> visible) {
        // A new frame invalidates the previous frame's paired output.
        if (this.frame == null || this.frame.frameIndex() != frame.frameIndex()) {
            pairedCombined = null;
            pairedSurface = null;
            earlyEncode = null;
        }
        this.frame = frame;
        store.setFrame(frame, visible);
    }

    @Override
    public void setBeams(List<BeamMesh> next) {
        store.setBeams(next);
    }

    @Override
    public long residentBytes() {
        return store.residentBytes();
    }

    boolean wantsDraw() {
        return store.wantsDraw();
    }

    /** The frame's LOD radius while the store wants to draw, otherwise 0. */
    float activeRadiusBlocks() {
        // With a frame of 512 blocks LOD radius this returns 512 while the store wants to draw and
        // 0 otherwise; frame must already be set.
        return wantsDraw() ? frame.lodRadiusBlocks() : 0;
    }

    /**
     * Whether the fog hides this frame's pass, so that it skips the work.
     *
     * <p>Logs each change of that state.
     */
    boolean hiddenByFog() {
        var f = this.frame;
        // Never hidden while fog skipping is disabled or before any frame is set.
        boolean hidden = FOG_SKIP && f != null
                && LodFog.hidesLods(f.fogEnd(), f.vanillaRadiusBlocks());
        if (hidden) fogHiddenFrames++;
        if (hidden != fogHidden) {
            fogHidden = hidden;
            if (hidden) {
                VoxelClient.LOGGER.info(
                        "LOD pass skipped: fog total at {} blocks, inside the vanilla edge ({} blocks)",
                        f.fogEnd(), f.vanillaRadiusBlocks());
            } else {
                VoxelClient.LOGGER.info(
                        "LOD pass drawn again after {} frames hidden by fog", fogHiddenFrames);
                fogHiddenFrames = 0;
            }
        }
        return hidden;
    }

    /** Sets the LOD sample count: 1 draws without MSAA, 4 resolves MSAA. */
    public void setMsaaSamples(int samples) {
        // Any other count, such as 2 or 8, is rejected and leaves the current value.
        if (samples != 1 && samples != 4) {
            throw new IllegalArgumentException("LOD MSAA samples must be 1 or 4: " + samples);
        }
        this.samples = samples;
    }

    /** Turns the slope prefilter on or off. */
    public void setSlopePrefilter(boolean enabled) {
        this.slopePrefilter = enabled;
    }

    /** Composite without testing against Minecraft's depth. */
    public void setIgnoreMinecraftDepth(boolean ignore) {
        this.ignoreMinecraftDepth = ignore;
    }

    /** Arm a one-shot depth probe for the next LOD draw. */
    public void requestDepthProbe(java.util.function.Consumer<String> sink) {
        this.depthProbeSink = sink;
    }

    /** Draw visible tiles into the Metal-backed colour attachment. */
    boolean renderLods(RenderTarget mainTarget) {
        // Cleared first so a skipped or failed frame cannot composite the previous frame's target.
        rendered = null;
        if (!wantsDraw()) return false;
        try {
            if (DEV_FAIL_AFTER_SECONDS > 0) {
                long now = System.nanoTime();
                if (devFirstDrawNanos == 0) devFirstDrawNanos = now;
                // With a value of 2.5 the failure fires once 2,500,000,000 ns have passed since
                // the first draw.
                if (now - devFirstDrawNanos >= DEV_FAIL_AFTER_SECONDS * 1_000_000_000L) {
                    throw new IllegalStateException(
                            "injected renderer failure (-Dalrarex.devFailMetal=" + DEV_FAIL_AFTER_SECONDS + ")");
                }
            }
            // The probe runs before the target check, so it still reports on a frame that then
            // skips drawing.
            if (depthProbeSink != null) probeDepth(mainTarget);
            // False on the frame the ring is reallocated, which therefore draws nothing.
            if (!ensureTargets(mainTarget.width, mainTarget.height)) {
                return false;
            }
            // renderLayers already drew this frame's combined target; only collect its completion
            // and reuse the output.
            if (hasPairedOutput(mainTarget)) {
                // Still polled so completed GPU work is collected even though nothing new is
                // encoded.
                store.pollGpu();
                rendered = store.available() ? pairedCombined : null;
                return rendered != null;
            }
            store.writeUniforms(samples, slopePrefilter);
            int count = store.writeDrawList();
            // No visible draws means nothing is rendered and composite has nothing to blend.
            if (count == 0) return false;

            LodTarget target = targets[targetIndex];
            // Advanced before encoding, so the next frame writes the other slot while this one may
            // still be read.
            targetIndex = (targetIndex + 1) % TARGETS;
            long nativeStart = System.nanoTime();
            store.renderFrame(target.metalTexture(), count);
            QueueTimings.lodNative(System.nanoTime() - nativeStart);
            store.pollGpu();
            // Availability is checked after polling, and only an available store leaves a target
            // to composite.
            rendered = store.available() ? target : null;
            return rendered != null;
        } catch (RuntimeException error) {
            // Any unchecked failure during the frame is handed to the store through disable.
            disable("frame render", error);
            return false;
        }
    }

    /** Composite the last rendered frame over the main target. */
    void composite(RenderPass pass) {
        LodTarget target = rendered;
        rendered = null;
        // Skips when renderLods drew nothing or the store is no longer available.
        if (target == null || !store.available()) return;
        try {
            CompositeCalls.bind(pass, ignoreMinecraftDepth ? COMPOSITE_EVERYWHERE : COMPOSITE, target.view());
            // Three vertices in one instance, with no vertex buffer bound here.
            pass.draw(3, 1, 0, 0);
        } catch (RuntimeException error) {
            disable("composite", error);
        }
    }

    /**
     * Encode the opaque LOD volume into the colour+depth target for this frame, or return null to
     * let renderLods run its combined draw instead.
     */
    OpaqueSurface opaqueSurface(RenderTarget mainTarget) {
        // The paired path needs single-sample targets; with MSAA or fog hiding the pass,
        // renderLods does its own draw.
        if (!wantsDraw() || hiddenByFog() || samples != 1) return null;
        // A second call in the same frame returns the surface already encoded instead of drawing
        // again.
        if (hasPairedOutput(mainTarget)) return pairedSurface;
        long start = System.nanoTime();
        long cpuStart = QueueTimings.encodeCpuNow();
        try {
            return renderLayers(mainTarget);
        } finally {
            long wall = System.nanoTime() - start;
            // A zero start reading means no CPU time is available, so only wall time is recorded.
            long cpu = cpuStart == 0 ? 0 : QueueTimings.encodeCpuNow() - cpuStart;
            // Repeated calls in one frame add to the cost already recorded for it.
            if (earlyEncode != null && earlyEncode.frameIndex() == frame.frameIndex()) {
                wall += earlyEncode.wallNanos();
                cpu += earlyEncode.cpuNanos();
            }
            // Recorded in the finally block, so time spent on a null result or an exception still
            // counts.
            earlyEncode = new EncodeCost(frame.frameIndex(), wall, cpu);
        }
    }

    private boolean hasPairedOutput(RenderTarget mainTarget) {
        // frame must be set; a resize within a frame invalidates the pair because the sizes no
        // longer match.
        return pairedCombined != null
                && pairedFrameIndex == frame.frameIndex()
                && pairedCombined.width() == mainTarget.width
                && pairedCombined.height() == mainTarget.height;
    }

    /** The encode cost {@link #opaqueSurface} spent this frame, returned once and then cleared. */
    EncodeCost takeEarlyEncodeCost() {
        var cost = earlyEncode;
        earlyEncode = null;
        // Also drops a cost recorded for an older frame.
        return cost != null && frame != null && cost.frameIndex() == frame.frameIndex() ? cost : null;
    }

    private OpaqueSurface renderLayers(RenderTarget mainTarget) {
        // Both rings are ensured before either result is checked, so after a resize both
        // reallocate in the same frame instead of one per frame.
        boolean combinedReady = ensureTargets(mainTarget.width, mainTarget.height);
        boolean surfaceReady = ensureSurfaceTargets(mainTarget.width, mainTarget.height);
        if (!combinedReady || !surfaceReady) return null;

        store.writeUniforms(samples, slopePrefilter);
        int count = store.writeDrawList();
        // No draws means no pair is recorded, so renderLods will try its own draw.
        if (count == 0) return null;

        SurfaceTarget surface = surfaceTargets[surfaceIndex];
        LodTarget combined = targets[targetIndex];
        long nativeStart = System.nanoTime();
        store.renderLayers(
                combined.metalTexture(),
                surface.colour().metalTexture(),
                surface.depth().metalTexture(),
                count);
        QueueTimings.lodNative(System.nanoTime() - nativeStart);

        // With lodNear 16 and lodFar 4096 the scale is 16 / 4080 ≈ 0.003922 and the offset 4096 ×
        // 0.003922 ≈ 16.06.
        float scale = frame.lodNear() / (frame.lodFar() - frame.lodNear());
        OpaqueSurface result = new OpaqueSurface(
                surface.colour().view(),
                surface.depth().view(),
                scale,
                frame.lodFar() * scale,
                MetalFrameHooks.levelProjection(frame.projection()));
        // The pair lets the following renderLods call reuse this combined target without encoding
        // again.
        pairedCombined = combined;
        pairedSurface = result;
        pairedFrameIndex = frame.frameIndex();
        surfaceIndex = (surfaceIndex + 1) % TARGETS;
        // Both rings advance here; renderLods, on reusing the pair, does not advance the combined
        // ring a second time.
        targetIndex = (targetIndex + 1) % TARGETS;
        return result;
    }

    /** Frames a replaced surface is kept before it is closed. */
    private static final long SURFACE_RECLAIM_MARGIN = 3;

    /**
     * Returns false when the ring was freshly allocated, so the caller must not write it this frame.
     */
    private boolean ensureSurfaceTargets(int width, int height) {
        // Close retired surfaces whose holding frame has been reached.
        while (!retiredSurfaces.isEmpty() && retiredSurfaces.peekFirst().afterFrame() <= frame.frameIndex()) {
            retiredSurfaces.removeFirst().target().close();
        }
        SurfaceTarget first = surfaceTargets[0];
        if (first != null
                && first.colour().width() == width
                && first.colour().height() == height) {
            // Same size: usable unless the ring was allocated in this very frame.
            return frame.frameIndex() > surfacesAllocatedFrame;
        }
        SurfaceTarget[] replacements = new SurfaceTarget[TARGETS];
        try {
            for (int i = 0; i < TARGETS; i++) {
                LodTarget colour = createTarget(
                        "Alrarex opaque surface colour " + i, GpuFormat.RGBA8_UNORM, width, height);
                try {
                    replacements[i] = new SurfaceTarget(
                            colour,
                            createTarget("Alrarex opaque surface depth " + i, GpuFormat.D32_FLOAT, width, height));
                } catch (RuntimeException error) {
                    // A depth failure closes the colour target just made, which is not yet in
                    // replacements.
                    colour.close();
                    throw error;
                }
            }
        } catch (RuntimeException error) {
            // Closes every replacement built so far and rethrows, leaving the existing ring in
            // place.
            for (SurfaceTarget replacement : replacements) {
                if (replacement != null) replacement.close();
            }
            throw error;
        }
        // The old surfaces may still be in flight, so they retire with a margin instead of closing now.
        for (int i = 0; i < TARGETS; i++) {
            if (surfaceTargets[i] != null) {
                retiredSurfaces.addLast(new RetiredSurface(surfaceTargets[i], frame.frameIndex() + SURFACE_RECLAIM_MARGIN));
            }
            surfaceTargets[i] = replacements[i];
        }
        // The new ring starts at slot 0 and is not written until a later frame.
        surfaceIndex = 0;
        surfacesAllocatedFrame = frame.frameIndex();
        return false;
    }

    private LodTarget createTarget(String label, GpuFormat format, int width, int height) {
        // RenderSystem's device creates the texture, whose Vulkan image is then exported to Metal.
        GpuDevice device = RenderSystem.getDevice();
        // Usage 12: sampled and rendered to.
        GpuTexture texture = MetalExportScope.around(() -> device.createTexture(
                () -> label,
                12,
                format,
                width,
                height,
                1,
                1));
        GpuTextureView view = null;
        try {
            view = device.createTextureView(texture);
            return new LodTarget(texture, view, VulkanMetalInterop.exportTexture(texture), width, height);
        } catch (RuntimeException error) {
            // On a failed view or export the texture is closed too, so no partial target remains.
            if (view != null) view.close();
            texture.close();
            throw error;
        }
    }

    private static RenderPipeline compositePipeline(String name, CompareOp depthTest) {
        // Depth writes are off, so compositing never alters the main depth buffer; colour blends
        // with premultiplied alpha.
        return RenderPipeline.builder()
                .withLocation(Identifier.fromNamespaceAndPath("alrarex", "pipeline/" + name))
                .withVertexShader("core/screenquad")
                .withFragmentShader(Identifier.fromNamespaceAndPath("alrarex", "lod/lod_composite"))
                .withBindGroupLayout(net.minecraft.client.renderer.BindGroupLayouts.IN_SAMPLER)
                .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                .withColorTargetState(new ColorTargetState(
                        Optional.of(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA),
                        GpuFormat.RGBA8_UNORM,
                        15))
                .withDepthStencilState(new DepthStencilState(depthTest, false))
                .build();
    }

    /** Returns false when the ring was freshly allocated, so the caller must not write it this frame. */
    private boolean ensureTargets(int width, int height) {
        LodTarget first = targets[0];
        if (first != null && first.width() == width && first.height() == height) {
            // Same size: usable unless the ring was allocated in this very frame.
            return frame.frameIndex() > targetsAllocatedFrame;
        }
        LodTarget[] replacements = new LodTarget[TARGETS];
        MetalNative.TextureInfo firstInfo = null;
        try {
            for (int i = 0; i < TARGETS; i++) {
                LodTarget target =
                        createTarget("alrarex LOD target " + i, GpuFormat.RGBA8_UNORM, width, height);
                replacements[i] = target;
                // Each exported texture's Metal usage is checked before the ring is accepted.
                MetalNative.TextureInfo info = store.describe(target.metalTexture());
                // Usage bits 4 (render target) and 1 (shader read).
                if ((info.usage() & MetalAbi.MTL_TEXTURE_USAGE_RENDER_TARGET) == 0
                        || (info.usage() & MetalAbi.MTL_TEXTURE_USAGE_SHADER_READ) == 0) {
                    throw new IllegalStateException("exported LOD target is not a readable Metal render target: " + info);
                }
                if (i == 0) firstInfo = info;
            }
        } catch (RuntimeException error) {
            // Any failure closes the replacements made so far and leaves the old ring untouched.
            for (LodTarget replacement : replacements) {
                if (replacement != null) replacement.close();
            }
            throw error;
        }
        // Unlike surfaces, the old combined targets close at once, together with rendered and the
        // paired output that refer to them.
        closeTargets();
        System.arraycopy(replacements, 0, targets, 0, TARGETS);
        exports++;
        VoxelClient.LOGGER.info("Metal LOD targets #{}: {} x {}", exports, TARGETS, firstInfo);
        targetIndex = 0;
        // Marks this frame so it draws into neither slot of the new ring.
        targetsAllocatedFrame = frame.frameIndex();
        return false;
    }

    private void closeTargets() {
        rendered = null;
        pairedCombined = null;
        pairedSurface = null;
        for (int i = 0; i < TARGETS; i++) {
            if (targets[i] != null) targets[i].close();
            targets[i] = null;
        }
    }

    /** Measure the main depth texture and report it to the armed sink. */
    private void probeDepth(RenderTarget mainTarget) {
        var sink = depthProbeSink;
        // Cleared before measuring, so a failing probe is not retried on the next draw.
        depthProbeSink = null;
        // The main depth texture is exported so the store can read it natively against the sky
        // depth value.
        long depth = VulkanMetalInterop.exportTexture(mainTarget.getDepthTexture());
        MetalNative.DepthProbe probe = store.probeDepth(depth, MINECRAFT_SKY_DEPTH);
        sink.accept(String.format(
                "%dx%d, %d pixels at the sky value %.1f, %d geometry pixels in %.6f..%.6f,"
                        + " centre %.6f, corner %.6f",
                probe.width(),
                probe.height(),
                probe.skyPixels(),
                MINECRAFT_SKY_DEPTH,
                probe.geometryPixels(),
                probe.minGeometry(),
                probe.maxGeometry(),
                probe.centerDepth(),
                probe.cornerDepth()));
    }

    /** Counters for the overlay; null while the backend is unavailable. */
    public Stats stats() {
        if (!store.available()) return null;
        store.pollGpu();
        // Availability is read again after polling, as renderLods also does.
        if (!store.available()) return null;
        var s = store.nativeStats();
        var window = store.takeWindow();
        return new Stats(
                s.get(java.lang.foreign.ValueLayout.JAVA_LONG, MetalAbi.S_FRAMES_SUBMITTED),
                s.get(java.lang.foreign.ValueLayout.JAVA_LONG, MetalAbi.S_FRAMES_COMPLETED),
                window.frames(), window.avgMs(), window.minMs(), window.maxMs(),
                s.get(java.lang.foreign.ValueLayout.JAVA_INT, MetalAbi.S_LAST_DRAWS),
                s.get(java.lang.foreign.ValueLayout.JAVA_LONG, MetalAbi.S_LAST_TRIANGLES),
                s.get(java.lang.foreign.ValueLayout.JAVA_INT, MetalAbi.S_LIVE_MESHES),
                s.get(java.lang.foreign.ValueLayout.JAVA_INT, MetalAbi.S_PENDING_RELEASES),
                s.get(java.lang.foreign.ValueLayout.JAVA_LONG, MetalAbi.S_RESIDENT_BYTES),
                s.get(java.lang.foreign.ValueLayout.JAVA_INT, MetalAbi.S_GPU_ERRORS),
                exports);
    }

    void disable(String stage, Throwable error) {
        // The stage name and error go to the store, whose available and failureReason reflect its
        // state.
        store.fail(stage, error);
    }

    @Override
    public void close() {
        // Each later step sits in a finally block, so a failure in one still runs the rest, ending
        // with closing the store.
        MetalFrameHooks.deactivate(this);
        try {
            store.releaseNative();
        } finally {
            try {
                closeTargets();
            } finally {
                try {
                    closeSurfaces();
                } finally {
                    store.close();
                }
            }
        }
    }

    private void closeSurfaces() {
        for (int i = 0; i < surfaceTargets.length; i++) {
            if (surfaceTargets[i] != null) surfaceTargets[i].close();
            surfaceTargets[i] = null;
        }
        // Retired surfaces close at once here, whatever frame they were waiting for.
        while (!retiredSurfaces.isEmpty()) {
            retiredSurfaces.removeFirst().target().close();
        }
    }
}
