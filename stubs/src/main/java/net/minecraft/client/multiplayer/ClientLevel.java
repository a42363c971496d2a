// Stand-in for Minecraft's ClientLevel: the level a client shows, with the chunks it has received and the time it has been told.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;

public class ClientLevel extends Level {
    private final int seaLevel;
    private final ClientChunkCache chunkSource;
    private final BiomeManager biomeManager;
    private long gameTime;

    public ClientLevel(ResourceKey<Level> dimension, DimensionType type, RegistryAccess registries, int seaLevel) {
        this(dimension, type, registries, seaLevel, 0L);
    }

    /** A level whose biome zoom uses the seed hash the server sent ({@link BiomeManager#obfuscateSeed}). */
    public ClientLevel(ResourceKey<Level> dimension, DimensionType type, RegistryAccess registries, int seaLevel, long biomeZoomSeed) {
        super(dimension, type, registries);
        this.seaLevel = seaLevel;
        this.chunkSource = new ClientChunkCache(this, type.hasSkyLight());
        // Biomes come from the received chunks; none is known where no chunk arrived.
        this.biomeManager = new BiomeManager((x, y, z) -> {
            LevelChunk chunk = chunkSource.getChunkNow(x >> 2, z >> 2);
            return chunk == null ? null : chunk.getNoiseBiome(x, y, z);
        }, biomeZoomSeed);
    }

    @Override
    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override
    public int getSeaLevel() {
        return seaLevel;
    }

    @Override
    public boolean isClientSide() {
        return true;
    }

    public BiomeManager getBiomeManager() {
        return biomeManager;
    }

    public long getGameTime() {
        return gameTime;
    }

    /** One client tick: the level's clock runs on between the server's time updates. */
    public void tick() {
        gameTime++;
    }

    /**
     * Sets a block in a chunk the client holds, as a block update from the server does: the chunk's light is worked out
     * again and the change reported through {@link #sendBlockUpdated}. False where no chunk is held or nothing changed.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        LevelChunk chunk = chunkSource.getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        BlockState old = chunk == null ? null : chunk.setBlockState(pos, state, flags);
        if (old == null || old == state) return false;
        chunkSource.getLightEngine().lightChunk(chunk);
        sendBlockUpdated(pos, old, state, flags);
        return true;
    }

    /** A block changed at pos: the game's level renderer builds its section again. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        Minecraft.getInstance().levelRenderer.blockChanged(pos);
    }
}
