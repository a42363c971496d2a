// Stand-in for Vitrail's RenderScale: draws the world into a scaled target and pastes it back into the main target.
package dev.vitrail.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.FilterMode;

import java.util.Optional;

public final class RenderScale {
    private static TextureTarget scaled;
    private static int percent = 100;
    /** The target the world is drawn into: the scaled one between ensure and endWorld. */
    private static RenderTarget output;

    private RenderScale() {
    }

    /** The render scale in percent of the main target, 10 to 100. */
    public static void wanted(int asked) {
        percent = Math.clamp(asked, 10, 100);
    }

    /** The scaled world target at this frame's size, made or resized as needed, now the output. */
    public static TextureTarget ensure(RenderTarget main) {
        int width = Math.max(1, main.width * percent / 100);
        int height = Math.max(1, main.height * percent / 100);
        if (scaled == null) {
            scaled = GraphicsApi.textureTarget("vitrail scaled world", width, height, true, GpuFormat.RGBA8_UNORM);
        } else if (scaled.width != width || scaled.height != height) {
            scaled.resize(width, height);
        }
        output = scaled;
        return scaled;
    }

    /** Makes the main target the output again and, when the world was drawn scaled, pastes it into the main target. */
    public static void endWorld(RenderTarget main, CommandEncoder encoder) {
        boolean drawnScaled = scaled != null && output == scaled;
        restore(main);
        if (!drawnScaled) {
            return;
        }
        try (RenderPass paste = encoder.createRenderPass(() -> "vitrail paste", main.getColorTextureView(), Optional.empty())) {
            paste.setUniform("InSampler", scaled.getColorTextureView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
        }
    }

    public static void restore(RenderTarget main) {
        output = main;
    }
}
