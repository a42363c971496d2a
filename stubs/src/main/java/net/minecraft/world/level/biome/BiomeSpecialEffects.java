// Stand-in for Minecraft's BiomeSpecialEffects: a biome's water colour, colour overrides and grass colour modifier.
package net.minecraft.world.level.biome;

import java.util.Optional;

public record BiomeSpecialEffects(int waterColor, Optional<Integer> grassColorOverride, Optional<Integer> foliageColorOverride,
        Optional<Integer> dryFoliageColorOverride, GrassColorModifier grassColorModifier) {

    /** Effects with only a water colour. */
    public static BiomeSpecialEffects water(int waterColor) {
        return new BiomeSpecialEffects(waterColor, Optional.empty(), Optional.empty(), Optional.empty(), GrassColorModifier.NONE);
    }

    public enum GrassColorModifier {
        NONE,
        /** Darker grass, varying from block to block. */
        DARK_FOREST;

        public int modifyColor(double x, double z, int color) {
            if (this == NONE) {
                return color;
            }
            int shade = (int) (Math.floorMod((long) Math.floor(x) * 31 + (long) Math.floor(z) * 17, 8L)) * 2;
            return ((color & 0xFEFEFE) + 0x28340A >> 1) - (shade << 8);
        }
    }
}
