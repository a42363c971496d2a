// Stand-in for Minecraft's Biome: climate (temperature, downfall), colours and the features it places.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.DryFoliageColor;
import net.minecraft.world.level.FoliageColor;
import net.minecraft.world.level.GrassColor;

public final class Biome {
    /** Temperature lost per block above the snow line's base. */
    private static final float COOLING_PER_BLOCK = 0.05f / 30.0f;

    private final float temperature;
    private final float downfall;
    private final BiomeSpecialEffects specialEffects;
    private final BiomeGenerationSettings generationSettings;

    public Biome(float temperature, float downfall, BiomeSpecialEffects specialEffects, BiomeGenerationSettings generationSettings) {
        this.temperature = temperature;
        this.downfall = downfall;
        this.specialEffects = specialEffects;
        this.generationSettings = generationSettings;
    }

    /** Colder higher up: from 17 blocks above sea level on. */
    public float getHeightAdjustedTemperature(BlockPos pos, int seaLevel) {
        // The game also adds a position-based noise term to the height above that line; this stub
        // subtracts only the plain height difference.
        return temperature - Math.max(0, pos.getY() - (seaLevel + 17)) * COOLING_PER_BLOCK;
    }

    public boolean coldEnoughToSnow(BlockPos pos, int seaLevel) {
        return getHeightAdjustedTemperature(pos, seaLevel) < 0.15f;
    }

    public int getGrassColor(double x, double z) {
        int color = specialEffects.grassColorOverride().orElseGet(() -> GrassColor.get(clampedTemperature(), clampedDownfall()));
        return specialEffects.grassColorModifier().modifyColor(x, z, color);
    }

    public int getFoliageColor() {
        return specialEffects.foliageColorOverride().orElseGet(() -> FoliageColor.get(clampedTemperature(), clampedDownfall()));
    }

    public int getDryFoliageColor() {
        return specialEffects.dryFoliageColorOverride().orElseGet(() -> DryFoliageColor.get(clampedTemperature(), clampedDownfall()));
    }

    public int getWaterColor() {
        return specialEffects.waterColor();
    }

    public BiomeSpecialEffects getSpecialEffects() {
        return specialEffects;
    }

    public BiomeGenerationSettings getGenerationSettings() {
        return generationSettings;
    }

    private double clampedTemperature() {
        return Math.clamp(temperature, 0.0f, 1.0f);
    }

    private double clampedDownfall() {
        return Math.clamp(downfall, 0.0f, 1.0f);
    }
}
