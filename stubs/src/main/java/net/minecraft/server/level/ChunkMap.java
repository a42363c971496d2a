// Stand-in for Minecraft's ChunkMap: a level's chunk storage, the region files of its folder, and the saving of its chunks.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;
import net.minecraft.world.level.chunk.storage.SimpleRegionStorage;

public class ChunkMap extends SimpleRegionStorage {
    final ServerLevel level;

    public ChunkMap(ServerLevel level, Path regionFolder) {
        super(regionFolder);
        this.level = level;
    }

    /** Writes the chunk to its region file; true once it is written (a failed write throws). */
    boolean save(ChunkAccess chunk) {
        write(chunk.getPos(), SerializableChunkData.copyOf(level, chunk).write()).join();
        return true;
    }

    /** What an upgrade of a saved chunk needs to know: the dimension and the generator type. */
    public static CompoundTag getChunkDataFixContextTag(ResourceKey<Level> dimension, Optional<Identifier> generator) {
        CompoundTag context = new CompoundTag();
        context.putString("dimension", dimension.identifier().toString());
        generator.ifPresent(type -> context.putString("generator", type.toString()));
        return context;
    }
}
