// Stand-in for Minecraft's SectionPos: the coordinates of a 16x16x16 chunk section.
package net.minecraft.core;

import net.minecraft.world.level.ChunkPos;

public record SectionPos(int x, int y, int z) {
    public static SectionPos of(int x, int y, int z) {
        return new SectionPos(x, y, z);
    }

    public static SectionPos of(ChunkPos pos, int sectionY) {
        return new SectionPos(pos.x(), sectionY, pos.z());
    }

    /** The lowest, north-west block of the section. */
    public BlockPos origin() {
        return new BlockPos(x << 4, y << 4, z << 4);
    }

    public long asLong() {
        return BlockPos.asLong(x, y, z);
    }
}
