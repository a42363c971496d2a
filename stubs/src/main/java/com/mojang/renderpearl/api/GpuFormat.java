// Stand-in for RenderPearl's GpuFormat: the texture formats the mod names, with their aspect and bytes per texel.
package com.mojang.renderpearl.api;

public enum GpuFormat {
    RGBA8_UNORM(true, 4),
    R32_UINT(true, 4),
    R32_SINT(true, 4),
    R32_FLOAT(true, 4),
    D32_FLOAT(false, 4);

    private final boolean colorAspect;
    private final int blockSize;

    GpuFormat(boolean colorAspect, int blockSize) {
        this.colorAspect = colorAspect;
        this.blockSize = blockSize;
    }

    public boolean hasColorAspect() {
        return colorAspect;
    }

    /** Bytes per texel. */
    public int blockSize() {
        return blockSize;
    }
}
