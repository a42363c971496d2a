package dev.alrarex.compat;

import dev.alrarex.render.metal.MetalFrameHooks;
import dev.alrarex.render.refine.RefinementSections;
import dev.alrarex.render.refine.RefinementUniforms;

import java.util.Map;

/**
 * Block refinement as the client start and the LOD client see it: installed once, told where the
 * camera is and how far the LODs cover, and closed when the client stops.
 */
public final class RefinementPlatform {
    private RefinementPlatform() {
    }

    /** Chooses native refinement when Sodium runs without Vitrail. */
    public static void install() {
        MetalFrameHooks.installRefinement();
    }

    public static boolean enabled() {
        return RefinementUniforms.enabled();
    }

    public static void camera(double x, double z) {
        RefinementSections.camera(x, z);
    }

    /** This frame's LOD coverage: whether the view is covered, and the nearest distance the LODs reach. */
    public static void coverage(boolean ready, float near) {
        RefinementUniforms.coverage(ready, near);
    }

    /** The LOD session closed: its coverage is gone, so pending transitions are dropped. */
    public static void clearCoverage() {
        RefinementSections.coverage(false, 0f);
    }

    public static Map<String, Object> stats() {
        return RefinementSections.stats();
    }

    public static void close() {
        RefinementUniforms.close();
    }
}
