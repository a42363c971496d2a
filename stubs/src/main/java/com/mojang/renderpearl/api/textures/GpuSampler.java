// Stand-in for RenderPearl's GpuSampler: a sampler's filter and edge mode.
package com.mojang.renderpearl.api.textures;

public record GpuSampler(FilterMode filter, boolean clampToEdge) {
}
