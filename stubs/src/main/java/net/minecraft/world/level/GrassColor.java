// Stand-in for Minecraft's GrassColor: the grass colour map, here a blend between cold, hot-dry and hot-wet colours.
package net.minecraft.world.level;

public final class GrassColor {
    private GrassColor() {
    }

    public static int get(double temperature, double downfall) {
        return ColorMaps.blend(temperature, downfall, 0x80B497, 0xBFB755, 0x47CD33);
    }
}
