// Stand-in for Minecraft's FoliageColor: the foliage colour map, here a blend between cold, hot-dry and hot-wet colours.
package net.minecraft.world.level;

public final class FoliageColor {
    private FoliageColor() {
    }

    public static int get(double temperature, double downfall) {
        return ColorMaps.blend(temperature, downfall, 0x60A17B, 0xAEA42A, 0x1ABF00);
    }
}
