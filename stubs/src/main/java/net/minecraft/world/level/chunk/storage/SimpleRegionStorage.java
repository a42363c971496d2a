// Stand-in for Minecraft's SimpleRegionStorage: chunk tags kept in the region files of one folder.
package net.minecraft.world.level.chunk.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.ChunkPos;

public class SimpleRegionStorage {
    private final Path folder;

    public SimpleRegionStorage(Path folder) {
        this.folder = folder;
    }

    public CompletableFuture<Optional<CompoundTag>> read(ChunkPos pos) {
        try {
            return CompletableFuture.completedFuture(RegionFile.read(folder, pos));
        } catch (IOException error) {
            return CompletableFuture.failedFuture(error);
        }
    }

    public CompletableFuture<Void> write(ChunkPos pos, CompoundTag tag) {
        try {
            RegionFile.write(folder, pos, tag);
            return CompletableFuture.completedFuture(null);
        } catch (IOException error) {
            return CompletableFuture.failedFuture(new UncheckedIOException(error));
        }
    }

    /**
     * Brings a tag to the target data version. Every save format here has the same layout, so the
     * upgrade only restamps the version; the context (dimension, generator) is not needed.
     */
    public CompoundTag upgradeChunkTag(CompoundTag tag, int defaultVersion, CompoundTag context, int targetVersion) {
        CompoundTag upgraded = tag.copy();
        return NbtUtils.addDataVersion(upgraded, targetVersion);
    }
}
