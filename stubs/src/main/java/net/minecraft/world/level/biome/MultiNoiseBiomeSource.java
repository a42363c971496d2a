// Stand-in for Minecraft's MultiNoiseBiomeSource: the biome whose climate point lies nearest the sampled climate.
package net.minecraft.world.level.biome;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

public final class MultiNoiseBiomeSource extends BiomeSource {
    private final List<Map.Entry<Climate.ParameterPoint, Holder<Biome>>> parameters;

    public MultiNoiseBiomeSource(List<Map.Entry<Climate.ParameterPoint, Holder<Biome>>> parameters) {
        this.parameters = List.copyOf(parameters);
    }

    /** Oceans where the land is low, land biomes by temperature and humidity, hills where it is high. */
    public static MultiNoiseBiomeSource overworld(Registry<Biome> biomes) {
        return new MultiNoiseBiomeSource(List.of(
                point(biomes, Biomes.DEEP_OCEAN, 0.0, 0.0, -0.8), point(biomes, Biomes.OCEAN, 0.0, 0.0, -0.3),
                point(biomes, Biomes.BEACH, 0.3, 0.0, 0.0), point(biomes, Biomes.PLAINS, 0.2, -0.2, 0.4),
                point(biomes, Biomes.FOREST, 0.1, 0.4, 0.4), point(biomes, Biomes.TAIGA, -0.5, 0.3, 0.4),
                point(biomes, Biomes.SNOWY_PLAINS, -0.8, -0.2, 0.4), point(biomes, Biomes.DESERT, 0.8, -0.6, 0.4),
                point(biomes, Biomes.SAVANNA, 0.6, -0.2, 0.4), point(biomes, Biomes.JUNGLE, 0.7, 0.7, 0.4),
                point(biomes, Biomes.BADLANDS, 0.9, -0.9, 0.6), point(biomes, Biomes.WINDSWEPT_HILLS, 0.0, 0.0, 0.9)));
    }

    private static Map.Entry<Climate.ParameterPoint, Holder<Biome>> point(Registry<Biome> biomes, ResourceKey<Biome> key,
            double temperature, double humidity, double continentalness) {
        return Map.entry(new Climate.ParameterPoint(temperature, humidity, continentalness), biomes.getOrThrow(key));
    }

    @Override
    public Set<Holder<Biome>> possibleBiomes() {
        Set<Holder<Biome>> biomes = new LinkedHashSet<>();
        parameters.forEach(entry -> biomes.add(entry.getValue()));
        return biomes;
    }

    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        // This stub matches just three climate values against single points, while the game
        // matches ranges over more climate parameters.
        Climate.TargetPoint target = sampler.sample(quartX, quartY, quartZ);
        Map.Entry<Climate.ParameterPoint, Holder<Biome>> best = parameters.getFirst();
        for (Map.Entry<Climate.ParameterPoint, Holder<Biome>> entry : parameters) {
            if (entry.getKey().distanceSquared(target) < best.getKey().distanceSquared(target)) {
                best = entry;
            }
        }
        return best.getValue();
    }
}
