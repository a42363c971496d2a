// Stand-in for Minecraft's ChunkMap: a level's chunk storage, the region files of its folder.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.storage.SimpleRegionStorage;

public class ChunkMap extends SimpleRegionStorage {
    public ChunkMap(Path regionFolder) {
        super(regionFolder);
    }

    /** What an upgrade of a saved chunk needs to know: the dimension and the generator type. */
    public static CompoundTag getChunkDataFixContextTag(ResourceKey<Level> dimension, Optional<Identifier> generator) {
        CompoundTag context = new CompoundTag();
        context.putString("dimension", dimension.identifier().toString());
        generator.ifPresent(type -> context.putString("generator", type.toString()));
        return context;
    }
}
