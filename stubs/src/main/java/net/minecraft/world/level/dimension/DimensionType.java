// Stand-in for the game's (Minecraft) dimension type: the fields the mod reads, as a plain record.
package net.minecraft.world.level.dimension;

import java.nio.file.Path;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.Level;

public record DimensionType(boolean hasSkyLight, boolean hasCeiling, int minY, int height, int logicalHeight, Skybox skybox,
        CardinalLighting.Type cardinalLightType) {

    public enum Skybox { NONE, OVERWORLD, END }

    /** Where a dimension's files live inside the world folder. */
    public static Path getStorageFolder(ResourceKey<Level> dimension, Path worldFolder) {
        if (dimension == Level.OVERWORLD) {
            return worldFolder;
        }
        if (dimension == Level.NETHER) {
            return worldFolder.resolve("DIM-1");
        }
        if (dimension == Level.END) {
            return worldFolder.resolve("DIM1");
        }
        return worldFolder.resolve("dimensions").resolve(dimension.identifier().getNamespace())
                .resolve(dimension.identifier().getPath());
    }
}
