package dev.alrarex.client;

import dev.alrarex.render.LodFog;

import net.minecraft.client.renderer.fog.FogData;

/**
 * The fog the current frame uses, recorded once per frame so the LOD pass reads this
 * frame's fog input; any other fog gets an input computed from its own environmental
 * start and end.
 */
public final class FrameFog {
    private static FogData fog;
    private static LodFog.Input input;

    private FrameFog() {}

    public static void record(FogData frameFog, LodFog.Input frameInput) {
        fog = frameFog;
        input = frameInput;
    }

    public static LodFog.Input inputFor(FogData frameFog) {
        // This is an identity comparison: only the exact FogData object recorded this frame reuses
        // the recorded input.
        if (frameFog == fog && input != null) return input;
        return LodFog.Input.other(frameFog.environmentalStart, frameFog.environmentalEnd);
    }
}
