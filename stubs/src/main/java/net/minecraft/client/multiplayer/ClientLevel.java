// Stand-in for Minecraft's ClientLevel: the level a client shows, with the chunks it has received.
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

public class ClientLevel extends Level {
    private final int seaLevel;
    private final ClientChunkCache chunkSource;

    public ClientLevel(ResourceKey<Level> dimension, DimensionType type, RegistryAccess registries, int seaLevel) {
        super(dimension, type, registries);
        this.seaLevel = seaLevel;
        this.chunkSource = new ClientChunkCache(type.hasSkyLight());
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
}
