// Stand-in for Minecraft's ChunkGenerator: a dimension's terrain source: biomes, base heights, feature steps and chunk filling.
package net.minecraft.world.level.chunk;

import com.google.common.base.Suppliers;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.FeatureSorter;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

public abstract class ChunkGenerator {
    protected final BiomeSource biomeSource;
    private final Supplier<List<FeatureSorter.StepFeatureData>> featuresPerStep;

    protected ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
        this.featuresPerStep = Suppliers.memoize(() -> FeatureSorter.buildFeaturesPerStep(List.copyOf(biomeSource.possibleBiomes())));
    }

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    public BiomeGenerationSettings getBiomeGenerationSettings(Holder<Biome> biome) {
        return biome.value().getGenerationSettings();
    }

    /** One above the highest block of the heightmap's kind that generation puts in the column. */
    public abstract int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random);

    public abstract int getSeaLevel();

    /** The generator's type name that saved chunks record for upgrades. */
    public abstract Optional<Identifier> getTypeNameForDataFixer();

    /** Fills every section's biomes from the biome source. */
    public void createBiomes(RandomState random, ChunkAccess chunk) {
        for (int i = 0; i < chunk.getSectionsCount(); i++) {
            chunk.getSection(i).fillBiomesFromNoise(biomeSource, random.sampler(),
                    QuartPos.fromBlock(chunk.getPos().getMinBlockX()), QuartPos.fromSection(chunk.getMinSectionY() + i),
                    QuartPos.fromBlock(chunk.getPos().getMinBlockZ()));
        }
    }

    /** Fills the chunk's terrain. */
    public abstract void fillFromNoise(RandomState random, ChunkAccess chunk);

    /** Replaces the top of the terrain by biome; none by default. */
    public void buildSurface(RandomState random, BiomeManager biomes, ChunkAccess chunk) {
    }
}
