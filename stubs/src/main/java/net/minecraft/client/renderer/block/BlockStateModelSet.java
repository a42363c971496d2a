// Stand-in for Minecraft's BlockStateModelSet: a model per block state: a cube of its block's sprite, or crossed quads for blocks without collision.
package net.minecraft.client.renderer.block;

import java.util.List;
import java.util.Set;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockStateModelSet {
    /** Blocks whose quads take the biome tint (besides leaves). */
    private static final Set<Block> TINTED = Set.of(Blocks.GRASS_BLOCK, Blocks.SHORT_GRASS, Blocks.TALL_GRASS, Blocks.VINE,
            Blocks.SUGAR_CANE, Blocks.LILY_PAD);

    /**
     * Unlike the game, whose models come from the packs' blockstate and model files, this stub
     * gives every non-air state a single quad whose sprite is "block/" plus the block's path. The
     * tint comes from a fixed block list rather than the game's block colours.
     */
    public BlockStateModel get(BlockState state) {
        Identifier block = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        BakedQuad.MaterialInfo material = new BakedQuad.MaterialInfo(new TextureAtlasSprite(new SpriteContents(
                Identifier.fromNamespaceAndPath(block.getNamespace(), "block/" + block.getPath()))),
                TINTED.contains(state.getBlock()) || state.is(BlockTags.LEAVES));
        List<BakedQuad> quads = state.isAir() ? List.of() : List.of(new BakedQuad(material));
        boolean cube = !state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).isEmpty();
        // For a colliding block, every face direction gets the quad and null gets none. A
        // non-colliding block gets the quad only under null.
        BlockStateModelPart part = direction -> (direction == null) != cube ? quads : List.of();
        return new BlockStateModel() {
            @Override
            public void collectParts(RandomSource random, List<BlockStateModelPart> parts) {
                parts.add(part);
            }

            @Override
            public BakedQuad.MaterialInfo particleMaterial() {
                return material;
            }
        };
    }
}
