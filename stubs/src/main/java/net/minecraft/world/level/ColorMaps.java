// Stand-in for Minecraft's biome colour-map lookup: blends three corner colours by temperature and downfall (both 0..1).
package net.minecraft.world.level;

final class ColorMaps {
    private ColorMaps() {
    }

    /** Cold to hot-dry by temperature, then toward hot-wet by downfall scaled with temperature; opaque ARGB. */
    static int blend(double temperature, double downfall, int cold, int hotDry, int hotWet) {
        double wet = downfall * temperature;
        int warm = lerp(temperature, cold, hotDry);
        return 0xFF000000 | lerp(wet, warm, hotWet);
    }

    private static int lerp(double t, int from, int to) {
        int color = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int a = from >> shift & 0xFF;
            int b = to >> shift & 0xFF;
            color |= (int) Math.round(a + t * (b - a)) << shift;
        }
        return color;
    }
}
