package dev.alrarex.lod.source;

import dev.alrarex.bridge.ChunkGeneratorAccess;
import dev.alrarex.bridge.NoiseGeneratorAccess;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.FeatureSorter;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;

/** A stand-in server level of one biome, its generator carrying what the two common mixins add. */
public final class StandInWorld {
    public static final RegistryAccess REGISTRIES = VanillaRegistries.createLookup();
    /** The seed of the tests' overworld. */
    public static final long SEED = 42L;

    private StandInWorld() {
    }

    static Holder<Biome> biome(ResourceKey<Biome> key) {
        return REGISTRIES.<Biome>lookupOrThrow(Registries.BIOME).getOrThrow(key);
    }

    /** The plains overworld from the seed, on a server of its own in the given world folder. */
    static ServerLevel overworld(Path world) {
        return overworld(new MinecraftServer(world, REGISTRIES));
    }

    /** The server's plains overworld from the seed. */
    public static ServerLevel overworld(MinecraftServer server) {
        return level(server, Level.OVERWORLD, BuiltinDimensionTypes.OVERWORLD, Biomes.PLAINS,
                NoiseGeneratorSettings.overworld(), SEED);
    }

    /** The overworld the game makes from the seed (the overworld's terrain over its biomes), on the given server. */
    public static ServerLevel gameOverworld(MinecraftServer server) {
        return new ServerLevel(server, Level.OVERWORLD, BuiltinDimensionTypes.OVERWORLD, new MixedIn(
                MultiNoiseBiomeSource.overworld(REGISTRIES.lookupOrThrow(Registries.BIOME)),
                NoiseGeneratorSettings.overworld()), SEED);
    }

    static ServerLevel level(MinecraftServer server, ResourceKey<Level> dimension, DimensionType type,
            ResourceKey<Biome> biome, NoiseGeneratorSettings settings, long seed) {
        return new ServerLevel(server, dimension, type, new MixedIn(new FixedBiomeSource(biome(biome)), settings), seed);
    }

    /** The generator's ocean-floor height at a column. */
    public static int floor(ServerLevel level, int x, int z) {
        return level.getChunkSource().getGenerator().getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, level,
                level.getChunkSource().randomState());
    }

    /** The noise generator as the mixins leave it: the bridge interfaces read its private fields, as @Shadow does. */
    static final class MixedIn extends NoiseBasedChunkGenerator implements NoiseGeneratorAccess, ChunkGeneratorAccess {
        MixedIn(BiomeSource biomes, NoiseGeneratorSettings settings) {
            super(biomes, Holder.direct(settings));
        }

        @Override
        public Supplier<Aquifer.FluidPicker> macosVoxel$globalFluidPicker() {
            return shadow(NoiseBasedChunkGenerator.class, "globalFluidPicker");
        }

        @Override
        public Supplier<List<FeatureSorter.StepFeatureData>> macosVoxel$featuresPerStep() {
            return shadow(ChunkGenerator.class, "featuresPerStep");
        }

        @SuppressWarnings("unchecked")
        private <T> T shadow(Class<?> owner, String name) {
            try {
                Field field = owner.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(this);
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException(error);
            }
        }
    }
}
