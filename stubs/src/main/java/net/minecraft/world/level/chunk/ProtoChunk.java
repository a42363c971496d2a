// Stand-in for Minecraft's ProtoChunk: a chunk being generated, with the status it has reached.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.blending.BlendingData;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.ProtoChunkTicks;

/**
 * Ignores the upgrade data, ticks and blending data it is given, which Minecraft's ProtoChunk
 * keeps.
 */
public class ProtoChunk extends ChunkAccess {
    private ChunkStatus status = ChunkStatus.EMPTY;

    public ProtoChunk(ChunkPos pos, UpgradeData upgrade, LevelHeightAccessor heights,
            PalettedContainerFactory containers, BlendingData blending) {
        super(pos, heights, containers, null);
    }

    public ProtoChunk(ChunkPos pos, UpgradeData upgrade, LevelChunkSection[] sections, ProtoChunkTicks<Block> blockTicks,
            ProtoChunkTicks<Fluid> fluidTicks, LevelHeightAccessor heights, PalettedContainerFactory containers,
            BlendingData blending) {
        super(pos, heights, containers, sections);
    }

    public ChunkStatus getPersistedStatus() {
        return status;
    }

    public void setPersistedStatus(ChunkStatus status) {
        this.status = status;
    }
}
