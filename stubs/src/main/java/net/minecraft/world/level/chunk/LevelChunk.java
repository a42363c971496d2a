// Stand-in for Minecraft's LevelChunk: a full chunk of a level, keeping its final heightmaps as blocks change.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

public class LevelChunk extends ChunkAccess {
    private final Level level;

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
}
