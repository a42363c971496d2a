// Stand-in for Minecraft's SurfaceSystem: walks each column down and applies the surface rule to the default block near the top of every run of ground.
package net.minecraft.world.level.levelgen;

import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Depth here counts blocks down from the last air or fluid, and the rule is asked only for the top
 * four default blocks of each run, while Minecraft's varies surface depth with noise.
 */
public final class SurfaceSystem {
    private final BlockState defaultBlock;

    public SurfaceSystem(BlockState defaultBlock) {
        this.defaultBlock = defaultBlock;
    }

    public void buildSurface(RandomState random, BiomeManager biomes, boolean useLegacyRandomSource,
            WorldGenerationContext context, ChunkAccess chunk, NoiseChunk noise, SurfaceRules.RuleSource rule,
            Set<Holder<Biome>> possibleBiomes) {
        int minX = chunk.getPos().getMinBlockX();
        int minZ = chunk.getPos().getMinBlockZ();
        int top = chunk.getHighestSectionPosition() + 15;
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int depth = -1;
                boolean underwater = false;
                for (int y = top; y >= chunk.getMinY(); y--) {
                    BlockState state = chunk.getSectionBlockState(x, y, z);
                    if (state.isAir() || !state.getFluidState().isEmpty()) {
                        depth = -1;
                        underwater = !state.isAir();
                        continue;
                    }
                    depth++;
                    if (depth > 3 || state != defaultBlock) {
                        continue;
                    }
                    BlockState replaced = rule.apply(biomes.getBiome(minX + x, y, minZ + z), depth, underwater, y);
                    if (replaced != null) {
                        chunk.getSection(chunk.getSectionIndex(y)).setBlockState(x, y & 15, z, replaced);
                    }
                }
            }
        }
    }
}
