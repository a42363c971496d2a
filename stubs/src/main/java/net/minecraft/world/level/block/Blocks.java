// Stand-in for Minecraft's Blocks: the blocks the mod and its stand-ins name, registered with their tags and states.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

import static net.minecraft.tags.BlockTags.*;

/**
 * Only the blocks listed here exist in this stub, where the game registers many more, so the state
 * ids that register hands out differ from the game's.
 */
public final class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().air().sound(SoundType.EMPTY)));
    public static final Block STONE = register("stone", new Block(solid(MapColor.STONE, SoundType.STONE)), BASE_STONE_OVERWORLD, STONE_ORE_REPLACEABLES, MINEABLE_WITH_PICKAXE);
    /**
     * A plain Block with one state here, unlike the game, whose grass block, podzol and mycelium
     * carry a snowy property.
     */
    public static final Block GRASS_BLOCK = register("grass_block", new Block(solid(MapColor.GRASS, SoundType.GRASS)), BlockTags.DIRT, GRASS_BLOCKS, MINEABLE_WITH_SHOVEL);
    public static final Block DIRT = register("dirt", new Block(solid(MapColor.DIRT, SoundType.GRASS)), BlockTags.DIRT, MINEABLE_WITH_SHOVEL);
    public static final Block COARSE_DIRT = register("coarse_dirt", new Block(solid(MapColor.DIRT, SoundType.GRASS)), BlockTags.DIRT, MINEABLE_WITH_SHOVEL);
    public static final Block PODZOL = register("podzol", new Block(solid(MapColor.PODZOL, SoundType.GRASS)), BlockTags.DIRT, MINEABLE_WITH_SHOVEL);
    public static final Block MYCELIUM = register("mycelium", new Block(solid(MapColor.COLOR_PURPLE, SoundType.GRASS)), BlockTags.DIRT, MINEABLE_WITH_SHOVEL);
    public static final Block MUD = register("mud", new Block(solid(MapColor.TERRACOTTA_LIGHT_GRAY, SoundType.MUD)), BlockTags.MUD, MINEABLE_WITH_SHOVEL);
    public static final Block CLAY = register("clay", new Block(solid(MapColor.CLAY, SoundType.GRAVEL)), MINEABLE_WITH_SHOVEL);
    public static final Block SAND = register("sand", new Block(solid(MapColor.SAND, SoundType.SAND)), BlockTags.SAND, MINEABLE_WITH_SHOVEL);
    public static final Block RED_SAND = register("red_sand", new Block(solid(MapColor.COLOR_ORANGE, SoundType.SAND)), BlockTags.SAND, MINEABLE_WITH_SHOVEL);
    public static final Block GRAVEL = register("gravel", new Block(solid(MapColor.STONE, SoundType.GRAVEL)), MINEABLE_WITH_SHOVEL);
    public static final Block SANDSTONE = register("sandstone", new Block(solid(MapColor.SAND, SoundType.STONE)), MINEABLE_WITH_PICKAXE);
    public static final Block BEDROCK = register("bedrock", new Block(solid(MapColor.STONE, SoundType.STONE)));
    public static final Block TERRACOTTA = register("terracotta", new Block(solid(MapColor.COLOR_ORANGE, SoundType.STONE)), BlockTags.TERRACOTTA, MINEABLE_WITH_PICKAXE);
    public static final DyedBlocks DYED_TERRACOTTA = new DyedBlocks(
            terracotta("white", MapColor.TERRACOTTA_WHITE), terracotta("orange", MapColor.TERRACOTTA_ORANGE),
            terracotta("yellow", MapColor.TERRACOTTA_YELLOW), terracotta("light_gray", MapColor.TERRACOTTA_LIGHT_GRAY),
            terracotta("brown", MapColor.TERRACOTTA_BROWN), terracotta("red", MapColor.TERRACOTTA_RED));
    public static final Block SNOW_BLOCK = register("snow_block", new Block(solid(MapColor.SNOW, SoundType.SNOW)), BlockTags.SNOW, MINEABLE_WITH_SHOVEL);
    public static final Block SNOW = register("snow", new SnowLayerBlock(solid(MapColor.SNOW, SoundType.SNOW)), BlockTags.SNOW, MINEABLE_WITH_SHOVEL);
    public static final Block ICE = register("ice", new Block(solid(MapColor.ICE, SoundType.GLASS).noOcclusion()), BlockTags.ICE, MINEABLE_WITH_PICKAXE);
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, Properties.of().mapColor(MapColor.WATER)));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, Properties.of().mapColor(MapColor.FIRE).lightLevel(15)));
    /**
     * One state here, while the game's oak log and basalt are rotated pillars with an axis
     * property.
     */
    public static final Block OAK_LOG = register("oak_log", new Block(solid(MapColor.WOOD, SoundType.WOOD)), LOGS, MINEABLE_WITH_AXE);
    public static final Block OAK_LEAVES = leaves("oak_leaves");
    public static final Block SPRUCE_LEAVES = leaves("spruce_leaves");
    public static final Block BIRCH_LEAVES = leaves("birch_leaves");
    public static final Block JUNGLE_LEAVES = leaves("jungle_leaves");
    public static final Block ACACIA_LEAVES = leaves("acacia_leaves");
    public static final Block DARK_OAK_LEAVES = leaves("dark_oak_leaves");
    public static final Block MANGROVE_LEAVES = leaves("mangrove_leaves");
    public static final Block CHERRY_LEAVES = leaves("cherry_leaves");
    public static final Block PALE_OAK_LEAVES = leaves("pale_oak_leaves");
    public static final Block ORANGE_POPLAR_LEAVES = leaves("orange_poplar_leaves");
    public static final Block SHORT_GRASS = register("short_grass", new VegetationBlock(plant().replaceable()));
    public static final Block TALL_GRASS = register("tall_grass", new DoublePlantBlock(plant().replaceable()));
    public static final Block POPPY = register("poppy", new VegetationBlock(plant()), FLOWERS);
    public static final Block WILDFLOWERS = register("wildflowers", new FlowerBedBlock(plant()), FLOWERS);
    public static final Block VINE = register("vine", new VineBlock(plant()));
    public static final Block SUGAR_CANE = register("sugar_cane", new SugarCaneBlock(plant()));
    public static final Block LILY_PAD = register("lily_pad", new LilyPadBlock(plant()));
    public static final Block MOSS_CARPET = register("moss_carpet", new CarpetBlock(solid(MapColor.COLOR_GREEN, SoundType.MOSS_CARPET)));
    public static final Block PALE_MOSS_CARPET = register("pale_moss_carpet", new MossyCarpetBlock(solid(MapColor.COLOR_LIGHT_GRAY, SoundType.MOSS_CARPET)));
    public static final Block BAMBOO = register("bamboo", new BambooStalkBlock(solid(MapColor.PLANT, SoundType.BAMBOO)), BAMBOO_BLOCKS, MINEABLE_WITH_AXE);
    /**
     * One state here; the game's cactus has an age property.
     */
    public static final Block CACTUS = register("cactus", new Block(solid(MapColor.PLANT, SoundType.WOOL).noOcclusion()));
    public static final Block PUMPKIN = register("pumpkin", new Block(solid(MapColor.COLOR_ORANGE, SoundType.WOOD)), MINEABLE_WITH_AXE);
    public static final Block MELON = register("melon", new Block(solid(MapColor.COLOR_GREEN, SoundType.WOOD)), MINEABLE_WITH_AXE);
    /**
     * One state here, unlike the game's mushroom blocks, which carry a boolean property per face.
     */
    public static final Block BROWN_MUSHROOM_BLOCK = register("brown_mushroom_block", new Block(solid(MapColor.DIRT, SoundType.WOOD)), MINEABLE_WITH_AXE);
    public static final Block RED_MUSHROOM_BLOCK = register("red_mushroom_block", new Block(solid(MapColor.COLOR_RED, SoundType.WOOD)), MINEABLE_WITH_AXE);
    public static final Block MUSHROOM_STEM = register("mushroom_stem", new Block(solid(MapColor.SNOW, SoundType.WOOD)), MINEABLE_WITH_AXE);
    public static final Block MANGROVE_ROOTS = register("mangrove_roots", new Block(solid(MapColor.PODZOL, SoundType.WOOD).noOcclusion()), MINEABLE_WITH_AXE);
    /**
     * One state here; the game's bee nest has facing and honey level properties.
     */
    public static final Block BEE_NEST = register("bee_nest", new Block(solid(MapColor.COLOR_YELLOW, SoundType.WOOD)), MINEABLE_WITH_AXE);
    public static final Block BIG_DRIPLEAF = register("big_dripleaf", new Block(plant()));
    public static final Block BIG_DRIPLEAF_STEM = register("big_dripleaf_stem", new Block(plant()));
    public static final Block NETHERRACK = register("netherrack", new Block(solid(MapColor.NETHER, SoundType.NETHERRACK)), BASE_STONE_NETHER, MINEABLE_WITH_PICKAXE);
    public static final Block CRIMSON_NYLIUM = register("crimson_nylium", new Block(solid(MapColor.CRIMSON_NYLIUM, SoundType.NYLIUM)), NYLIUM, MINEABLE_WITH_PICKAXE);
    public static final Block WARPED_NYLIUM = register("warped_nylium", new Block(solid(MapColor.WARPED_NYLIUM, SoundType.NYLIUM)), NYLIUM, MINEABLE_WITH_PICKAXE);
    public static final Block SOUL_SAND = register("soul_sand", new Block(solid(MapColor.COLOR_BROWN, SoundType.SOUL_SAND)), MINEABLE_WITH_SHOVEL);
    public static final Block SOUL_SOIL = register("soul_soil", new Block(solid(MapColor.COLOR_BROWN, SoundType.SOUL_SOIL)), MINEABLE_WITH_SHOVEL);
    public static final Block BASALT = register("basalt", new Block(solid(MapColor.COLOR_BLACK, SoundType.BASALT)), BASE_STONE_NETHER, MINEABLE_WITH_PICKAXE);
    public static final Block BLACKSTONE = register("blackstone", new Block(solid(MapColor.COLOR_BLACK, SoundType.STONE)), BASE_STONE_NETHER, MINEABLE_WITH_PICKAXE);
    public static final Block IRON_BLOCK = register("iron_block", new Block(solid(MapColor.METAL, SoundType.IRON)), BEACON_BASE_BLOCKS, MINEABLE_WITH_PICKAXE);
    public static final Block BEACON = register("beacon", new BeaconBlock(solid(MapColor.ICE, SoundType.GLASS).lightLevel(15)));
    public static final Block RED_STAINED_GLASS = register("red_stained_glass", new StainedGlassBlock(DyeColor.RED, solid(MapColor.COLOR_RED, SoundType.GLASS)));

    private Blocks() {
    }

    /** The dyed variants of one block. */
    public record DyedBlocks(Block white, Block orange, Block yellow, Block lightGray, Block brown, Block red) {
    }

    private static Properties solid(MapColor color, SoundType sound) {
        return Properties.of().mapColor(color).sound(sound);
    }

    private static Properties plant() {
        return solid(MapColor.PLANT, SoundType.GRASS).noCollision();
    }

    /**
     * Leaves are plain blocks with one state in this stub, whereas the game's leaves carry
     * distance, persistent and waterlogged properties.
     */
    private static Block leaves(String name) {
        return register(name, new Block(solid(MapColor.PLANT, SoundType.GRASS).noOcclusion()), LEAVES, MINEABLE_WITH_AXE);
    }

    private static Block terracotta(String color, MapColor mapColor) {
        return register(color + "_terracotta", new Block(solid(mapColor, SoundType.STONE)), BlockTags.TERRACOTTA, MINEABLE_WITH_PICKAXE);
    }

    @SafeVarargs
    private static Block register(String name, Block block, TagKey<Block>... tags) {
        // Tags are bound here at registration, while in the game block tags come from data packs
        // loaded later.
        block.holder = BuiltInRegistries.BLOCK.register(
                ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name)), block, Set.of(tags));
        for (BlockState state : block.getPossibleStates()) {
            Block.BLOCK_STATE_REGISTRY.add(state);
        }
        return block;
    }
}
