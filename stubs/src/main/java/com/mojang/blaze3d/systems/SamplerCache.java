// Stand-in for Blaze3D's sampler cache: one sampler per filter and edge mode.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;

import java.util.EnumMap;
import java.util.Map;

public final class SamplerCache {
    private final Map<FilterMode, GpuSampler> clampToEdge = new EnumMap<>(FilterMode.class);

    public synchronized GpuSampler getClampToEdge(FilterMode filter) {
        return clampToEdge.computeIfAbsent(filter, mode -> new GpuSampler(mode, true));
    }
}
