// Stand-in for Minecraft's NoiseBasedChunkGenerator: terrain from its settings' density functions, sea from a global fluid picker.
package net.minecraft.world.level.levelgen;

import com.google.common.base.Suppliers;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.ScopedDensityBuffer;

/**
 * Samples final density over one column or a whole chunk and turns it into blocks through a
 * disabled aquifer, with no structure term or blending; unlike Minecraft's, fillFromNoise runs at
 * once and updates no heightmaps.
 */
public class NoiseBasedChunkGenerator extends ChunkGenerator {
    private final Holder<NoiseGeneratorSettings> settings;
    private final Supplier<Aquifer.FluidPicker> globalFluidPicker;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource);
        this.settings = settings;
        // Every position gets the sea status, so there is no lava layer here, while Minecraft's
        // picker gives lava below the lower of y -54 and sea level.
        this.globalFluidPicker = Suppliers.memoize(() -> {
            Aquifer.FluidStatus sea = new Aquifer.FluidStatus(settings.value().seaLevel(), settings.value().defaultFluid());
            return (x, y, z) -> sea;
        });
    }

    public Holder<NoiseGeneratorSettings> generatorSettings() {
        return settings;
    }

    @Override
    public int getSeaLevel() {
        return settings.value().seaLevel();
    }

    @Override
    public Optional<Identifier> getTypeNameForDataFixer() {
        return Optional.of(Identifier.withDefaultNamespace("noise"));
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        NoiseGeneratorSettings s = settings.value();
        NoiseSettings noise = s.noiseSettings().clampToHeightAccessor(level);
        DensityVolume column = new DensityVolume(1, noise.height(), 1, x, noise.minY(), z);
        try (NoiseChunk chunk = new NoiseChunk(random, null, s, globalFluidPicker.get(), Blender.empty(), column);
             ScopedDensityBuffer density = chunk.cachingSamplers().get(s.noiseRouter().finalDensity()).sampleVolume(column)) {
            for (int i = noise.height() - 1; i >= 0; i--) {
                BlockState state = chunk.aquifer().computeSubstance(x, column.blockY(i), z, density.get(column.indexUnchecked(0, i, 0)));
                if (type.isOpaque().test(state == null ? s.defaultBlock() : state)) {
                    return column.blockY(i) + 1;
                }
            }
        }
        // Minecraft's falls back to the level's lowest y rather than the clamped noise bottom.
        return noise.minY();
    }

    @Override
    public void fillFromNoise(RandomState random, ChunkAccess chunk) {
        NoiseGeneratorSettings s = settings.value();
        NoiseSettings noise = s.noiseSettings().clampToHeightAccessor(chunk);
        DensityVolume volume = new DensityVolume(16, noise.height(), 16,
                chunk.getPos().getMinBlockX(), noise.minY(), chunk.getPos().getMinBlockZ());
        try (NoiseChunk noiseChunk = new NoiseChunk(random, null, s, globalFluidPicker.get(), Blender.empty(), volume);
             ScopedDensityBuffer density = noiseChunk.cachingSamplers().get(s.noiseRouter().finalDensity()).sampleVolume(volume)) {
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    for (int i = 0; i < noise.height(); i++) {
                        int y = volume.blockY(i);
                        BlockState state = noiseChunk.aquifer().computeSubstance(volume.blockX(x), y, volume.blockZ(z),
                                density.get(volume.indexUnchecked(x, i, z)));
                        if (state == null) {
                            state = s.defaultBlock();
                        }
                        if (!state.isAir()) {
                            chunk.getSection(chunk.getSectionIndex(y)).setBlockState(x, y & 15, z, state);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void buildSurface(RandomState random, BiomeManager biomes, ChunkAccess chunk) {
        NoiseGeneratorSettings s = settings.value();
        random.surfaceSystem().buildSurface(random, biomes, s.useLegacyRandomSource(),
                new WorldGenerationContext(this, chunk), chunk, null, s.surfaceRule(), biomeSource.possibleBiomes());
    }
}
