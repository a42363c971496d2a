// Stand-in for Minecraft's SurfaceRules: what replaces the default block near the surface, by biome and depth.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.Holder;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class SurfaceRules {
    private SurfaceRules() {
    }

    /** A surface rule: the block for a default-block position, or null to keep it. */
    @FunctionalInterface
    public interface RuleSource {
        /** depth 0 is the top block of a run of ground, underwater when fluid lies above it. */
        BlockState apply(Holder<Biome> biome, int depth, boolean underwater, int y);
    }

    /** Grass over dirt, sand on beaches and deserts, red sand over terracotta in badlands, gravel and sand under water. */
    public static RuleSource overworld() {
        return (biome, depth, underwater, y) -> {
            String path = biome.unwrapKey().map(key -> key.identifier().getPath()).orElse("");
            if (depth > 3 || biome.is(BiomeTags.IS_MOUNTAIN)) {
                return null;
            }
            if (biome.is(BiomeTags.IS_BADLANDS)) {
                return state(depth == 0 ? Blocks.RED_SAND : Blocks.TERRACOTTA);
            }
            if (biome.is(BiomeTags.IS_BEACH) || path.equals("desert")) {
                return state(depth < 3 ? Blocks.SAND : Blocks.SANDSTONE);
            }
            if (underwater) {
                return state(biome.is(BiomeTags.IS_DEEP_OCEAN) ? Blocks.GRAVEL : depth == 0 ? Blocks.SAND : Blocks.DIRT);
            }
            return state(depth == 0 ? Blocks.GRASS_BLOCK : Blocks.DIRT);
        };
    }

    /** Nylium, soul sand and basalt floors in their nether biomes. */
    public static RuleSource nether() {
        return (biome, depth, underwater, y) -> {
            if (depth > 1 || underwater) {
                return null;
            }
            return switch (biome.unwrapKey().map(key -> key.identifier().getPath()).orElse("")) {
                case "crimson_forest" -> depth == 0 ? state(Blocks.CRIMSON_NYLIUM) : null;
                case "warped_forest" -> depth == 0 ? state(Blocks.WARPED_NYLIUM) : null;
                case "soul_sand_valley" -> state(depth == 0 ? Blocks.SOUL_SAND : Blocks.SOUL_SOIL);
                case "basalt_deltas" -> state(Blocks.BASALT);
                default -> null;
            };
        };
    }

    private static BlockState state(Block block) {
        return block.defaultBlockState();
    }
}
