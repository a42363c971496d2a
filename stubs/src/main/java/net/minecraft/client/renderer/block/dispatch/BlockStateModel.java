// Stand-in for Minecraft's BlockStateModel: the baked model of a block state, made of parts.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.util.RandomSource;

public interface BlockStateModel {
    void collectParts(RandomSource random, List<BlockStateModelPart> parts);

    BakedQuad.MaterialInfo particleMaterial();
}
