// Stand-in for RenderPearl's GpuTextureView: a range of mip levels of a texture.
package com.mojang.renderpearl.api.textures;

public class GpuTextureView implements AutoCloseable {
    private final GpuTexture texture;
    private final int baseMipLevel;
    private final int mipLevels;
    private boolean closed;

    public GpuTextureView(GpuTexture texture, int baseMipLevel, int mipLevels) {
        this.texture = texture;
        this.baseMipLevel = baseMipLevel;
        this.mipLevels = mipLevels;
    }

    public GpuTexture texture() {
        return texture;
    }

    public int baseMipLevel() {
        return baseMipLevel;
    }

    public int mipLevels() {
        return mipLevels;
    }

    public int getWidth(int mip) {
        return texture.getWidth(baseMipLevel + mip);
    }

    public int getHeight(int mip) {
        return texture.getHeight(baseMipLevel + mip);
    }

    /** A view is unusable once it or its texture is closed. */
    public boolean isClosed() {
        return closed || texture.isClosed();
    }

    @Override
    public void close() {
        closed = true;
    }
}
