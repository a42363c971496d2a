// Stand-in for Minecraft's Level: a dimension of a world, with its type, registries, chunks and light.
package net.minecraft.world.level;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;

public abstract class Level implements LevelHeightAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_end"));

    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final RegistryAccess registries;
    private final PalettedContainerFactory containers;
    private final WorldBorder worldBorder = new WorldBorder();

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, RegistryAccess registries) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.registries = registries;
        this.containers = PalettedContainerFactory.create(registries);
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public DimensionType dimensionType() {
        return dimensionType;
    }

    public RegistryAccess registryAccess() {
        return registries;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public PalettedContainerFactory palettedContainerFactory() {
        return containers;
    }

    @Override
    public int getMinY() {
        return dimensionType.minY();
    }

    @Override
    public int getHeight() {
        return dimensionType.height();
    }

    public abstract int getSeaLevel();

    public abstract boolean isClientSide();

    public abstract ChunkSource getChunkSource();

    /** The full chunk at that chunk position, loaded if need be (null where this level cannot load it). */
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        // A missing or non-full chunk gives null here, whereas Minecraft's Level throws rather
        // than return null from this call.
        return getChunkSource().getChunk(chunkX, chunkZ, ChunkStatus.FULL, true) instanceof LevelChunk chunk ? chunk : null;
    }

    /** One above the highest block of the heightmap's kind at block x, z; the bottom of the level where no chunk is. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // This loads the chunk if need be and applies no horizontal limit, unlike Minecraft, which
        // reads only chunks already present and gives sea level plus one beyond the world's edge.
        LevelChunk chunk = getChunk(x >> 4, z >> 4);
        return chunk == null ? getMinY() : chunk.getHeight(type, x, z) + 1;
    }

    public LevelLightEngine getLightEngine() {
        return getChunkSource().getLightEngine();
    }
}
