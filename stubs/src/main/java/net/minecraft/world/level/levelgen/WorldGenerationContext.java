// Stand-in for Minecraft's WorldGenerationContext: the generator and height a generation step works in; nothing here reads it.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;

public final class WorldGenerationContext {
    public WorldGenerationContext(ChunkGenerator generator, LevelHeightAccessor level) {
    }
}
