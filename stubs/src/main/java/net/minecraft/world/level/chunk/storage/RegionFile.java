// Stand-in for Minecraft's RegionFile: one file of up to 32x32 chunks, a 4 KiB header of one 4-byte location per chunk, then 4 KiB sectors of length-prefixed deflated tags.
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
    /** The sector size; sector 0 is the header. */
    private static final int SECTOR = 4096;

    private RegionFile() {
    }

    static Path pathOf(Path folder, ChunkPos pos) {
        return folder.resolve("r." + pos.getRegionX() + "." + pos.getRegionZ() + ".mca");
    }

    /** Where the chunk's location sits: its first sector above the low byte, its sector count in it; 0 when not saved. */
    private static int slot(ChunkPos pos) {
        return ((pos.z() & 31) << 5 | pos.x() & 31) * 4;
    }

    static synchronized Optional<CompoundTag> read(Path folder, ChunkPos pos) throws IOException {
        Path file = pathOf(folder, pos);
        if (!Files.exists(file)) {
            return Optional.empty();
        }
        try (RandomAccessFile region = new RandomAccessFile(file.toFile(), "r")) {
            region.seek(slot(pos));
            int location = region.readInt();
            if (location == 0) {
                return Optional.empty();
            }
            region.seek((long) (location >>> 8) * SECTOR);
            byte[] bytes = new byte[region.readInt()];
            region.readFully(bytes);
            try (DataInputStream in = new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(bytes)))) {
                return Optional.of(NbtIo.read(in));
            }
        }
    }

    /** Appends the chunk's tag in whole sectors and points the header at it. */
    static synchronized void write(Path folder, ChunkPos pos, CompoundTag tag) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(bytes))) {
            NbtIo.write(tag, out);
        }
        Files.createDirectories(folder);
        try (RandomAccessFile region = new RandomAccessFile(pathOf(folder, pos).toFile(), "rw")) {
            int sector = (int) Math.max(1, (region.length() + SECTOR - 1) / SECTOR);
            int sectors = (Integer.BYTES + bytes.size() + SECTOR - 1) / SECTOR;
            region.setLength((long) (sector + sectors) * SECTOR);
            region.seek((long) sector * SECTOR);
            region.writeInt(bytes.size());
            region.write(bytes.toByteArray());
            region.seek(slot(pos));
            region.writeInt(sector << 8 | Math.min(sectors, 255));
        }
    }
}
