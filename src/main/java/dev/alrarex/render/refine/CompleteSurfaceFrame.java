/*
 * Adds a per-frame geometry-ownership image to camera-opaque terrain passes, snapshots their
 * colour attachments, and later redraws those snapshots over the final surface. Calls must run in
 * this order each frame: beginFrame, then farDepth, then terrainDescriptor (which calls
 * ownershipView and capture), then resolvePack. The native path uses prepareNative and
 * resolveNative instead. Pipelines and images are built once for each PreparationLayout. The frame
 * on which a new layout is first prepared only prepares and draws no restore. Any refusal sets
 * failed, marks the surface unavailable for the rest of the frame, and keeps the complete near
 * geometry.
 */
package dev.alrarex.render.refine;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.util.UncheckedAutoCloseable;

import dev.alrarex.VoxelClient;
import dev.alrarex.render.metal.MetalFrameHooks;
import dev.alrarex.render.vitrail.VitrailBridge;
import dev.alrarex.render.vitrail.VitrailLodRenderer;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector2f;
import org.joml.Vector4f;
import org.joml.Vector4fc;
import org.lwjgl.system.MemoryStack;

/**
 * A static-only holder whose shared state is reset by beginFrame and released by close.
 */
public final class CompleteSurfaceFrame {

    private CompleteSurfaceFrame() {}

    /**
     * A texture paired with its single view; close releases the view before the texture it was
     * created from.
     */
    private record Image(GpuTexture texture, GpuTextureView view) implements AutoCloseable {
        @Override
        public void close() { this.view.close(); this.texture.close(); }

        /**
         * Compares only format and mip-0 size. A mismatch makes callers retire this image and
         * allocate a new one.
         */
        boolean matches(GpuFormat expectedFormat, int expectedWidth, int expectedHeight) {
            return this.texture.getFormat() == expectedFormat
                    && this.texture.getWidth(0) == expectedWidth
                    && this.texture.getHeight(0) == expectedHeight;
        }
    }

    /**
     * One snapshot taken this frame. The coverage flag picks the depth-writing restore for that
     * one attachment.
     */
    private record Saved(GpuTextureView destination, Image source, boolean coverage) {}

    /**
     * Holds a replaced resource until beginFrame reaches afterFrame and closes it.
     */
    private record Retired(AutoCloseable resource, long afterFrame) {}

    private record AttachmentSpec(GpuFormat format, boolean coverage) {}

    /**
     * Record equality over all four components is what PREPARATION.ready and packPrefixPrepared
     * compare against.
     */
    private record PreparationLayout(boolean nativePath, int width, int height,
                                     List<AttachmentSpec> attachments) {}

    /**
     * The resources of one frame in flight: the ownership image, snapshot images indexed in save
     * order, and uniform buffers that are closed when the slot comes round again.
     */
    private static final class Slot {
        Image owner;

        final List<Image> scratch = new ArrayList<>();

        final List<GpuBuffer> uniforms = new ArrayList<>();
    }

    /**
     * Picked by frame % 3, so frame 4 uses slot 1 and slot 1 is next reused at frame 7.
     */
    private static final Slot[] SLOTS = {new Slot(), new Slot(), new Slot()};

    /**
     * FIFO queue. Every entry is added with afterFrame = frame + 3 while frame only grows, so the
     * queue is sorted and the close loop can stop at the first entry not yet due.
     */
    private static final ArrayDeque<Retired> RETIRED = new ArrayDeque<>();

    /**
     * Three pipeline caches keyed by colour format: copy, restore without depth, and restore that
     * also writes depth.
     */
    private static final Map<GpuFormat, RenderPipeline> COPIES = new EnumMap<>(GpuFormat.class);

    private static final Map<GpuFormat, RenderPipeline> RESTORES = new EnumMap<>(GpuFormat.class);

    private static final Map<GpuFormat, RenderPipeline> DEPTH_RESTORES = new EnumMap<>(GpuFormat.class);

    /**
     * Filled only by preparePipeline. compiled() throws for anything missing, so every pipeline
     * used in a frame must have been prepared first.
     */
    private static final Map<RenderPipeline, CompiledRenderPipeline> COMPILED = new IdentityHashMap<>();

    /**
     * The predicate makes live() false once any prepared pipeline has been closed.
     */
    private static final SurfacePreparation<PreparationLayout, CompiledRenderPipeline>
            PREPARATION = new SurfacePreparation<>(compiled -> !compiled.isClosed());

    /**
     * Maps each colour texture to its position in OBSERVED, which lists attachments in the order
     * they were first seen this frame.
     */
    private static final Map<GpuTexture, Integer> OBSERVED_INDICES = new IdentityHashMap<>();

    private static final List<AttachmentSpec> OBSERVED = new ArrayList<>();

    /**
     * A key here means the texture already has a snapshot this frame. Later passes then reuse it
     * instead of copying again.
     */
    private static final Map<GpuTexture, Saved> SAVED = new IdentityHashMap<>();

    private static final PackSurfaceReadiness PACK_DRAWS = new PackSurfaceReadiness();

    /**
     * Each distinct message is logged once. This set is never cleared here.
     */
    private static final Set<String> REPORTED = ConcurrentHashMap.newKeySet();

    /**
     * Per-thread coverage view set between beginDescriptor and endDescriptor.
     */
    private static final ThreadLocal<GpuTextureView> DESCRIPTOR_COVERAGE = new ThreadLocal<>();

    /**
     * Frame counter plus the totals reported by stats().
     */
    private static long frame;
    private static long captured;
    private static long resolved;
    private static long refused;
    private static long augmented;

    /**
     * The fields from here to height are per-frame state and are reset in beginFrame.
     */
    private static Slot slot = SLOTS[0];
    private static boolean ownerCleared;
    private static boolean failed;
    private static boolean finished;
    private static final HandoverSwitch SWITCH = new HandoverSwitch();
    private static GpuTextureView farDepth;
    private static GpuTextureView nearDepth;
    private static GpuTextureView coverageView;
    private static Matrix4f farToNear;
    private static int width;
    private static int height;

    /**
     * Looked up by reflection on first use and then reused.
     */
    private static Method flushGeometry;

    private static Method suspendLevel;

    /**
     * Advances the frame, closes retired resources that are due, and switches to this frame's
     * slot. Its uniform buffers were last used three frames earlier.
     */
    public static void beginFrame() {
        // A changed pack epoch switches the handover back on after a disable.
        if (SWITCH.packEpoch(VitrailBridge.packEpoch())) {
            VoxelClient.LOGGER.info("The shader pack changed; block refinement surface handover is switched on again");
        }
        frame++;
        while (!RETIRED.isEmpty() && RETIRED.peekFirst().afterFrame <= frame) {
            close(RETIRED.removeFirst().resource);
        }
        slot = SLOTS[(int) (frame % SLOTS.length)];
        slot.uniforms.forEach(UncheckedAutoCloseable::close);
        slot.uniforms.clear();
        SAVED.clear();
        OBSERVED_INDICES.clear();
        OBSERVED.clear();
        // If a prepared pipeline was closed, the preparation is dropped so the next resolve
        // rebuilds it.
        if (PREPARATION.layout() != null && !PREPARATION.live()) {
            PREPARATION.invalidate();
            RefinementUniforms.surfaceAvailable(false);
        }
        PACK_DRAWS.beginFrame();
        DESCRIPTOR_COVERAGE.remove();
        coverageView = nearDepth = farDepth = null;
        farToNear = null;
        width = height = 0;
        // Clearing failed lets a frame after a refusal try again. Clearing ownerCleared makes the
        // first ownershipView call clear the owner image again.
        finished = failed = ownerCleared = false;
    }

    /**
     * Runs only for camera-opaque pipelines while a pack is active, and records each one with
     * PACK_DRAWS for the readiness check in resolvePack.
     */
    public static void cameraOpaquePipeline(RenderPipeline pipeline) {
        if (finished) return;
        if (!ChunkRefinement.cameraOpaque(pipeline) || !VitrailLodRenderer.packActive()) return;
        // For a path like "pipeline/pack/a/b" the load name is "a". "pipeline/pack/a" has only
        // three parts, so its load is null.
        String[] parts = pipeline.getLocation().getPath().split("/");
        String load = parts.length > 3 && parts[0].equals("pipeline") && parts[1].equals("pack")
                ? parts[2] : null;
        boolean owned = ChunkRefinement.ownershipSlot(pipeline) >= 0;
        PACK_DRAWS.opaque(load, owned);
        // One camera-opaque pipeline without an ownership output is enough to refuse the whole
        // frame.
        if (!owned) {
            refuse("actual camera opaque pipeline has no ownership writer: "
                    + pipeline.getLocation());
        }
    }

    /**
     * The coverage view is carried on the calling thread: beginDescriptor clears it, coverageView
     * sets it, and endDescriptor returns it (null if it was never set) and clears it.
     */
    public static void beginDescriptor() { DESCRIPTOR_COVERAGE.remove(); }

    public static void coverageView(GpuTextureView view) { DESCRIPTOR_COVERAGE.set(view); }

    public static GpuTextureView endDescriptor() {
        GpuTextureView view = DESCRIPTOR_COVERAGE.get();
        DESCRIPTOR_COVERAGE.remove();
        return view;
    }

    /**
     * Keeps the far depth view and its far-to-near depth transform. If the z row or the level
     * projection is missing, nothing is stored and capture later refuses the frame.
     */
    public static void farDepth(GpuTextureView view) {
        if (finished || view == null) return;
        Vector2f row = new Vector2f();
        Matrix4fc projection = MetalFrameHooks.levelProjection(null);
        if (!VitrailBridge.zRow(row) || projection == null) return;
        farDepth = view;
        farToNear = CompleteSurfaceLayout.depthTransform(projection, row.x, row.y);
    }

    /**
     * Returns this slot's R32_UINT ownership view at the requested size, creating it if needed and
     * clearing it to zero on the first call of each frame.
     */
    public static GpuTextureView ownershipView(int outputWidth, int outputHeight) {
        if (outputWidth <= 0 || outputHeight <= 0) {
            throw new IllegalArgumentException("Empty ownership image");
        }
        // Once the owner image is cleared, every later pass in the frame must use the same size.
        if (ownerCleared && (width != outputWidth || height != outputHeight)) {
            refuse("attachment dimensions changed inside a frame");
            throw new IllegalStateException("Ownership image dimensions changed inside a frame");
        }
        PreparationLayout prepared = PREPARATION.layout();
        // A size change makes the prepared pipelines and images stale, so the preparation is
        // invalidated.
        if (prepared != null && (prepared.width != outputWidth || prepared.height != outputHeight)) {
            PREPARATION.invalidate();
            RefinementUniforms.surfaceAvailable(false);
        }
        width = outputWidth;
        height = outputHeight;
        if (slot.owner == null || !slot.owner.matches(GpuFormat.R32_UINT, width, height)) {
            // The old image is not closed here. retire defers closing by three frames.
            retire(slot.owner);
            slot.owner = image(GpuFormat.R32_UINT, width, height, "geometry ownership");
        }
        if (!ownerCleared) {
            // An empty pass with a clear value only clears the attachment; nothing is drawn.
            RenderPass clear = RenderSystem.getDevice().createCommandEncoder()
                    .createRenderPass(() -> "Alrarex clear geometry ownership", slot.owner.view, Optional.of(new Vector4f()));
            if (clear != null) clear.close();
            ownerCleared = true;
        }
        return slot.owner.view;
    }

    /**
     * Appends the ownership view as an extra colour attachment for pipelines that write ownership,
     * and may snapshot the far surface on the way.
     */
    public static RenderPassDescriptor terrainDescriptor(RenderPipeline pipeline,
                                                         RenderPassDescriptor original,
                                                         GpuTextureView coverage) {
        int slot = ChunkRefinement.ownershipSlot(pipeline);
        if (slot < 0 || original == null) return original;
        // The ownership output sits at the index equal to the descriptor's colour count, so the
        // count must equal the pipeline's ownership slot.
        if (original.colorAttachments().size() != slot || original.depthAttachment() == null) {
            throw new IllegalStateException("Compiled ownership pipeline and descriptor layout disagree");
        }
        GpuTextureView depth = original.depthAttachment().textureView();
        int outputWidth = depth.getWidth(0);
        int outputHeight = depth.getHeight(0);
        boolean wantsCapture = !finished && !failed && !SWITCH.disabled()
                && RefinementUniforms.surfaceProbeWanted();
        boolean snapshot = RefinementUniforms.transitionPossible();
        // A snapshot is needed only when some colour attachment has no saved copy yet this frame.
        boolean needsSnapshot = wantsCapture && snapshot
                && original.colorAttachments().stream().anyMatch(attachment -> attachment != null
                && attachment.textureView() != null
                && !SAVED.containsKey(attachment.textureView().texture()));
        // Pack passes are suspended before recording the owner clear or the snapshot passes. A
        // failure here is not caught and reaches the caller.
        if (!ownerCleared || needsSnapshot) suspendPackPasses();
        GpuTextureView owner = ownershipView(outputWidth, outputHeight);
        if (wantsCapture) {
            try {
                capture(original, coverage, depth, snapshot);
            } catch (RuntimeException error) {
                HandoverSwitch.rethrowDeviceLoss(error);
                refuse("snapshot unavailable: " + error.getMessage());
            }
        }
        // Copied so the original list is left unchanged and the owner can be appended last.
        List<RenderPassDescriptor.Attachment<Optional<Vector4fc>>> colors = new ArrayList<>(original.colorAttachments());
        colors.add(new RenderPassDescriptor.Attachment<>(owner, Optional.empty()));
        augmented++;
        return new RenderPassDescriptor(original.label(), Collections.unmodifiableList(colors),
                original.depthAttachment(), original.renderArea());
    }

    /**
     * Checks that this pass matches the surface seen so far, records its attachments in OBSERVED
     * and, when usable, copies or clears each unsaved attachment into a scratch image.
     */
    private static void capture(RenderPassDescriptor pass, GpuTextureView wantedCoverage,
                                GpuTextureView depth, boolean usable) {
        // Far depth must be a separate texture from the pass's depth, and both must match the
        // frame size.
        if (farDepth == null || farToNear == null || !matching(farDepth) || !matching(depth)
                || farDepth.texture() == depth.texture()) {
            refuse("same-frame far depth/projection unavailable");
            return;
        }
        RenderPass.RenderArea area = pass.renderArea();
        // Requires a full-frame render area at origin 0,0, a D32_FLOAT depth image, and a depth
        // attachment that loads rather than clears.
        if (area == null || area.x() != 0 || area.y() != 0 || area.width() != width || area.height() != height
                || depth.texture().getFormat() != GpuFormat.D32_FLOAT
                || pass.depthAttachment().clearValue().isPresent()) {
            refuse("unsupported render area or depth attachment");
            return;
        }
        // Every opaque group must share one near depth image.
        if (nearDepth != null && nearDepth.texture() != depth.texture()) {
            refuse("opaque groups use different depth images");
            return;
        }
        boolean foundCoverage = false;
        for (RenderPassDescriptor.Attachment<Optional<Vector4fc>> color : pass.colorAttachments()) {
            if (color == null) continue;
            GpuTextureView view = color.textureView();
            if (view == null) continue;
            // Each colour view must match the frame size and have a sampleable colour format, and
            // its texture usage must include bit 4.
            if (!matching(view) || !CompleteSurfaceLayout.sampledColour(view.texture().getFormat())
                    || (view.texture().usage() & 4) == 0) {
                refuse("unsupported colour attachment: " + describe(view) + "; expected " + width
                        + "x" + height + ", base mip0, one layer, normalized/float sampleable colour");
                return;
            }
            if (wantedCoverage != null && view.texture() == wantedCoverage.texture()) foundCoverage = true;
            // A REFUSE action rejects the frame before anything is recorded from this pass.
            if (CompleteSurfaceLayout.snapshotAction(SAVED.containsKey(view.texture()),
                    color.clearValue().isPresent())
                    == CompleteSurfaceLayout.SnapshotAction.REFUSE) {
                refuse("a later opaque group clears an already-written attachment");
                return;
            }
        }
        // The coverage view must be one of this pass's attachments, be R32_FLOAT, and stay the
        // same texture across groups.
        if (!foundCoverage || wantedCoverage.texture().getFormat() != GpuFormat.R32_FLOAT
                || (coverageView != null && coverageView.texture() != wantedCoverage.texture())) {
            refuse("exact coverage attachment identity unavailable or changed");
            return;
        }
        nearDepth = depth;
        coverageView = wantedCoverage;
        for (RenderPassDescriptor.Attachment<Optional<Vector4fc>> color : pass.colorAttachments()) {
            if (color == null || color.textureView() == null) continue;
            GpuTexture texture = color.textureView().texture();
            // Only the first appearance of each texture adds an entry, so OBSERVED keeps
            // first-seen order without duplicates.
            if (OBSERVED_INDICES.containsKey(texture)) continue;
            OBSERVED_INDICES.put(texture, OBSERVED.size());
            OBSERVED.add(new AttachmentSpec(texture.getFormat(), texture == wantedCoverage.texture()));
        }
        // Until the prepared layout starts with OBSERVED, the snapshots are skipped and the
        // surface is marked unavailable. The frame is not refused, so resolvePack can still
        // prepare the layout.
        if (!packPrefixPrepared()) {
            RefinementUniforms.surfaceAvailable(false);
            usable = false;
        }
        if (!usable) return;
        for (RenderPassDescriptor.Attachment<Optional<Vector4fc>> color : pass.colorAttachments()) {
            if (color == null || color.textureView() == null) continue;
            GpuTextureView view = color.textureView();
            CompleteSurfaceLayout.SnapshotAction action = CompleteSurfaceLayout.snapshotAction(
                    SAVED.containsKey(view.texture()), color.clearValue().isPresent());
            // REUSE leaves the existing snapshot in place.
            if (action == CompleteSurfaceLayout.SnapshotAction.REUSE) continue;
            report("snapshotting attachment base mip: " + describe(view));
            // Scratch images are indexed in save order, so the first saved texture uses index 0
            // and the second uses index 1. That order matches the prepared attachment list.
            Image snapshot = scratch(SAVED.size(), view.texture().getFormat());
            // CLEAR fills the snapshot with the attachment's own clear value instead of sampling
            // it.
            if (action == CompleteSurfaceLayout.SnapshotAction.CLEAR) {
                RenderPass clear = RenderSystem.getDevice().createCommandEncoder()
                        .createRenderPass(() -> "Alrarex snapshot attachment clear", snapshot.view,
                                color.clearValue());
                if (clear != null) clear.close();
            } else try (RenderPass copy = RenderSystem.getDevice().createCommandEncoder()
                    .createRenderPass(() -> "Alrarex snapshot far surface", snapshot.view, Optional.empty())) {
                copy.setPipeline(compiled(pipeline(view.texture().getFormat(), false, false)));
                sample(copy, "SurfaceSource", view);
                copy.draw(3, 1, 0, 0);
            }
            SAVED.put(view.texture(), new Saved(view, snapshot, view.texture() == wantedCoverage.texture()));
            captured++;
        }
    }

    /**
     * Runs once per frame at the opaque boundary. It either prepares the observed layout, or draws
     * each saved snapshot back over its destination.
     */
    public static void resolvePack() {
        if (finished) return;
        finished = true;
        if (failed || SWITCH.disabled() || !RefinementUniforms.surfaceProbeWanted()) return;
        // All of near depth, coverage, far depth and the transform must have been captured this
        // frame.
        if (nearDepth == null || coverageView == null || farDepth == null || farToNear == null) {
            refuse("actual pack surface unavailable at opaque boundary");
            return;
        }
        if (!PACK_DRAWS.ready(ChunkRefinement::packReady)) {
            refuse("same-load opaque draw/coverage support changed before resolve");
            return;
        }
        try {
            PreparationLayout layout = new PreparationLayout(false, width, height, List.copyOf(OBSERVED));
            // The first time a layout is seen, this frame only prepares it and reports the surface
            // available. Restores begin once a later frame captures with the prepared layout.
            if (!PREPARATION.ready(layout)) {
                RefinementUniforms.surfaceAvailable(false);
                suspendPackPasses();
                prepare(layout);
                RefinementUniforms.surfaceAvailable(true);
                return;
            }
        } catch (RuntimeException error) {
            HandoverSwitch.rethrowDeviceLoss(error);
            refuse("surface preparation unavailable: " + error.getMessage());
            return;
        }
        // Nothing to restore: the surface is still reported available.
        if (SAVED.isEmpty() || !RefinementUniforms.transitionPossible()) {
            RefinementUniforms.surfaceAvailable(true);
            return;
        }
        try {
            suspendPackPasses();
        } catch (RuntimeException error) {
            disable("pass suspension unavailable at the opaque boundary", error);
            return;
        }
        GpuBuffer plainControls;
        GpuBuffer dryWriteControls;
        // Both uniform buffers are built and every needed pipeline is checked before any restore
        // draws, so a setup failure refuses the frame before any destination is written.
        try {
            plainControls = controls(farToNear, false, false);
            dryWriteControls = controls(farToNear, true, false);
            for (Saved saved : SAVED.values()) {
                compiled(pipeline(saved.destination.texture().getFormat(), true, saved.coverage));
            }
        } catch (RuntimeException error) {
            HandoverSwitch.rethrowDeviceLoss(error);
            refuse("resolve setup unavailable: " + error.getMessage());
            return;
        }
        try {
            // Non-coverage attachments are restored without a depth attachment. The coverage
            // attachment goes last, with near depth attached and the dry-write flag set.
            for (Saved saved : SAVED.values()) {
                if (saved.coverage) continue;
                restore(saved.destination, null, saved.source.view, farDepth, plainControls);
            }
            Saved coverage = SAVED.get(coverageView.texture());
            restore(coverage.destination, nearDepth, coverage.source.view, farDepth, dryWriteControls);
        } catch (RuntimeException error) {
            // A failed restore disables the handover until disable is reset by a pack or world
            // change.
            disable("pack surface restore failed", error);
            return;
        }
        resolved++;
        RefinementUniforms.surfaceAvailable(true);
        report("active: complete near geometry, ownership MRT and pre-entity colour/depth restore");
    }

    /**
     * Native counterpart of resolvePack's preparation: a single colour attachment plus D32_FLOAT
     * depth. Returns true once the layout is prepared, either already or now.
     */
    public static boolean prepareNative(GpuTextureView colour, GpuTextureView depth) {
        if (SWITCH.disabled() || !RefinementUniforms.surfaceProbeWanted()) return false;
        if (!matching(colour) || !matching(depth)
                || !CompleteSurfaceLayout.sampledColour(colour.texture().getFormat())
                || depth.texture().getFormat() != GpuFormat.D32_FLOAT) {
            refuse("native preparation attachment layout unavailable");
            return false;
        }
        // The size comes from the frame fields, which ownershipView sets.
        PreparationLayout layout = new PreparationLayout(true, width, height,
                List.of(new AttachmentSpec(colour.texture().getFormat(), false)));
        if (!PREPARATION.ready(layout)) {
            RefinementUniforms.surfaceAvailable(false);
            prepare(layout);
        }
        return true;
    }

    /**
     * Builds the depth transform from the given projection, scale and offset, then restores one
     * colour target with its depth attached. The restore uses the native-only control flag.
     */
    public static boolean resolveNative(GpuTextureView colour, GpuTextureView depth,
                                        GpuTextureView restoreColour, GpuTextureView restoreDepth,
                                        float depthScale, float depthOffset,
                                        Matrix4fc currentProjection) {
        // Unlike resolvePack, this path does not check the frame's failed flag before the first
        // refusal test below.
        if (SWITCH.disabled() || !RefinementUniforms.transitionPossible()) return false;
        if (!ownerCleared || failed || !matching(colour) || !matching(depth)
                || !matching(restoreColour) || !matching(restoreDepth)) {
            refuse("actual native surface unavailable or resized at resolve");
            return false;
        }
        Matrix4f transform = CompleteSurfaceLayout.depthTransform(currentProjection, depthScale, depthOffset);
        if (transform == null || !CompleteSurfaceLayout.sampledColour(colour.texture().getFormat())
                || depth.texture().getFormat() != GpuFormat.D32_FLOAT) {
            refuse("native surface format or depth transform unsupported");
            return false;
        }
        GpuBuffer controls = controls(transform, false, true);
        restore(colour, depth, restoreColour, restoreDepth, controls);
        resolved++;
        return true;
    }

    /**
     * A full-frame pass into destination. Passing a depth view selects the depth-writing pipeline
     * and attaches that depth.
     */
    private static void restore(GpuTextureView destination, GpuTextureView depth, GpuTextureView source,
                                GpuTextureView depthRange, GpuBuffer controls) {
        RenderPassDescriptor.Builder builder = RenderPassDescriptor
                .builder(() -> "Alrarex restore complete far surface")
                .withColorAttachment(destination)
                .withRenderArea(new RenderPass.RenderArea(0, 0, width, height));
        if (depth != null) builder.withDepthAttachment(depth);
        try (RenderPass restore = RenderSystem.getDevice().createCommandEncoder()
                .createRenderPass(builder.build())) {
            restore.setPipeline(compiled(pipeline(destination.texture().getFormat(), true, depth != null)));
            // The ownership image always comes from the current slot, so ownershipView must have
            // run this frame.
            sample(restore, "GeometryOwner", slot.owner.view);
            sample(restore, "FarDepth", depthRange);
            sample(restore, "SurfaceSource", source);
            restore.setUniform("SurfaceResolve", controls);
            restore.draw(3, 1, 0, 0);
        }
    }

    /**
     * Packs an 80-byte uniform: the 4x4 matrix in bytes 0 to 63, then width, height, dryWrite and
     * nativeDryOnly as floats at bytes 64, 68, 72 and 76.
     */
    private static GpuBuffer controls(Matrix4fc transform, boolean dryWrite, boolean nativeDryOnly) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // 64-byte depth transform, then surface size and the two mode flags
            ByteBuffer data = stack.malloc(80).order(ByteOrder.nativeOrder());
            // The indexed get writes at offset 0 without moving the position, so position(64) is
            // needed before the floats.
            transform.get(0, data);
            data.position(64)
                    .putFloat(width)
                    .putFloat(height)
                    .putFloat(dryWrite ? 1f : 0f)
                    .putFloat(nativeDryOnly ? 1f : 0f)
                    .flip();
            // The data fills 80 bytes of a 128-byte buffer. The buffer is kept in the slot and
            // closed when the slot is reused or at close.
            GpuBuffer buffer = RenderSystem.getDevice().createBuffer(
                    () -> "Alrarex surface depth mapping", 128, data);
            slot.uniforms.add(buffer);
            return buffer;
        }
    }

    /**
     * True when the live pack layout has this frame's size and OBSERVED is a leading prefix of its
     * attachments. With prepared [A, B, C], observed [A, B] passes and observed [B] fails.
     */
    private static boolean packPrefixPrepared() {
        PreparationLayout layout = PREPARATION.layout();
        return layout != null && !layout.nativePath
                && layout.width == width && layout.height == height
                && PREPARATION.live()
                && OBSERVED.size() <= layout.attachments.size()
                && layout.attachments.subList(0, OBSERVED.size()).equals(OBSERVED);
    }

    /**
     * Compiles every pipeline the layout needs and sizes the owner and scratch images of all three
     * slots. It logs only when the layout is first prepared.
     */
    private static void prepare(PreparationLayout layout) {
        long started = System.nanoTime();
        boolean firstPreparation = PREPARATION.prepare(layout, () -> {
            List<CompiledRenderPipeline> compiled = new ArrayList<>();
            for (AttachmentSpec attachment : layout.attachments) {
                // The pack path needs a copy pipeline and a restore for each attachment, with the
                // depth variant only for coverage. The native path needs only depth restores.
                if (!layout.nativePath) compiled.add(preparePipeline(pipeline(attachment.format, false, false)));
                compiled.add(preparePipeline(pipeline(attachment.format, true,
                        layout.nativePath || attachment.coverage)));
            }
            for (Slot target : SLOTS) {
                if (target.owner == null || !target.owner.matches(GpuFormat.R32_UINT, width, height)) {
                    retire(target.owner);
                    target.owner = image(GpuFormat.R32_UINT, width, height, "geometry ownership");
                }
                // The native path keeps no snapshots, so its scratch lists are trimmed to empty.
                int count = layout.nativePath ? 0 : layout.attachments.size();
                for (int index = 0; index < count; index++) {
                    scratch(target, index, layout.attachments.get(index).format);
                }
                while (target.scratch.size() > count) retire(target.scratch.removeLast());
            }
            return compiled;
        });
        if (!firstPreparation) return;
        long bytesPerPixel = GpuFormat.R32_UINT.blockSize();
        if (!layout.nativePath) {
            for (AttachmentSpec attachment : layout.attachments) bytesPerPixel += attachment.format.blockSize();
        }
        // Estimate across all slots. With 1920x1080 and one colour format whose block size, like
        // R32_UINT's, is 4 bytes: 1920*1080*8*3/1048576 gives about 47.5 MiB.
        double residentMib = (double) layout.width * layout.height * bytesPerPixel * SLOTS.length / (1024.0 * 1024.0);
        double elapsedMilliseconds = (System.nanoTime() - started) / 1_000_000.0;
        VoxelClient.LOGGER.info("Block refinement surface prepared: path={}, {}x{}, attachments={}, slots={}, residentMiB={}, preparationMs={}",
                layout.nativePath ? "native" : "pack", layout.width, layout.height,
                layout.attachments.size(), SLOTS.length,
                String.format(Locale.ROOT, "%.1f", residentMib),
                String.format(Locale.ROOT, "%.3f", elapsedMilliseconds));
    }

    /**
     * Reuses a cached pipeline that is still open, and otherwise compiles it. A failed compile
     * throws, which callers turn into a refusal.
     */
    private static CompiledRenderPipeline preparePipeline(RenderPipeline pipeline) {
        CompiledRenderPipeline compiled = COMPILED.get(pipeline);
        if (compiled != null && !compiled.isClosed()) return compiled;
        compiled = RenderSystem.getCompiledPipeline(pipeline);
        if (compiled == null || compiled.isClosed()) {
            throw new IllegalStateException("Surface pipeline did not compile: " + pipeline.getLocation());
        }
        COMPILED.put(pipeline, compiled);
        return compiled;
    }

    /**
     * Lookup only. Calling this before preparation throws.
     */
    private static CompiledRenderPipeline compiled(RenderPipeline pipeline) {
        CompiledRenderPipeline compiled = COMPILED.get(pipeline);
        if (compiled != null && !compiled.isClosed()) return compiled;
        throw new IllegalStateException("Surface pipeline is not prepared: " + pipeline.getLocation());
    }

    /**
     * Builds and caches one fullscreen pipeline per format and variant, for example resolve_depth_
     * followed by the lower-case format name.
     */
    private static RenderPipeline pipeline(GpuFormat format, boolean restore, boolean depthRestore) {
        Map<GpuFormat, RenderPipeline> cache = !restore ? COPIES : depthRestore ? DEPTH_RESTORES : RESTORES;
        return cache.computeIfAbsent(format, formatKey -> {
            String name = (restore ? depthRestore ? "resolve_depth_" : "resolve_" : "copy_")
                    + formatKey.name().toLowerCase(Locale.ROOT);
            BindGroupLayout.Builder layout = BindGroupLayout.builder()
                    .withUniform("SurfaceSource", UniformType.COMBINED_IMAGE_SAMPLER);
            // Restore pipelines also sample the owner and far depth and read the SurfaceResolve
            // buffer. Copy pipelines sample only the source.
            if (restore) layout.withUniform("GeometryOwner", UniformType.COMBINED_IMAGE_SAMPLER)
                    .withUniform("FarDepth", UniformType.COMBINED_IMAGE_SAMPLER)
                    .withUniform("SurfaceResolve", UniformType.UNIFORM_BUFFER);
            RenderPipeline.Builder builder = RenderPipeline.builder().withLocation(
                            Identifier.fromNamespaceAndPath("alrarex", "pipeline/refine/" + name))
                    .withVertexShader("core/screenquad")
                    .withFragmentShader(Identifier.fromNamespaceAndPath("alrarex",
                            "refine/" + (restore ? "resolve" : "copy")))
                    .withBindGroupLayout(layout.build()).withPrimitiveTopology(PrimitiveTopology.TRIANGLES).withCull(false)
                    .withColorTargetState(new ColorTargetState(Optional.empty(), formatKey, 15));
            // The depth variant always passes the depth test and writes depth, so it replaces the
            // target depth wherever it draws.
            if (depthRestore) builder.withDepthStencilState(
                    new DepthStencilState(CompareOp.ALWAYS_PASS, true));
            return builder.build();
        });
    }

    /**
     * False for null or closed views. The shape test compares the view against the current frame
     * size.
     */
    private static boolean matching(GpuTextureView view) {
        return view != null && !view.isClosed() && CompleteSurfaceLayout.matchingBase(width, height,
                view.getWidth(0), view.getHeight(0), view.baseMipLevel(), view.mipLevels(),
                view.texture().getDepthOrLayers());
    }

    private static String describe(GpuTextureView view) {
        if (view == null) return "null";
        GpuTexture texture = view.texture();
        return texture.getLabel() + " format=" + texture.getFormat() + " view="
                + view.getWidth(0) + "x" + view.getHeight(0) + " baseMip=" + view.baseMipLevel()
                + " viewMips=" + view.mipLevels() + " textureMips=" + texture.getMipLevels()
                + " layers=" + texture.getDepthOrLayers() + " usage=0x"
                + Integer.toHexString(texture.usage()) + " closed=" + view.isClosed();
    }

    /**
     * Uses the current frame's slot.
     */
    private static Image scratch(int index, GpuFormat format) {
        return scratch(slot, index, format);
    }

    private static Image scratch(Slot target, int index, GpuFormat format) {
        while (target.scratch.size() <= index) target.scratch.add(null);
        Image image = target.scratch.get(index);
        if (image == null || !image.matches(format, width, height)) {
            retire(image);
            image = image(format, width, height, "far attachment snapshot " + index);
            target.scratch.set(index, image);
        }
        return image;
    }

    /**
     * One mip level and one layer.
     */
    private static Image image(GpuFormat format, int imageWidth, int imageHeight, String name) {
        GpuDevice device = RenderSystem.getDevice();
        // usage 12: sampled and render attachment
        GpuTexture texture = device.createTexture(() -> "Alrarex " + name, 12, format, imageWidth, imageHeight, 1, 1);
        return new Image(texture, device.createTextureView(texture));
    }

    /**
     * Nearest filtering with clamp-to-edge.
     */
    private static void sample(RenderPass pass, String name, GpuTextureView view) {
        pass.setUniform(name, view, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
    }

    /**
     * Flushes held geometry and suspends the level pass through reflective calls. If they are
     * unavailable, the surface is marked unavailable and IllegalStateException is thrown.
     */
    private static void suspendPackPasses() {
        try {
            if (flushGeometry == null) {
                flushGeometry = Class.forName("dev.vitrail.render.GeometryHold")
                        .getMethod("flush", Supplier.class);
                suspendLevel = Class.forName("dev.vitrail.render.GraphicsApi").getMethod("suspendLevelPass");
            }
            flushGeometry.invoke(null, (Supplier<String>) () -> "Alrarex complete-surface handover");
            suspendLevel.invoke(null);
        } catch (ReflectiveOperationException error) {
            RefinementUniforms.surfaceAvailable(false);
            throw new IllegalStateException("Vitrail pass suspension API unavailable", error);
        }
    }

    /**
     * refused counts frames, not reasons: only the first refusal in a frame increments it.
     */
    private static void refuse(String reason) {
        if (!failed) refused++;
        failed = true;
        RefinementUniforms.surfaceAvailable(false);
        report("complete near retained: " + reason);
    }

    /**
     * Device loss propagates. Otherwise the switch is disabled and the warning is logged only by
     * the call that first disabled it.
     */
    private static void disable(String what, RuntimeException error) {
        HandoverSwitch.rethrowDeviceLoss(error);
        boolean first = SWITCH.disable();
        failed = true;
        RefinementUniforms.surfaceAvailable(false);
        if (first) VoxelClient.LOGGER.warn(
                "Block refinement surface handover disabled until the shader pack or the world changes: {}",
                what, error);
    }

    /**
     * Switches the handover back on for a new world. The message is logged only when newWorld
     * reports a change.
     */
    public static void newWorld() {
        if (SWITCH.newWorld()) {
            VoxelClient.LOGGER.info("A new LOD session started; block refinement surface handover is switched on again");
        }
    }

    public static boolean disabled() { return SWITCH.disabled(); }

    private static void report(String reason) {
        if (REPORTED.add(reason)) VoxelClient.LOGGER.info("Block refinement surface handover: {}", reason);
    }

    /**
     * For example, a resource retired in frame 10 is closed at the start of frame 13.
     */
    private static void retire(AutoCloseable resource) {
        if (resource != null) RETIRED.addLast(new Retired(resource, frame + SLOTS.length));
    }

    /**
     * A close failure is logged and does not stop the remaining closes.
     */
    private static void close(AutoCloseable resource) {
        try { resource.close(); } catch (Exception error) {
            VoxelClient.LOGGER.warn("Surface handover resource close failed", error);
        }
    }

    public static Map<String, Object> stats() {
        return Map.of("descriptors", augmented, "snapshots", captured,
                "resolvedFrames", resolved, "refusedFrames", refused);
    }

    /**
     * Closes slot resources and every retired resource at once, and forgets the preparation and
     * compiled pipelines. The uncompiled pipeline caches are kept.
     */
    public static void close() {
        for (Slot entry : SLOTS) {
            if (entry.owner != null) entry.owner.close();
            entry.owner = null;
            entry.scratch.forEach(image -> { if (image != null) image.close(); });
            entry.scratch.clear();
            entry.uniforms.forEach(UncheckedAutoCloseable::close);
            entry.uniforms.clear();
        }
        while (!RETIRED.isEmpty()) close(RETIRED.removeFirst().resource);
        SAVED.clear();
        OBSERVED_INDICES.clear();
        OBSERVED.clear();
        PREPARATION.invalidate();
        COMPILED.clear();
        coverageView = nearDepth = farDepth = null;
    }
}
