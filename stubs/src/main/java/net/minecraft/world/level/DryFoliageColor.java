// Stand-in for Minecraft's DryFoliageColor: the dry foliage colour map, here a blend between cold, hot-dry and hot-wet colours.
package net.minecraft.world.level;

public final class DryFoliageColor {
    private DryFoliageColor() {
    }

    public static int get(double temperature, double downfall) {
        return ColorMaps.blend(temperature, downfall, 0x7B5334, 0xA0612E, 0x6D4B2A);
    }
}
