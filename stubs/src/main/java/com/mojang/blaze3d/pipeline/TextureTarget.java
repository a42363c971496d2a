// Stand-in for Blaze3D's TextureTarget: a render target made at a given size.
package com.mojang.blaze3d.pipeline;

import com.mojang.renderpearl.api.GpuFormat;

public class TextureTarget extends RenderTarget {
    public TextureTarget(String label, int width, int height, boolean useDepth) {
        this(label, width, height, useDepth, GpuFormat.RGBA8_UNORM);
    }

    public TextureTarget(String label, int width, int height, boolean useDepth, GpuFormat colorFormat) {
        super(label, useDepth, colorFormat);
        resize(width, height);
    }
}
