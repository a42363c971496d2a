// Stand-in for the game's (Minecraft) dimension type: the fields the mod reads, as a plain record.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean hasSkyLight, boolean hasCeiling, int minY, int logicalHeight, Skybox skybox) {

    public enum Skybox { NONE, OVERWORLD, END }
}
