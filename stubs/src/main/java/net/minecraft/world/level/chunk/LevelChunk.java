// Stand-in for Minecraft's LevelChunk: a full chunk of a level, keeping its final heightmaps and its block entities as blocks change.
package net.minecraft.world.level.chunk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BeaconBlock;
import net.minecraft.world.level.block.entity.BeaconBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

public class LevelChunk extends ChunkAccess {
    private final Level level;
    private final Map<Long, BlockEntity> blockEntities = new ConcurrentHashMap<>();

    /** An empty chunk of the level. */
    public LevelChunk(Level level, ChunkPos pos) {
        this(level, pos, null);
    }

    /** A chunk of the level over the given sections (missing ones empty), its final heightmaps primed. */
    public LevelChunk(Level level, ChunkPos pos, LevelChunkSection[] sections) {
        super(pos, level, level.palettedContainerFactory(), sections);
        this.level = level;
        Heightmap.primeHeightmaps(this, ChunkStatus.FINAL_HEIGHTMAPS);
    }

    public Level getLevel() {
        return level;
    }

    /** Sets a block; the replaced block's entity is removed, and a beacon gets a new one. */
    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        BlockState old = super.setBlockState(pos, state, flags);
        if (old == null || old == state) return old;
        BlockEntity gone = blockEntities.remove(pos.asLong());
        if (gone != null) gone.setRemoved();
        if (state.getBlock() instanceof BeaconBlock) blockEntities.put(pos.asLong(), new BeaconBlockEntity());
        return old;
    }

    /** The entity at the position, or null. */
    public BlockEntity getBlockEntity(BlockPos pos, EntityCreationType creation) {
        return blockEntities.get(pos.asLong());
    }

    /** Whether a lookup may make a missing entity; CHECK only looks. */
    public enum EntityCreationType {
        CHECK
    }
}
