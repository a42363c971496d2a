// Stand-in for Minecraft's ChunkAccess: a chunk column's sections, heightmaps and biomes.
package net.minecraft.world.level.chunk;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

public abstract class ChunkAccess implements LevelHeightAccessor, BlockGetter {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    protected final LevelChunkSection[] sections;
    protected final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);

    /** Missing (null) sections are created empty. */
    protected ChunkAccess(ChunkPos chunkPos, LevelHeightAccessor heights, PalettedContainerFactory containers,
            LevelChunkSection[] sections) {
        this.chunkPos = chunkPos;
        this.levelHeightAccessor = heights;
        this.sections = new LevelChunkSection[heights.getSectionsCount()];
        for (int i = 0; i < this.sections.length; i++) {
            this.sections[i] = sections != null && i < sections.length && sections[i] != null
                    ? sections[i] : new LevelChunkSection(containers);
        }
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    @Override
    public int getMinY() {
        return levelHeightAccessor.getMinY();
    }

    @Override
    public int getHeight() {
        return levelHeightAccessor.getHeight();
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    public LevelChunkSection getSection(int index) {
        return sections[index];
    }

    /** The bottom Y of the highest section holding a non-air block, or the chunk's bottom. */
    public int getHighestSectionPosition() {
        for (int i = sections.length - 1; i >= 0; i--) {
            if (!sections[i].hasOnlyAir()) {
                return (getMinSectionY() + i) << 4;
            }
        }
        return getMinY();
    }

    public boolean hasPrimedHeightmap(Heightmap.Types type) {
        return heightmaps.containsKey(type);
    }

    /** The highest block of that kind in the column (chunk-local x, z), priming the heightmap when missing. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        if (!heightmaps.containsKey(type)) {
            Heightmap.primeHeightmaps(this, EnumSet.of(type));
        }
        return heightmaps.get(type).getFirstAvailable(x & 15, z & 15) - 1;
    }

    public Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types type) {
        return heightmaps.computeIfAbsent(type, t -> new Heightmap(this, t));
    }

    public void setHeightmap(Heightmap.Types type, long[] data) {
        getOrCreateHeightmapUnprimed(type).setRawData(data);
    }

    public Collection<Map.Entry<Heightmap.Types, Heightmap>> getHeightmaps() {
        return heightmaps.entrySet();
    }

    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        int minQuart = QuartPos.fromBlock(getMinY());
        int quart = Math.clamp(quartY, minQuart, minQuart + QuartPos.fromBlock(getHeight()) - 1);
        return sections[getSectionIndex(QuartPos.toBlock(quart))].getNoiseBiome(quartX & 3, quart & 3, quartZ & 3);
    }

    /** The state at chunk-local x, z and world y; air outside the chunk's height. */
    public BlockState getSectionBlockState(int x, int y, int z) {
        return isOutsideBuildHeight(y) ? Blocks.AIR.defaultBlockState()
                : sections[getSectionIndex(y)].getBlockState(x & 15, y & 15, z & 15);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return getSectionBlockState(pos.getX(), pos.getY(), pos.getZ());
    }

    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /** Sets a block, keeps the chunk's heightmaps up to date and returns the replaced state (null outside the height). */
    public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) {
            return null;
        }
        int x = pos.getX() & 15;
        int z = pos.getZ() & 15;
        BlockState old = sections[getSectionIndex(pos.getY())].setBlockState(x, pos.getY() & 15, z, state);
        for (Heightmap heightmap : heightmaps.values()) {
            heightmap.update(x, pos.getY(), z, state);
        }
        return old;
    }

    /** Marks a block for the fluid updates of a finished chunk; chunks are not post-processed here. */
    public void markPosForPostProcessing(BlockPos pos) {
    }

    public LevelHeightAccessor getHeightAccessorForGeneration() {
        return this;
    }
}
