// Stand-in for RenderPearl's GpuTexture: a texture's label, usage bits, format, size, layers and mip levels (no texels).
package com.mojang.renderpearl.api.textures;

import com.mojang.renderpearl.api.GpuFormat;

public class GpuTexture implements AutoCloseable {
    private final String label;
    private final int usage;
    private final GpuFormat format;
    private final int width;
    private final int height;
    private final int depthOrLayers;
    private final int mipLevels;
    private boolean closed;

    public GpuTexture(String label, int usage, GpuFormat format, int width, int height, int depthOrLayers, int mipLevels) {
        this.label = label;
        this.usage = usage;
        this.format = format;
        this.width = width;
        this.height = height;
        this.depthOrLayers = depthOrLayers;
        this.mipLevels = mipLevels;
    }

    public String getLabel() {
        return label;
    }

    /** Usage bits, e.g. 4 sampled and 8 render attachment. */
    public int usage() {
        return usage;
    }

    public GpuFormat getFormat() {
        return format;
    }

    public int getWidth(int mip) {
        return Math.max(1, width >> mip);
    }

    public int getHeight(int mip) {
        return Math.max(1, height >> mip);
    }

    public int getDepthOrLayers() {
        return depthOrLayers;
    }

    public int getMipLevels() {
        return mipLevels;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
