package dev.alrarex.render.vitrail;

import dev.alrarex.VoxelClient;
import dev.alrarex.hooks.MixinHooks;

import java.util.concurrent.atomic.AtomicBoolean;

import org.joml.Vector2f;

/**
 * The Vitrail far-terrain switch and the LOD volume that Vitrail's depth is pointed at.
 */
public final class VitrailBridge {

    private static volatile boolean enabled;
    private static volatile Volume volume;

    private record Volume(float scale, float offset, int radiusBlocks) {}
    /**
     * Atomic, so the refusal is logged at most once even if several threads call enable.
     */
    private static final AtomicBoolean refusalLogged = new AtomicBoolean();

    private VitrailBridge() {}

    /** Which far-terrain renderer draws. */
    public enum Renderer {VITRAIL, METAL, NONE}

    public static Renderer rendererFor(boolean hooksReady, boolean packActive) {
        // Ready hooks win whatever the pack state. Without them, an active pack gets no far
        // terrain rather than the Metal path.
        if (hooksReady) return Renderer.VITRAIL;
        return packActive ? Renderer.NONE : Renderer.METAL;
    }

    /** Whether the hooks the Vitrail bridge needs are in place (see {@link MixinHooks}). */
    public static boolean hooksReady() {
        return MixinHooks.ready(MixinHooks.Feature.VITRAIL_BRIDGE);
    }

    /** @return whether the switch is on: false when the hooks are not ready, in which
     *  case the refusal is logged once. */
    public static boolean enable() {
        if (!hooksReady()) {
            if (refusalLogged.compareAndSet(false, true)) VoxelClient.LOGGER.warn("Vitrail far-terrain switch stays off: {}", MixinHooks.problems(MixinHooks.Feature.VITRAIL_BRIDGE));
            return false;
        }
        // The epoch advances only on an actual off-to-on change, so repeated enable calls do not
        // bump it.
        if (!enabled) {
            enabled = true;
            PackEpoch.changed();
            VoxelClient.LOGGER.info("Vitrail far-terrain switch on: DhDepth answers the alrarex LOD volume");
        }
        return true;
    }

    public static void disable() {
        if (enabled) {
            enabled = false;
            PackEpoch.changed();
            VoxelClient.LOGGER.info("Vitrail far-terrain switch off");
        }
    }

    public static boolean enabled() {
        return enabled;
    }

    /** Advances the pack epoch when a compiled pack pipeline belongs to a new load. */
    public static void packPipelineCompiled(String path) {
        PackEpoch.observePipeline(path);
    }

    public static int packEpoch() {
        return PackEpoch.current();
    }

    /**
     * Stores the LOD volume as its Z row, {@code near / (far - near)} and
     * {@code far * near / (far - near)}, with its radius; a volume equal to the stored
     * one is not replaced. Throws on a non-positive or inverted range or radius.
     */
    public static void setVolume(float nearPlane, float farPlane, int radiusBlocks) {
        // Written as a negation so NaN for either plane fails too, since every comparison with NaN
        // is false.
        if (!(nearPlane > 0 && farPlane > nearPlane && radiusBlocks > 0)) {
            throw new IllegalArgumentException("Invalid LOD volume: near " + nearPlane + ", far " + farPlane + ", radius " + radiusBlocks);
        }

        // E.g. near 1 and far 5 give scale 0.25 and offset 1.25.
        float scale = nearPlane / (farPlane - nearPlane);
        float offset = farPlane * nearPlane / (farPlane - nearPlane);
        var current = volume;
        // An unchanged volume keeps the same instance. A new one is published with a single
        // volatile write, so readers never see mixed fields.
        if (current == null || current.scale != scale || current.offset != offset || current.radiusBlocks != radiusBlocks) {
            volume = new Volume(scale, offset, radiusBlocks);
        }
    }

    /** Forgets the volume. */
    public static void clearVolume() {
        volume = null;
    }

    /** Writes the Z row (scale, offset) of the volume into {@code out}; false, leaving
     *  {@code out} untouched, when no volume is set. */
    public static boolean zRow(Vector2f out) {
        // Read once into a local, so a concurrent clearVolume cannot null it between the check and
        // the read.
        var current = volume;
        if (current == null) return false;
        out.set(current.scale, current.offset);
        return true;
    }

    /** The volume's radius in blocks, or -1 with no volume. */
    public static int renderDistanceBlocks() {
        var current = volume;
        return current == null ? -1 : current.radiusBlocks;
    }

}
