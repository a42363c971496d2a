// Stand-in for Minecraft's NoiseSettings: the generator's vertical range and its cell size (in quarts: 4-block units).
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.LevelHeightAccessor;

public record NoiseSettings(int minY, int height, int noiseSizeHorizontal, int noiseSizeVertical) {
    public int getCellWidth() {
        return noiseSizeHorizontal << 2;
    }

    public int getCellHeight() {
        return noiseSizeVertical << 2;
    }

    /** These settings cut to the level's range, rounded inward to whole cells. */
    public NoiseSettings clampToHeightAccessor(LevelHeightAccessor level) {
        int cell = getCellHeight();
        int bottom = Math.max(minY, Math.ceilDiv(level.getMinY(), cell) * cell);
        int top = Math.min(minY + height, Math.floorDiv(level.getMaxY() + 1, cell) * cell);
        return new NoiseSettings(bottom, Math.max(0, top - bottom), noiseSizeHorizontal, noiseSizeVertical);
    }
}
