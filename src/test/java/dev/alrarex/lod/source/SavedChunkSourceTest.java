/*
 * Checks SavedChunkSource against chunks written by the game's own chunk map. The first test saves
 * a hand-made chunk, reads it back and compares it with ChunkSnapshots of the live chunk by
 * content hash and beacons, plus spot checks on the pond and tree columns. It also shows that a
 * chunk never written reads as empty and is counted as missing. The second test saves the chunk
 * under an older and a newer data version and expects the older one to be upgraded and the newer
 * one skipped, with each counted.
 */
package dev.alrarex.lod.source;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SavedChunkSourceTest {
    private static final ChunkPos POS = new ChunkPos(3, -2);

    /** Grass over dirt and stone, a pond, an overhang with a cave under it, a tree with a vine and a lit beacon. */
    private static LevelChunk handMade(ServerLevel level) {
        LevelChunk chunk = new LevelChunk(level, POS);
        // Stone below 60, dirt from 60 to 63 and grass at 64, so plain ground reads a surface of
        // 65.
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                for (int y = -64; y <= 64; y++) {
                    set(chunk, x, y, z, y < 60 ? Blocks.STONE : y < 64 ? Blocks.DIRT : Blocks.GRASS_BLOCK);
                }
            }
        }
        // A pond in the 4 by 4 corner: water at 58..61 and air up to 64, so column (1, 1) reads
        // water 62 and, over the dirt at 57, surface 58.
        for (int x = 0; x < 4; x++) {
            for (int z = 0; z < 4; z++) {
                for (int y = 58; y <= 64; y++) set(chunk, x, y, z, y < 62 ? Blocks.WATER : Blocks.AIR);
            }
        }
        // Air at y 50..57 along z 12 hollows a cave under stone, dirt and grass that stay in place
        // above it.
        for (int x = 10; x < 14; x++) {
            for (int y = 50; y < 58; y++) set(chunk, x, y, 12, Blocks.AIR);
        }
        // A trunk at 65..69 with a 3 by 3 leaf layer at 70, which gives column (8, 8) a surface of
        // 71.
        for (int y = 65; y <= 69; y++) set(chunk, 8, y, 8, Blocks.OAK_LOG);
        for (int x = 7; x <= 9; x++) {
            for (int z = 7; z <= 9; z++) set(chunk, x, 70, z, Blocks.OAK_LEAVES);
        }
        // The vine needs its SOUTH property set, so it is placed with its own state rather than
        // through set.
        chunk.setBlockState(new BlockPos(POS.getMinBlockX() + 8, 66, POS.getMinBlockZ() + 7),
                Blocks.VINE.defaultBlockState().setValue(VineBlock.SOUTH, true), 3);
        set(chunk, 13, 65, 3, Blocks.BEACON);
        // A 3 by 3 iron base under the beacon at (13, 65, 3); the read must report exactly one
        // beacon.
        for (int x = 12; x <= 14; x++) {
            for (int z = 2; z <= 4; z++) set(chunk, x, 64, z, Blocks.IRON_BLOCK);
        }
        // Lights the chunk before it is snapshotted or saved, since the live snapshot reads the
        // level's light engine.
        level.getLightEngine().lightChunk(chunk);
        return chunk;
    }

    private static void set(LevelChunk chunk, int x, int y, int z, net.minecraft.world.level.block.Block block) {
        BlockState state = block.defaultBlockState();
        chunk.setBlockState(new BlockPos(POS.getMinBlockX() + x, y, POS.getMinBlockZ() + z), state, 3);
    }

    @Test
    void savedChunkReadsBackAsTheLiveChunksColumns(@TempDir Path world) {
        ServerLevel level = StandInWorld.overworld(world);
        LevelChunk chunk = handMade(level);
        // As the game writes a chunk it saves.
        level.getChunkSource().chunkMap.write(POS, SerializableChunkData.copyOf(level, chunk).write()).join();
        BlockColors colors = BlockColors.create();

        // The live chunk's hash and beacons are the reference that the saved read must match.
        ChunkColumns live = ChunkSnapshots.fromChunk(chunk, colors, level.getLightEngine(), 3L);
        SavedChunkSource saved = SavedChunkSource.forLevel(level, colors);
        // Runnable::run does the read's work on the calling thread, so join returns as soon as the
        // call does.
        ChunkColumns read = saved.read(POS.x(), POS.z(), 3L, Runnable::run).join().orElseThrow();

        assertEquals(live.contentHash(), read.contentHash());
        assertEquals(live.beacons(), read.beacons());
        assertEquals(62, read.water(ChunkColumns.index(1, 1)));
        assertEquals(58, read.surface(ChunkColumns.index(1, 1)));
        assertEquals(71, read.surface(ChunkColumns.index(8, 8)));
        assertEquals(1, read.beacons().size());
        // The neighbouring chunk was never written, so its read is empty and missing rises to 1.
        assertTrue(saved.read(POS.x() + 1, POS.z(), 3L, Runnable::run).join().isEmpty());
        assertEquals(1, saved.missing());
    }

    @Test
    void olderSavesAreUpgradedAndNewerOnesSkipped(@TempDir Path world) {
        ServerLevel level = StandInWorld.overworld(world);
        CompoundTag tag = SerializableChunkData.copyOf(level, handMade(level)).write();
        // Data versions at current - 100 and current + 1 give one save older than the game and one
        // newer than it.
        int current = SharedConstants.getCurrentVersion().dataVersion().version();
        SavedChunkSource saved = SavedChunkSource.forLevel(level, BlockColors.create());

        level.getChunkSource().chunkMap.write(POS, NbtUtils.addDataVersion(tag, current - 100)).join();
        Optional<ChunkColumns> older = saved.read(POS.x(), POS.z(), 1L, Runnable::run).join();
        level.getChunkSource().chunkMap.write(POS, NbtUtils.addDataVersion(tag.copy(), current + 1)).join();
        Optional<ChunkColumns> newer = saved.read(POS.x(), POS.z(), 1L, Runnable::run).join();

        // Only the older save is read, and it passes through upgrading; the newer one yields
        // nothing.
        assertTrue(older.isPresent());
        assertEquals(1, saved.upgraded());
        assertTrue(newer.isEmpty());
        assertEquals(1, saved.skipped());
    }
}
