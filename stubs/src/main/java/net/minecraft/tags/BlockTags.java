// Stand-in for Minecraft's BlockTags: the block tags the mod tests; Blocks binds them to blocks.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

/**
 * Declares only a subset of the block tags in Minecraft's BlockTags; code naming any other will
 * not compile against this stub.
 */
public final class BlockTags {
    public static final TagKey<Block> LEAVES = create("leaves");
    public static final TagKey<Block> WART_BLOCKS = create("wart_blocks");
    public static final TagKey<Block> LOGS = create("logs");
    public static final TagKey<Block> BAMBOO_BLOCKS = create("bamboo_blocks");
    public static final TagKey<Block> PLANKS = create("planks");
    public static final TagKey<Block> WOODEN_SLABS = create("wooden_slabs");
    public static final TagKey<Block> WOODEN_STAIRS = create("wooden_stairs");
    public static final TagKey<Block> WOODEN_FENCES = create("wooden_fences");
    public static final TagKey<Block> WOODEN_DOORS = create("wooden_doors");
    public static final TagKey<Block> WOODEN_TRAPDOORS = create("wooden_trapdoors");
    public static final TagKey<Block> SAND = create("sand");
    public static final TagKey<Block> TERRACOTTA = create("terracotta");
    public static final TagKey<Block> GLAZED_TERRACOTTA = create("glazed_terracotta");
    public static final TagKey<Block> SNOW = create("snow");
    public static final TagKey<Block> ICE = create("ice");
    public static final TagKey<Block> GRASS_BLOCKS = create("grass_blocks");
    public static final TagKey<Block> MOSS_BLOCKS = create("moss_blocks");
    public static final TagKey<Block> DIRT = create("dirt");
    public static final TagKey<Block> MUD = create("mud");
    public static final TagKey<Block> BASE_STONE_OVERWORLD = create("base_stone_overworld");
    public static final TagKey<Block> STONE_BRICKS = create("stone_bricks");
    public static final TagKey<Block> STONE_ORE_REPLACEABLES = create("stone_ore_replaceables");
    public static final TagKey<Block> BASE_STONE_NETHER = create("base_stone_nether");
    public static final TagKey<Block> NYLIUM = create("nylium");
    public static final TagKey<Block> BEACON_BASE_BLOCKS = create("beacon_base_blocks");
    public static final TagKey<Block> ANVIL = create("anvil");
    public static final TagKey<Block> CAULDRONS = create("cauldrons");
    public static final TagKey<Block> COPPER = create("copper");
    public static final TagKey<Block> BARS = create("bars");
    public static final TagKey<Block> CHAINS = create("chains");
    public static final TagKey<Block> LIGHTNING_RODS = create("lightning_rods");
    public static final TagKey<Block> MINEABLE_WITH_PICKAXE = create("mineable/pickaxe");
    public static final TagKey<Block> MINEABLE_WITH_AXE = create("mineable/axe");
    public static final TagKey<Block> MINEABLE_WITH_SHOVEL = create("mineable/shovel");
    public static final TagKey<Block> FLOWERS = create("flowers");

    private BlockTags() {
    }

    private static TagKey<Block> create(String name) {
        return TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
    }
}
