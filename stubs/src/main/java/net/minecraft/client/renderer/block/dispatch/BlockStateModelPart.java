// Stand-in for Minecraft's BlockStateModelPart: the quads of one model part per face (null for unculled quads).
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;

@FunctionalInterface
public interface BlockStateModelPart {
    List<BakedQuad> getQuads(Direction direction);
}
