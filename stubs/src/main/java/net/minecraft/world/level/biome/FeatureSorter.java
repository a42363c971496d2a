// Stand-in for Minecraft's FeatureSorter: per decoration step, every feature of a set of biomes with its index.
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public final class FeatureSorter {
    private FeatureSorter() {
    }

    /** One step's features in order, and the index of each. */
    public record StepFeatureData(List<PlacedFeature> features, ToIntFunction<PlacedFeature> indexMapping) {
    }

    /** The features of each step, in the order the biomes list them, each once. */
    public static List<StepFeatureData> buildFeaturesPerStep(List<Holder<Biome>> biomes) {
        int steps = biomes.stream().mapToInt(biome -> biome.value().getGenerationSettings().features().size()).max().orElse(0);
        List<StepFeatureData> result = new ArrayList<>();
        for (int step = 0; step < steps; step++) {
            List<PlacedFeature> features = new ArrayList<>();
            Map<PlacedFeature, Integer> indices = new IdentityHashMap<>();
            for (Holder<Biome> biome : biomes) {
                var perStep = biome.value().getGenerationSettings().features();
                if (step >= perStep.size()) continue;
                for (Holder<PlacedFeature> feature : perStep.get(step)) {
                    if (indices.putIfAbsent(feature.value(), features.size()) == null) {
                        features.add(feature.value());
                    }
                }
            }
            result.add(new StepFeatureData(List.copyOf(features), feature -> indices.getOrDefault(feature, -1)));
        }
        return result;
    }
}
