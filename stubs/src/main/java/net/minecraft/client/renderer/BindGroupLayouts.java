// Stand-in for Minecraft's BindGroupLayouts: shared bind group layouts.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.UniformType;

public final class BindGroupLayouts {
    /** One sampled input texture, "InSampler". */
    public static final BindGroupLayout IN_SAMPLER = BindGroupLayout.builder()
            .withUniform("InSampler", UniformType.COMBINED_IMAGE_SAMPLER)
            .build();

    private BindGroupLayouts() {
    }
}
