// Stand-in for Blaze3D's RenderTarget: a colour texture and an optional depth texture of one size, with their views.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public abstract class RenderTarget {
    /** Usage of both textures: copied to and from, sampled and rendered to. */
    private static final int USAGE = 15;

    public int width;
    public int height;
    protected final String label;
    private final boolean useDepth;
    private final GpuFormat colorFormat;
    private GpuTexture colorTexture;
    private GpuTextureView colorTextureView;
    private GpuTexture depthTexture;
    private GpuTextureView depthTextureView;

    protected RenderTarget(String label, boolean useDepth, GpuFormat colorFormat) {
        this.label = label;
        this.useDepth = useDepth;
        this.colorFormat = colorFormat;
    }

    /** Remakes the textures at the new size. */
    public void resize(int width, int height) {
        destroyBuffers();
        GpuDevice device = RenderSystem.getDevice();
        colorTexture = device.createTexture(() -> label + " / Color", USAGE, colorFormat, width, height, 1, 1);
        colorTextureView = device.createTextureView(colorTexture);
        if (useDepth) {
            depthTexture = device.createTexture(() -> label + " / Depth", USAGE, GpuFormat.D32_FLOAT, width, height, 1, 1);
            depthTextureView = device.createTextureView(depthTexture);
        }
        this.width = width;
        this.height = height;
    }

    private void destroyBuffers() {
        if (colorTexture != null) {
            colorTextureView.close();
            colorTexture.close();
        }
        if (depthTexture != null) {
            depthTextureView.close();
            depthTexture.close();
        }
        colorTexture = depthTexture = null;
        colorTextureView = depthTextureView = null;
    }

    public GpuTexture getColorTexture() {
        return colorTexture;
    }

    public GpuTextureView getColorTextureView() {
        return colorTextureView;
    }

    /** Null for a target without depth. */
    public GpuTexture getDepthTexture() {
        return depthTexture;
    }

    public GpuTextureView getDepthTextureView() {
        return depthTextureView;
    }
}
