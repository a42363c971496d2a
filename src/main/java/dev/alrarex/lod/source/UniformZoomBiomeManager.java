/*
 * Answers biome lookups for one chunk column, skipping the inherited zoom when all eight
 * noise-biome corners of a position's cell agree. The constructor sizes a cell grid over the
 * column and the given y span. getBiome classifies each cell once, caches the shared holder or the
 * MIXED marker, and reuses it; outside positions and mixed cells zoom, tallied by the two
 * counters.
 */
package dev.alrarex.lod.source;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeResolver;

/**
 * {@link BiomeManager#getBiome} with the uniform cells skipped: when all eight
 * corner noise biomes of a cell agree, that biome is returned without zooming.
 * Cells are cached for one chunk column; positions outside it always zoom.
 */
final class UniformZoomBiomeManager extends BiomeManager {
    /** Marks cells whose corners disagree and must zoom. */
    private static final Object MIXED = new Object();

    private final BiomeResolver source;
    private final int minCellX;
    private final int minCellY;
    private final int minCellZ;
    private final int sizeX;
    private final int sizeY;
    private final int sizeZ;
    private final Object[] cells;

    long shortcuts;
    long zooms;

    UniformZoomBiomeManager(BiomeResolver source, long zoomSeed, int chunkX, int chunkZ,
                            int minY, int maxY) {
        super(source, zoomSeed);
        this.source = source;
        // Cells use the same (pos - 2) >> 2 offset as getBiome; for chunkX 0, x values 0 through
        // 15 map to cells -1 through 3, so sizeX is 5.
        this.minCellX = (chunkX * 16 - 2) >> 2;
        this.minCellZ = (chunkZ * 16 - 2) >> 2;
        this.minCellY = (minY - 2) >> 2;
        this.sizeX = ((chunkX * 16 + 13) >> 2) - minCellX + 1;
        this.sizeZ = ((chunkZ * 16 + 13) >> 2) - minCellZ + 1;
        this.sizeY = ((maxY - 2) >> 2) - minCellY + 1;
        this.cells = new Object[sizeX * sizeY * sizeZ];
    }

    @Override
    public Holder<Biome> getBiome(int x, int y, int z) {
        int cellX = (x - 2) >> 2;
        int cellY = (y - 2) >> 2;
        int cellZ = (z - 2) >> 2;
        int ix = cellX - minCellX;
        int iy = cellY - minCellY;
        int iz = cellZ - minCellZ;
        // Outside the cached region: always zoom.
        if (ix < 0 || iy < 0 || iz < 0 || ix >= sizeX || iy >= sizeY || iz >= sizeZ) {
            zooms++;
            return super.getBiome(x, y, z);
        }
        // Index runs x fastest, then z, then y; a null entry means the cell has not been
        // classified yet.
        int index = (iy * sizeZ + iz) * sizeX + ix;
        Object known = cells[index];
        if (known == null) {
            known = uniformOrMixed(cellX, cellY, cellZ);
            cells[index] = known;
        }
        if (known == MIXED) {
            zooms++;
            return super.getBiome(x, y, z);
        }
        shortcuts++;
        // Cells only ever hold a holder or MIXED, so any entry that is not MIXED is a holder.
        return (Holder<Biome>) known;
    }

    private Object uniformOrMixed(int cellX, int cellY, int cellZ) {
        Holder<Biome> first = source.getNoiseBiome(cellX, cellY, cellZ);
        // Bit 2 of corner steps x, bit 1 steps y and bit 0 steps z, covering the eight corners;
        // holders are compared by identity.
        for (int corner = 1; corner < 8; corner++) {
            Holder<Biome> other = source.getNoiseBiome(
                    cellX + (corner >> 2 & 1),
                    cellY + (corner >> 1 & 1),
                    cellZ + (corner & 1));
            if (other != first) {
                return MIXED;
            }
        }
        return first;
    }
}
