// Stand-in for Minecraft's RegionFile: one file of up to 32x32 chunks, a header of offsets and lengths, then deflated tags.
package net.minecraft.world.level.chunk.storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.ChunkPos;

final class RegionFile {
    private static final int HEADER = 1024 * 8;

    private RegionFile() {
    }

    static Path pathOf(Path folder, ChunkPos pos) {
        return folder.resolve("r." + pos.getRegionX() + "." + pos.getRegionZ() + ".mca");
    }

    private static int slot(ChunkPos pos) {
        return ((pos.z() & 31) << 5 | pos.x() & 31) * 8;
    }

    static synchronized Optional<CompoundTag> read(Path folder, ChunkPos pos) throws IOException {
        Path file = pathOf(folder, pos);
        if (!Files.exists(file)) {
            return Optional.empty();
        }
        try (RandomAccessFile region = new RandomAccessFile(file.toFile(), "r")) {
            region.seek(slot(pos));
            long offset = region.readInt() & 0xFFFFFFFFL;
            int length = region.readInt();
            if (length == 0) {
                return Optional.empty();
            }
            byte[] bytes = new byte[length];
            region.seek(offset);
            region.readFully(bytes);
            try (DataInputStream in = new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(bytes)))) {
                return Optional.of(NbtIo.read(in));
            }
        }
    }

    /** Appends the chunk's tag and points the header at it. */
    static synchronized void write(Path folder, ChunkPos pos, CompoundTag tag) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(bytes))) {
            NbtIo.write(tag, out);
        }
        Files.createDirectories(folder);
        try (RandomAccessFile region = new RandomAccessFile(pathOf(folder, pos).toFile(), "rw")) {
            if (region.length() < HEADER) {
                region.setLength(HEADER);
            }
            long offset = region.length();
            region.seek(offset);
            region.write(bytes.toByteArray());
            region.seek(slot(pos));
            region.writeInt((int) offset);
            region.writeInt(bytes.size());
        }
    }
}
