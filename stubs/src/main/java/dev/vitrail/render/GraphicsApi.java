// Stand-in for Vitrail's GraphicsApi: makes its render targets and texture views; it keeps no level pass open.
package dev.vitrail.render;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public final class GraphicsApi {
    private GraphicsApi() {
    }

    public static TextureTarget textureTarget(String label, int width, int height, boolean depth, GpuFormat format) {
        return new TextureTarget(label, width, height, depth, format);
    }

    /** Closes the level pass before another pass opens; none is kept open here, so there is nothing to close. */
    public static void suspendLevelPass() {
    }

    /** The view if it already has this size, else a new sampled attachment (the old view and texture are closed). */
    static GpuTextureView sized(GpuTextureView view, GpuDevice device, String label, GpuFormat format, int width, int height) {
        if (view != null && view.getWidth(0) == width && view.getHeight(0) == height) {
            return view;
        }
        if (view != null) {
            view.close();
            view.texture().close();
        }
        GpuTexture texture = device.createTexture(() -> label, 12, format, width, height, 1, 1);
        return device.createTextureView(texture);
    }
}
