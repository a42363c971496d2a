/*
 * Builds per-column ChunkColumns summaries of a chunk from three sources: a loaded LevelChunk, a
 * generated ChunkAccess, or saved SerializableChunkData. The summaries cover surface, water, lower
 * runs, ground, walls, vines, ceilings, middle runs, light and beacon beams. Each entry point
 * gathers the sections, an optional per-column start Y from the WORLD_SURFACE heightmap and a
 * LightLayers view, then calls build. build runs scanColumns and, for loaded and saved chunks, the
 * beacon search. scanColumns drives ColumnScanner over a SectionBlocks view in two passes, handing
 * every result through one shared Column to Fill, which writes the column arrays and allocates
 * optional layers on demand before finish attaches them. Light throughout is a packed byte: block
 * level in the high nibble, sky level in the low nibble.
 */
package dev.alrarex.lod.source;

import dev.alrarex.lod.BeaconBeam;
import dev.alrarex.lod.BeaconBeams;
import dev.alrarex.lod.ColumnTile;
import dev.alrarex.lod.color.ColorSpace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.core.SectionPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.BeaconBeamBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LayerLightEventListener;
import net.minecraft.world.level.lighting.LevelLightEngine;

/**
 * Builds the per-column {@code ChunkColumns} representation of a chunk, from a loaded chunk,
 * a generated chunk or a chunk's saved form.
 */
public final class ChunkSnapshots {

    /**
     * Packed light used where no light data exists: sky level 15 in the low nibble and block level
     * 0 in the high nibble.
     */
    private static final byte NO_LIGHT_DATA_SKY = 15;

    /** Sky light given to a gap under a roof in dimensions with sky light. */
    static final int GAP_SKY = 12;
    /** Minimum block light of a lava surface. */
    static final int LAVA_SURFACE_BLOCK_LIGHT = 14;

    /**
     * Only static entry points; never instantiated.
     */
    private ChunkSnapshots() {
    }

    /**
     * Builds columns from a loaded chunk. A {@code null} {@code light} skips the light layers;
     * {@code DimensionRules} is derived from the chunk's dimension; {@code generation} tags the result.
     */
    public static ChunkColumns fromChunk(LevelChunk chunk, BlockColors colors, LevelLightEngine light, long generation) {
        int cx = chunk.getPos().x();
        int cz = chunk.getPos().z();
        LevelChunkSection[] sections = chunk.getSections();
        int minSectionY = chunk.getMinSectionY();
        int[] startY = null;
        // Only a primed heightmap gives usable per-column starts; otherwise startY stays null and
        // every column is scanned from the highest non-empty section.
        if (chunk.hasPrimedHeightmap(Heightmap.Types.WORLD_SURFACE)) {
            startY = new int[ChunkColumns.CELLS];
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    startY[ChunkColumns.index(x, z)] = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
                }
            }
        }
        // With a light engine, layers are fetched per section only when first queried; a null
        // engine gives NONE, which reports full sky light and no block light for every position.
        LightLayers lightLayers = light == null ? LightLayers.NONE
                : new LightLayers(light.getLayerListener(LightLayer.SKY),
                        light.getLayerListener(LightLayer.BLOCK), cx, cz, minSectionY, sections.length);
        // Loaded chunks take their DimensionRules from the level's dimension type and are always
        // searched for beacons.
        return build(cx, cz, chunk.getMinY(), minSectionY, sections, startY,
                lightLayers, colors, generation, DimensionRules.of(chunk.getLevel().dimensionType()), true);
    }

    /**
     * Builds columns from a generated chunk, without light data and without searching for
     * beacons; routing comes from {@code rules}.
     */
    static ChunkColumns fromGenerated(
            ChunkAccess chunk, BlockColors colors, DimensionRules rules, long generation) {
        int cx = chunk.getPos().x();
        int cz = chunk.getPos().z();
        int[] startY = null;
        // Same heightmap rule as fromChunk: an unprimed heightmap leaves startY null.
        if (chunk.hasPrimedHeightmap(Heightmap.Types.WORLD_SURFACE)) {
            startY = new int[ChunkColumns.CELLS];
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    startY[ChunkColumns.index(x, z)] = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
                }
            }
        }
        // NONE makes every light lookup return full sky light and zero block light; the final
        // false skips the beacon search.
        return build(cx, cz, chunk.getMinY(), chunk.getMinSectionY(),
                chunk.getSections(), startY, LightLayers.NONE, colors, generation, rules, false);
    }

    /**
     * Builds columns from a chunk's saved form. Light is read from the stored sections rather
     * than recomputed. The start Y comes from the stored {@code WORLD_SURFACE} heightmap; a chunk
     * without one is scanned from its highest non-empty section.
     */
    public static ChunkColumns fromSaved(SerializableChunkData data, LevelHeightAccessor level,
            DimensionRules rules, BlockColors colors, long generation) {
        int minSectionY = level.getMinSectionY();
        int count = level.getSectionsCount();
        // Arrays are sized by the level's section count, so sections absent from the saved data
        // stay null and read as empty during the scan.
        LevelChunkSection[] sections = new LevelChunkSection[count];
        DataLayer[] sky = new DataLayer[count];
        DataLayer[] block = new DataLayer[count];
        for (SerializableChunkData.SectionData section : data.sectionData()) {
            // Stored section Y becomes an array index; a section outside the level's range, such
            // as one at minSectionY - 1 giving index -1, is dropped.
            int index = section.y() - minSectionY;
            if (index < 0 || index >= count) {
                continue;
            }
            sections[index] = section.chunkSection();
            sky[index] = section.skyLight();
            block[index] = section.blockLight();
        }
        // A missing or malformed heightmap yields null, so the scan falls back to the highest
        // non-empty section.
        int[] startY = decodeHeightmap(data.heightmaps(), level);
        // The up-front LightLayers constructor reuses the stored nibble arrays; a section with no
        // stored layer reads as sky 15 and block 0.
        return build(data.chunkPos().x(), data.chunkPos().z(), level.getMinY(), minSectionY,
                sections, startY, new LightLayers(sky, block, minSectionY), colors, generation, rules, true);
    }

    /**
     * Unpacks the stored {@code WORLD_SURFACE} heightmap into a 16×16 start-Y array, or
     * {@code null} when the chunk carries none or it is malformed. A heightmap stores the first
     * open block's Y; the scanner starts at the block below, so that is the stored value minus one.
     */
    static int[] decodeHeightmap(
            Map<Heightmap.Types, long[]> heightmaps, LevelHeightAccessor level) {
        // Only WORLD_SURFACE is used; any other stored heightmaps are ignored.
        long[] raw = heightmaps.get(Heightmap.Types.WORLD_SURFACE);
        if (raw == null) {
            return null;
        }
        try {
            // Each entry needs enough bits to hold 0..height; for a 384-block level that is
            // ceillog2(385) = 9 bits, with 256 entries, one per column. A raw array of the wrong
            // length makes this throw, which lands in the catch below.
            SimpleBitStorage storage = new SimpleBitStorage(
                    Mth.ceillog2(level.getHeight() + 1), 256, raw);
            int[] startY = new int[ChunkColumns.CELLS];
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    // Example: with minY -64, a stored 100 gives startY 35, the highest block's Y
                    // rather than the first open Y.
                    startY[ChunkColumns.index(x, z)] = storage.get(x + z * 16)
                            + level.getMinY() - 1;
                }
            }
            return startY;
        } catch (RuntimeException malformed) {
            // A wrong-sized or corrupt heightmap falls back to scanning from the highest section.
            return null;
        }
    }

    /**
     * Builds one chunk's columns, shared by all sources. {@code startY} is the per-column
     * {@code WORLD_SURFACE} start, or null to scan from the highest non-empty section.
     */
    static ChunkColumns build(int cx, int cz, int minY, int minSectionY,
            LevelChunkSection[] sections, int[] startY, LightLayers lightLayers, BlockColors colors,
            long generation, DimensionRules rules, boolean withBeacons) {
        // The column scan always runs; the beacon search is an optional second step over the same
        // sections.
        ChunkColumns columns = scanColumns(cx, cz, minY, minSectionY, sections, startY, lightLayers, colors,
                generation, rules);
        if (!withBeacons) {
            return columns;
        }
        // The beacon search reuses startY so beams are traced no higher than each column's start;
        // with no beams the scanned columns are returned unchanged.
        var beams = beacons(sections, minSectionY, minY, startY, cx, cz);
        return beams.isEmpty() ? columns : columns.withBeacons(beams);
    }

    private static ChunkColumns scanColumns(int cx, int cz, int minY, int minSectionY,
            LevelChunkSection[] sections, int[] startY, LightLayers lightLayers, BlockColors colors,
            long generation, DimensionRules rules) {
        // Every cell starts empty; if no section has any flags set, this empty result is returned
        // without scanning.
        ChunkColumns columns = ChunkColumns.empty(cx, cz, generation);
        var blocks = new SectionBlocks(sections, minSectionY, colors);
        // highestNonEmptyY returns Integer.MIN_VALUE when every section is empty, which the check
        // below also catches.
        int loaded = blocks.highestNonEmptyY();
        if (loaded < minY) {
            return columns;
        }

        Fill fill = new Fill(columns, blocks, colors, lightLayers, cx, cz, minY, rules);
        // The Column is shared: each scan overwrites it and store reads it, so a result must be
        // stored before the next scan starts.
        var column = fill.column;
        // First pass with capped runs. Columns whose scan was capped, or that have a gap over
        // ground without water, are marked for a deeper second pass against the chunk's lowest floor.
        int chunkFloor = Integer.MAX_VALUE;
        long[] deepCandidates = null;
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int idx = ChunkColumns.index(x, z);
                // The heightmap start is capped at the top of the highest non-empty section, so
                // the scan never begins in empty sections above it.
                int start = startY == null ? loaded : Math.min(startY[idx], loaded);
                // First pass caps top runs at MAX_TOP_RUN and sets no floor limit.
                ColumnScanner.scan(blocks, x, z, start, minY, rules,
                        ColumnScanner.MAX_TOP_RUN, Integer.MAX_VALUE, column);
                fill.store(idx, x, z);
                int columnFloor = column.floor();
                // MIN_VALUE means the scan found no floor, so the column does not affect
                // chunkFloor. Example: a floor at 40 under water at 62 contributes 62.
                if (columnFloor != Integer.MIN_VALUE) {
                    // Flooded columns count their floor no lower than the water.
                    chunkFloor = Math.min(chunkFloor, column.water == ColumnTile.NO_WATER
                            ? columnFloor : Math.max(columnFloor, column.water));
                }
                // && binds tighter than ||, so a column is marked when its scan was capped, or
                // when it has a gap, a ground and no water; rules with uncapped top runs mark
                // none.
                if (!rules.uncappedTopRuns()
                        && (column.capped || column.hasGap()
                        && column.ground != ColumnTile.NO_GAP
                        && column.water == ColumnTile.NO_WATER)) {
                    if (deepCandidates == null) {
                        deepCandidates = new long[4];
                    }
                    // 256 cells fit four 64-bit words: idx >>> 6 picks the word and idx & 63 the
                    // bit, so idx 130 sets bit 2 of word 2.
                    deepCandidates[idx >>> 6] |= 1L << (idx & 63);
                }
            }
        }

        // Second pass for marked columns that may still reach below the chunk's lowest floor.
        if (deepCandidates != null && chunkFloor != Integer.MAX_VALUE) {
            for (int idx = 0; idx < ChunkColumns.CELLS; idx++) {
                if ((deepCandidates[idx >>> 6] & (1L << (idx & 63))) == 0) {
                    continue;
                }
                // Values are read back from the stored arrays because the shared Column holds
                // whichever column was scanned last.
                int surface = columns.surface(idx);
                // Example: a surface at 90 over a chunkFloor of 20 gives depth 70.
                int depth = surface - chunkFloor;
                // A single-run column is measured from its surface, others from their ground.
                boolean deep = columns.bottom(idx) == ColumnTile.NO_GAP
                        ? depth > ColumnScanner.MAX_TOP_RUN
                        : columns.ground(idx) > chunkFloor;
                if (!deep) {
                    continue;
                }
                // x is taken from the low four bits and z from the rest, matching the x + z * 16
                // layout used for heightmap entries; idx 37 is x 5, z 2.
                int x = idx & 0xf;
                int z = idx >>> 4;
                int start = startY == null ? loaded : Math.min(startY[idx], loaded);
                // The run cap must reach the found floor, within 24..64 blocks.
                int maxRunDepth = Math.clamp(depth, 24, ColumnScanner.MAX_DEEP_RUN);
                boolean voidBase = columns.bottom(idx) == ColumnTile.NO_GAP;
                // The probe begins just under the surface for a single-run column, or just under
                // the ground otherwise, with fromDepth MAX_TOP_RUN or 1 passed along.
                int topBlock = (voidBase ? surface : columns.ground(idx)) - 1;
                int fromDepth = voidBase ? ColumnScanner.MAX_TOP_RUN : 1;
                // Columns where gapBelow finds no opening keep their first-pass result untouched.
                if (!ColumnScanner.gapBelow(
                        blocks, x, z, topBlock, fromDepth, minY, maxRunDepth, chunkFloor)) {
                    continue;
                }
                // scanRuns overwrites the shared Column with runs bounded by maxRunDepth and
                // chunkFloor.
                ColumnScanner.scanRuns(blocks, x, z, start, minY, rules,
                        maxRunDepth, chunkFloor, column);
                // Rebuild only when the deeper scan found something the first pass did not.
                if (column.bottom != columns.bottom(idx) || column.middles != 0) {
                    // Wall data is recomputed for the new runs before store resets and rewrites
                    // every field of the cell.
                    ColumnScanner.scanWalls(blocks, x, z, minY, column);
                    fill.store(idx, x, z);
                }
            }
        }

        // Optional layers gathered during both passes are attached only now.
        return fill.finish();
    }

    /**
     * Writes scan results into the column arrays; the Tops / Vines / Ceiling / Middles layers
     * are allocated only when a column needs them.
     */
    private static final class Fill {
        /**
         * The one Column both passes scan into; store always reads from it.
         */
        final ColumnScanner.Column column = new ColumnScanner.Column();
        private final ChunkColumns columns;
        private final SectionBlocks blocks;
        private final BlockColors colors;
        private final LightLayers lightLayers;
        private final ColorSpace space;
        private final int blockX0;
        private final int blockZ0;
        private final DimensionRules rules;
        /**
         * Water color cache; biomes are compared by reference, so a run of water columns in one
         * biome calls colors.water once.
         */
        private Biome lastWaterBiome;
        private int lastWaterColor;

        /**
         * Optional layers stay null until a column first needs one, so finish attaches only those
         * actually used.
         */
        private ChunkColumns.Vines vines;
        private ChunkColumns.Tops tops;
        private ChunkColumns.Ceiling ceiling;
        /**
         * Middle runs are staged in flat arrays, two slots per cell, and turned into a Middles at
         * finish.
         */
        private byte[] middleCount;
        private int[] middleTop;
        private int[] middleBottom;
        private int[] middleColor;
        private byte[] middleMaterial;
        private byte[] middleLight;

        Fill(ChunkColumns columns, SectionBlocks blocks, BlockColors colors,
                LightLayers lightLayers, int cx, int cz, int minY, DimensionRules rules) {
            this.columns = columns;
            this.blocks = blocks;
            this.colors = colors;
            this.lightLayers = lightLayers;
            space = colors.space();
            // Block coordinates of the chunk's corner, e.g. chunk x 3 gives 48; added to local x
            // and z for color lookups.
            blockX0 = cx << 4;
            blockZ0 = cz << 4;
            this.rules = rules;
        }

        /**
         * Writes the shared Column's result into cell idx, reading block states and biomes at the
         * recorded heights and converting them to colors, materials and light.
         */
        void store(int idx, int x, int z) {
            var column = this.column;
            short[] surface = columns.surfaceArray();
            short[] water = columns.waterArray();
            int[] surfaceColor = columns.surfaceColorArray();
            int[] waterColor = columns.waterColorArray();
            byte[] material = columns.materialArray();
            byte[] light = columns.lightArray();

            short[] bottom = columns.bottomArray();
            short[] ground = columns.groundArray();
            int[] groundColor = columns.groundColorArray();
            byte[] groundMaterial = columns.groundMaterialArray();
            byte[] groundLight = columns.groundLightArray();

            ChunkColumns.Walls walls = columns.walls();

            // Every field of the cell is reset first because store can run twice for one cell,
            // after the first pass and after a deeper rescan, and nothing from the earlier result
            // may remain.
            surface[idx] = ColumnTile.NO_SURFACE;
            water[idx] = ColumnTile.NO_WATER;
            surfaceColor[idx] = 0;
            waterColor[idx] = 0;
            material[idx] = 14;
            light[idx] = 0;
            bottom[idx] = ColumnTile.NO_GAP;
            ground[idx] = ColumnTile.NO_GAP;
            groundColor[idx] = 0;
            groundMaterial[idx] = 0;
            groundLight[idx] = 0;
            walls.sideColor()[idx] = 0;
            walls.subColor()[idx] = 0;
            walls.subMaterial()[idx] = 0;
            walls.subDepth()[idx] = 0;
            walls.rockColor()[idx] = 0;
            walls.rockMaterial()[idx] = 0;
            walls.rockDepth()[idx] = 0;

            // Optional layers that already exist are reset too; unallocated ones have nothing to
            // clear.
            if (vines != null) {
                vines.low()[idx] = -32768;
                vines.high()[idx] = -32768;
                vines.sides()[idx] = 0;
                vines.color()[idx] = 0;
            }
            if (tops != null) {
                tops.color()[idx] = 0;
                tops.material()[idx] = 0;
            }
            if (middleCount != null) {
                middleCount[idx] = 0;
            }
            if (ceiling != null) {
                ceiling.y()[idx] = ColumnTile.Ceiling.NO_CEILING;
            }
            // The ceiling is recorded before the surface check, so a column without a surface can
            // still have one.
            if (column.ceilingY != Integer.MIN_VALUE) {
                ceiling(idx, x, z, column.ceilingY);
            }

            int surfaceTop = column.surface;
            int waterTop = column.water;
            if (waterTop != ColumnTile.NO_WATER) {
                water[idx] = (short) waterTop;
                // Biome at the water block; the last water color is reused while the biome repeats.
                Biome biome = blocks.biome(x, waterTop - 1, z);
                if (biome != lastWaterBiome) {
                    lastWaterBiome = biome;
                    lastWaterColor = colors.water(biome);
                }
                waterColor[idx] = lastWaterColor;
            }
            // Without a surface only water and ceiling data are kept; all other fields keep their
            // reset values.
            if (surfaceTop == ColumnTile.NO_SURFACE) {
                return;
            }
            // Surface and water heights are one above their top block, so the block itself is read
            // at surfaceTop - 1.
            int surfaceY = surfaceTop - 1;
            var state = blocks.state(x, surfaceY, z);
            var biome = blocks.biome(x, surfaceY, z);
            surface[idx] = (short) surfaceTop;
            surfaceColor[idx] = colors.surfaceColor(state, biome, blockX0 + x, blockZ0 + z);
            material[idx] = colors.material(state);
            if (column.onSurface != 0) {
                // The overlay is the block resting on the surface, at surfaceTop, colored with the
                // surface block's biome.
                int overlay = colors.overlayColor(
                        blocks.state(x, surfaceTop, z), biome, blockX0 + x, blockZ0 + z);
                int role = SurfaceRules.role(column.onSurface);
                // Columns with lower runs keep a visible overlay as a separate top layer;
                // otherwise the overlay is blended into the surface.
                if (column.bottom != ColumnTile.NO_GAP
                        && space.visible(overlay)) {
                    if (tops == null) {
                        tops = ChunkColumns.Tops.empty();
                    }
                    // The top layer takes the blended color as opaque, while the surface keeps its
                    // unblended color underneath.
                    tops.color()[idx] = space.opaque(
                            space.blend(surfaceColor[idx], overlay));
                    // Snow-role covers switch the material; other covers keep the surface
                    // material.
                    tops.material()[idx] = coverMaterial(role, material[idx]);
                } else {
                    surfaceColor[idx] = space.blend(surfaceColor[idx], overlay);
                    material[idx] = coverMaterial(role, material[idx]);
                }
            }
            if (column.hasVines()) {
                if (vines == null) {
                    vines = ChunkColumns.Vines.empty();
                }
                // Vine colors come from the block at vineHigh, the upper end of the vine span.
                vines.low()[idx] = (short) column.vineLow;
                vines.high()[idx] = (short) column.vineHigh;
                vines.sides()[idx] = (byte) column.vineSides;
                vines.color()[idx] = colors.overlayColor(
                        blocks.state(x, column.vineHigh, z),
                        blocks.biome(x, column.vineHigh, z), blockX0 + x, blockZ0 + z);
            }
            // Surface light is sampled at surfaceTop, the open block above the surface, passed
            // through the dimension's surfaceLight rule, then raised for lava.
            light[idx] = surfaceLight(rules.surfaceLight(lightLayers.packed(x, surfaceTop, z)), material[idx]);
            // Walls are filled only when the scan found a wall top and the roof was not cut;
            // otherwise the reset zeros stay.
            if (column.wallTopY != Integer.MIN_VALUE && !column.roofCut) {
                wallColors(blocks, colors, walls, idx, x, z, column, blockX0, blockZ0);
            }
            // Single-run columns stop here, leaving bottom, ground, ground light and middles at
            // their reset values.
            if (column.bottom == ColumnTile.NO_GAP) {
                return;
            }
            // A lava surface over a gap shows the rock below it; the lava is kept as a top layer.
            if (material[idx] == 6 && column.hasGap()) {
                // The search starts one block under the lava surface block and stops at the run's
                // bottom.
                int rock = rockUnderLava(x, surfaceTop - 1, column.bottom, z);
                if (rock != Integer.MIN_VALUE) {
                    var rockState = blocks.state(x, rock, z);
                    if (tops == null) {
                        tops = ChunkColumns.Tops.empty();
                    }
                    // The lava keeps its own color as the top layer; the surface takes the rock's
                    // side color and material.
                    tops.color()[idx] = space.opaque(surfaceColor[idx]);
                    tops.material()[idx] = 6;
                    surfaceColor[idx] = colors.sideColor(rockState, blocks.biome(x, rock, z),
                            blockX0 + x, blockZ0 + z);
                    material[idx] = colors.material(rockState);
                }
            }
            // Heights are narrowed to short, the type of the column arrays.
            bottom[idx] = (short) column.bottom;
            ground[idx] = (short) column.ground;
            if (column.ground != ColumnTile.NO_GAP) {
                int groundY = column.ground - 1;
                var groundState = blocks.state(x, groundY, z);
                var groundBiome = blocks.biome(x, groundY, z);
                // With a gap the ground is seen from above and gets the surface color; without one
                // it gets the side color.
                groundColor[idx] = column.hasGap()
                        ? colors.surfaceColor(groundState, groundBiome, blockX0 + x, blockZ0 + z)
                        : colors.sideColor(groundState, groundBiome, blockX0 + x, blockZ0 + z);
                groundMaterial[idx] = colors.material(groundState);
                if (column.onGround != 0) {
                    int overlay = colors.overlayColor(
                            blocks.state(x, column.ground, z),
                            groundBiome, blockX0 + x, blockZ0 + z);
                    int role = SurfaceRules.role(column.onGround);
                    // Ground overlays are always blended; unlike the surface, the ground has no
                    // separate top layer.
                    groundColor[idx] = space.blend(groundColor[idx], overlay);
                    groundMaterial[idx] = coverMaterial(role, groundMaterial[idx]);
                }
            }
            // Ground light comes from the gap above the ground, or above the lowest run when there is no ground.
            if (column.hasGap()) {
                // The last middle run's bottom is taken as the lowest bottom.
                int lowestBottom = column.middles > 0
                        ? column.middleBottom[column.middles - 1] : column.bottom;
                // gapY is the open block on top of the ground, or the block just under the lowest
                // run when there is no ground.
                int gapY = column.ground != ColumnTile.NO_GAP ? column.ground : lowestBottom - 1;
                groundLight[idx] = surfaceLight(gapLight(lightLayers.packed(x, gapY, z), rules.skyLight()), groundMaterial[idx]);
            } else {
                // Without a gap the ground shares the surface's final light.
                groundLight[idx] = light[idx];
            }
            if (column.middles > 0) {
                middles(idx, x, z);
            }
        }

        /** Records the block at {@code undersideY} as the column's ceiling, lit from the gap below it. */
        private void ceiling(int idx, int x, int z, int undersideY) {
            // Allocated on first use; store resets ceiling.y for every later cell once it exists.
            if (ceiling == null) {
                ceiling = ChunkColumns.Ceiling.empty();
            }
            var ceilingState = blocks.state(x, undersideY, z);
            ceiling.y()[idx] = (short) undersideY;
            ceiling.color()[idx] = colors.surfaceColor(ceilingState,
                    blocks.biome(x, undersideY, z), blockX0 + x, blockZ0 + z);
            ceiling.material()[idx] = colors.material(ceilingState);
            // Light is read one block under the ceiling block, inside the gap, then given gap sky
            // light.
            ceiling.light()[idx] = gapLight(lightLayers.packed(x, undersideY - 1, z), rules.skyLight());
        }

        /** Highest non-lava block below {@code lavaY} down to {@code runBottom}, or
         *  {@link Integer#MIN_VALUE} when the run is all lava. */
        private int rockUnderLava(int x, int lavaY, int runBottom, int z) {
            // Example: a lava block at 60 over lava at 59 and stone at 58 returns 58; a run of
            // lava to runBottom returns MIN_VALUE.
            for (int y = lavaY - 1; y >= runBottom; y--) {
                if (colors.material(blocks.state(x, y, z)) != 6) {
                    return y;
                }
            }
            return Integer.MIN_VALUE;
        }

        private void middles(int idx, int x, int z) {
            if (middleCount == null) {
                // 512 slots give each of the 256 cells two slots, addressed as idx * 2 + m.
                int slots = 512;
                middleCount = new byte[ChunkColumns.CELLS];
                middleTop = new int[slots];
                middleBottom = new int[slots];
                middleColor = new int[slots];
                middleMaterial = new byte[slots];
                middleLight = new byte[slots];
            }
            var column = this.column;
            // finish reads this count back to know how many of the cell's two slots are filled.
            middleCount[idx] = (byte) column.middles;
            for (int m = 0; m < column.middles; m++) {
                int slot = idx * 2 + m;
                int top = column.middleTop[m];
                // As with the surface, the run's top block is at top - 1.
                var state = blocks.state(x, top - 1, z);
                middleTop[slot] = top;
                middleBottom[slot] = column.middleBottom[m];
                middleColor[slot] = colors.surfaceColor(state,
                        blocks.biome(x, top - 1, z), blockX0 + x, blockZ0 + z);
                middleMaterial[slot] = colors.material(state);
                // Same rule as the top run: lava shows the rock below it.
                if (middleMaterial[slot] == 6) {
                    int rock = rockUnderLava(x, top - 1, column.middleBottom[m], z);
                    if (rock != Integer.MIN_VALUE) {
                        var rockState = blocks.state(x, rock, z);
                        middleColor[slot] = colors.sideColor(rockState,
                                blocks.biome(x, rock, z), blockX0 + x, blockZ0 + z);
                        middleMaterial[slot] = colors.material(rockState);
                    }
                }
                // A middle run lights from the gap above it.
                middleLight[slot] = surfaceLight(gapLight(lightLayers.packed(x, top, z), rules.skyLight()), middleMaterial[slot]);
            }
        }

        ChunkColumns finish() {
            // Vines and tops are attached together, the ceiling and middles separately, each only
            // when allocated.
            ChunkColumns out = vines == null && tops == null ? columns : columns.with(vines, tops);
            if (ceiling != null) {
                out = out.withCeiling(ceiling);
            }
            if (middleCount == null) {
                return out;
            }
            // The builder receives cells in index order and each cell's middles in their stored
            // order.
            var builder = new ColumnTile.Middles.Builder(ChunkColumns.CELLS);
            for (int idx = 0; idx < ChunkColumns.CELLS; idx++) {
                for (int m = 0; m < middleCount[idx]; m++) {
                    int slot = idx * 2 + m;
                    builder.add(idx, middleTop[slot], middleBottom[slot], middleColor[slot],
                            middleMaterial[slot], middleLight[slot]);
                }
            }
            // If every cell's count ended at zero after resets, no Middles layer is attached.
            return builder.isEmpty() ? out : out.withMiddles(builder.build());
        }
    }

    /**
     * Finds beacon beams by checking every block of each section whose palette may hold a beacon;
     * BeaconBlocks is created only once such a section is found, and the list only once a beam is
     * returned.
     */
    static BeaconBeams beacons(LevelChunkSection[] sections, int minSectionY, int minY, int[] startY, int cx, int cz) {
        List<BeaconBeam> found = null;
        BeaconBlocks blocks = null;
        // + binds tighter than <<, so this is the top block Y: minSectionY -4 and 24 sections give
        // (20 << 4) - 1 = 319.
        int chunkTop = (minSectionY + sections.length << 4) - 1;
        for (int i = 0; i < sections.length; i++) {
            var section = sections[i];
            // Palette-based test, so sections with no beacon in their palette are skipped without
            // reading any block.
            if (section == null || section.hasOnlyAir() || !section.maybeHas(state -> state.is(Blocks.BEACON))) {
                continue;
            }
            if (blocks == null) {
                blocks = new BeaconBlocks(sections, minSectionY);
            }
            // Again (minSectionY + i) << 4: section index 5 with minSectionY -4 starts at Y 16.
            int sectionMinY = minSectionY + i << 4;
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        if (section.getBlockState(x, y, z).is(Blocks.BEACON)) {
                            // Beams are traced no higher than the column's heightmap start when
                            // one is known.
                            int top = startY == null ? chunkTop : Math.min(chunkTop, startY[ChunkColumns.index(x, z)]);
                            var beam = BeaconScan.beam(
                                    blocks, x, sectionMinY + y, z, minY, top, cx << 4, cz << 4);
                            // BeaconScan.beam can return null, and such beacons add nothing.
                            if (beam != null) {
                                if (found == null) {
                                    found = new ArrayList<>();
                                }
                                found.add(beam);
                            }
                        }
                    }
                }
            }
        }
        return found == null ? BeaconBeams.NONE : BeaconBeams.of(found);
    }

    /**
     * Block view for BeaconScan that reads positions outside the sections, or in missing sections,
     * as air.
     */
    private static final class BeaconBlocks implements BeaconScan.Blocks {
        private final LevelChunkSection[] sections;
        private final int minSectionY;

        BeaconBlocks(LevelChunkSection[] sections, int minSectionY) {
            this.sections = sections;
            this.minSectionY = minSectionY;
        }

        private BlockState state(int x, int y, int z) {
            // y >> 4 floors for negative Y, so y -1 belongs to section -1.
            int index = (y >> 4) - minSectionY;
            if (index < 0 || index >= sections.length || sections[index] == null) {
                return Blocks.AIR.defaultBlockState();
            }

            return sections[index].getBlockState(x, y & 15, z);
        }

        @Override
        public int kind(int x, int y, int z) {
            // Bits are ORed, so one state can report several kinds; air returns 0 at once.
            var state = state(x, y, z);
            if (state.isAir()) {
                return 0;
            }
            int kind = 0;
            if (state.is(Blocks.BEACON)) {
                kind |= BeaconScan.BEACON;
            }
            if (state.getBlock() instanceof BeaconBeamBlock) {
                kind |= BeaconScan.BEAM;
            }
            if (state.is(BlockTags.BEACON_BASE_BLOCKS)) {
                kind |= BeaconScan.BASE;
            }
            // Fully light-dampening blocks stop the beam; bedrock is exempt.
            if (state.getLightDampening() >= 15 && !state.is(Blocks.BEDROCK)) {
                kind |= BeaconScan.STOPS;
            }
            return kind;
        }

        @Override
        public int beamColor(int x, int y, int z) {
            // The color is the beam block's dye color as a diffuse texture color.
            return state(x, y, z).getBlock() instanceof BeaconBeamBlock beamBlock
                    ? beamBlock.getColor().getTextureDiffuseColor()
                    : BeaconScan.WHITE; // no beam block here: white tint
        }
    }

    /** Covers with role 4 use material 8; other covers keep the top material. */
    static byte coverMaterial(int role, byte surfaceMaterial) {
        // Example: a snow-role cover on a grass surface yields material 8; any other role returns
        // surfaceMaterial unchanged.
        return role == SurfaceRules.ROLE_SNOW ? (byte) 8 : surfaceMaterial;
    }

    /**
     * Fills the three wall layers of one column: side color at wallTopY, then sub and rock layers,
     * each falling back to the layer above when its Y is unset. Depths count down from wallTopY,
     * and all three use the biome at wallTopY.
     */
    private static void wallColors(
            SectionBlocks blocks, BlockColors colors, ChunkColumns.Walls walls, int idx, int x, int z,
            ColumnScanner.Column column, int blockX0, int blockZ0) {
        int wallTopY = column.wallTopY;
        var wallTopState = blocks.state(x, wallTopY, z);
        var biome = blocks.biome(x, wallTopY, z);
        int sideColor = colors.sideColor(wallTopState, biome, blockX0 + x, blockZ0 + z);
        int subColor = sideColor;
        byte subMaterial = colors.material(wallTopState);
        int subDepth = ColumnScanner.NO_DEPTH;
        if (column.subY != Integer.MIN_VALUE) {
            var subState = blocks.state(x, column.subY, z);
            subColor = colors.sideColor(subState, biome, blockX0 + x, blockZ0 + z);
            subMaterial = colors.material(subState);
            // Example: wallTopY 70 and subY 66 give subDepth 4.
            subDepth = wallTopY - column.subY;
        }
        int rockColor = subColor;
        byte rockMaterial = subMaterial;
        int rockDepth = ColumnScanner.NO_DEPTH;
        if (column.rockY != Integer.MIN_VALUE) {
            var rockState = blocks.state(x, column.rockY, z);
            rockColor = colors.sideColor(rockState, biome, blockX0 + x, blockZ0 + z);
            rockMaterial = colors.material(rockState);
            rockDepth = wallTopY - column.rockY;
        }
        walls.sideColor()[idx] = sideColor;
        walls.subColor()[idx] = subColor;
        walls.subMaterial()[idx] = subMaterial;
        // Depths are stored as bytes in the walls arrays.
        walls.subDepth()[idx] = (byte) subDepth;
        walls.rockColor()[idx] = rockColor;
        walls.rockMaterial()[idx] = rockMaterial;
        walls.rockDepth()[idx] = (byte) rockDepth;
    }

    /**
     * Light for a gap: block light is kept, sky light becomes {@link #GAP_SKY} in dimensions
     * with sky light and zero otherwise.
     */
    static byte gapLight(byte light, boolean hasSkylight) {
        // The byte sign-extends, but & 0xF0 keeps only the block nibble. Example: 0x5F (block 5,
        // sky 15) becomes 0x5C with sky light and 0x50 without.
        return hasSkylight ? (byte) (light & 0xF0 | GAP_SKY) : (byte) (light & 0xF0);
    }

    /**
     * Light for a surface: lava surfaces get at least {@link #LAVA_SURFACE_BLOCK_LIGHT} block
     * light; everything else is returned unchanged.
     */
    static byte surfaceLight(byte light, byte material) {
        // light >> 4 & 0xF extracts the block level even when the byte is negative. Example: lava
        // with packed 0x3F becomes 0xEF, keeping sky 15 and raising block 3 to 14.
        if (material == 6 && (light >> 4 & 0xF) < LAVA_SURFACE_BLOCK_LIGHT) {
            // Keep the sky light and raise the block light to the lava level.
            return (byte) (light & 0xF | LAVA_SURFACE_BLOCK_LIGHT << 4);
        }
        return light;
    }

    /**
     * Block and sky light ({@code blockLevel << 4 | skyLevel}) per section, either given up
     * front or fetched lazily from the light engine's layer listeners.
     */
    static final class LightLayers {

        /**
         * With sky null, packed returns NO_LIGHT_DATA_SKY for every position.
         */
        static final LightLayers NONE = new LightLayers(null, null, 0);

        /** Section-indexed nibble layers; on the live path filled on first use. */
        private final DataLayer[] sky;
        private final DataLayer[] block;

        /** Non-null on the live path: which sections have been fetched from the listeners. */
        private final boolean[] fetched;
        private final LayerLightEventListener skyListener;
        private final LayerLightEventListener blockListener;
        private final int chunkX;
        private final int chunkZ;
        private final int minSectionY;

        /** Layers given up front. */
        LightLayers(DataLayer[] sky, DataLayer[] block, int minSectionY) {
            this.sky = sky;
            this.block = block;
            this.fetched = null;
            this.skyListener = null;
            this.blockListener = null;
            this.chunkX = 0;
            this.chunkZ = 0;
            this.minSectionY = minSectionY;
        }

        /** Layers fetched from the listeners only for the sections actually queried. */
        LightLayers(LayerLightEventListener skyListener, LayerLightEventListener blockListener,
                int chunkX, int chunkZ, int minSectionY, int sectionCount) {
            this.sky = new DataLayer[sectionCount];
            this.block = new DataLayer[sectionCount];
            this.fetched = new boolean[sectionCount];
            this.skyListener = skyListener;
            this.blockListener = blockListener;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.minSectionY = minSectionY;
        }

        /**
         * Returns the packed light at block (x, y, z), with x and z local to the chunk.
         */
        byte packed(int x, int y, int z) {
            if (sky == null) {
                return NO_LIGHT_DATA_SKY;
            }
            // y >> 4 floors for negative Y, so y -1 maps to section -1 before minSectionY is
            // subtracted.
            int index = (y >> 4) - minSectionY;
            if (index < 0 || index >= sky.length) {
                return NO_LIGHT_DATA_SKY;
            }
            // On the live path both listeners are queried once per section, the first time any Y
            // in it is read; later reads use the cached layers.
            if (fetched != null && !fetched[index]) {
                SectionPos section = SectionPos.of(chunkX, minSectionY + index, chunkZ);
                sky[index] = skyListener.getDataLayerData(section);
                block[index] = blockListener.getDataLayerData(section);
                fetched[index] = true;
            }
            // A missing layer reads as full sky light and no block light.
            int skyLevel = sky[index] == null ? 15 : sky[index].get(x, y & 15, z);
            int blockLevel = block[index] == null ? 0 : block[index].get(x, y & 15, z);
            // Example: sky 12 and block 7 pack to 0x7C.
            return (byte)(skyLevel | blockLevel << 4);
        }
    }

    /**
     * Block access over in-memory sections, with a single-position id cache and lazily
     * computed per-section flags and uniform-section ids.
     */
    private static final class SectionBlocks implements ColumnScanner.Blocks {
        private final LevelChunkSection[] sections;
        private final int minSectionY;
        private final BlockColors colors;
        /** Per-section flags from the palette, UNKNOWN until first read. */
        private static final int UNKNOWN = -1;
        /**
         * Flags come from LevelChunkSection.maybeHas, which tests the section's palette, so a flag
         * means a kind may be present.
         */
        private final int[] flags;
        /** Per-section single block id, NOT_COMPUTED until first read. */
        private final int[] uniform;
        private static final int NOT_COMPUTED = Integer.MAX_VALUE;

        /**
         * -1 matches no x in 0..15, so the first id call always loads a state.
         */
        private int lastX = UNKNOWN;
        private int lastY;
        private int lastZ;
        private int lastId;

        SectionBlocks(LevelChunkSection[] sections, int minSectionY, BlockColors colors) {
            this.sections = sections;
            this.minSectionY = minSectionY;
            this.colors = colors;
            this.flags = new int[sections.length];
            this.uniform = new int[sections.length];
            Arrays.fill(this.flags, UNKNOWN);
            Arrays.fill(this.uniform, NOT_COMPUTED);
        }

        /** Computed on first request and cached; index is the plain section index. */
        private int flags(int index) {
            int known = flags[index];
            if (known != UNKNOWN) {
                return known;
            }
            int computed = 0;
            var section = sections[index];
            // Null and all-air sections get flags 0, as does a section whose palette holds none of
            // the tested kinds.
            if (section != null && !section.hasOnlyAir()) {
                if (section.maybeHas(colors::isSurface)) {
                    computed |= ColumnScanner.MAY_SURFACE;
                }
                if (section.maybeHas(colors::isWater)) {
                    computed |= ColumnScanner.MAY_WATER;
                }
                if (section.maybeHas(colors::isVine)) {
                    computed |= ColumnScanner.MAY_VINE;
                }
                if (section.maybeHas(colors::isThin)) {
                    computed |= ColumnScanner.MAY_THIN;
                }
                // Set when every block the section may hold is a surface block.
                if (!section.maybeHas(state -> !colors.isSurface(state))) {
                    computed |= ColumnScanner.ALL_SURFACE;
                }
            }
            flags[index] = computed;
            return computed;
        }

        /** Top Y of the highest section with any flags set, or {@link Integer#MIN_VALUE} if none. */
        int highestNonEmptyY() {
            // Example: minSectionY -4 and index 10 as the highest flagged section give (6 << 4) +
            // 15 = 111.
            for (int index = sections.length - 1; index >= 0; index--) {
                if (flags(index) != 0) {
                    return ((minSectionY + index) << 4) + 15;
                }
            }
            return Integer.MIN_VALUE;
        }

        @Override
        public int sectionFlags(int sectionY) {
            int index = sectionY - minSectionY;
            // Sections outside the array report no flags and are treated as empty by the scanner.
            return index >= 0 && index < flags.length ? flags(index) : 0;
        }

        @Override
        public int info(int x, int y, int z) {
            // info and id share the position cache, so asking for both at one position reads the
            // block state once.
            return colors.infoById(id(x, y, z));
        }

        @Override
        public int id(int x, int y, int z) {
            // Only the last position is cached; any change of x, y or z loads the state again.
            if (x != lastX || y != lastY || z != lastZ) {
                lastX = x;
                lastY = y;
                lastZ = z;
                lastId = Block.getId(state(x, y, z));
            }
            return lastId;
        }

        @Override
        public int uniformId(int sectionY) {
            int index = sectionY - minSectionY;
            if (index < 0 || index >= uniform.length) {
                return Integer.MIN_VALUE;
            }
            int cached = uniform[index];
            if (cached != NOT_COMPUTED) {
                return cached;
            }
            // MIN_VALUE marks a null section or one whose palette holds more than one state; both
            // results are cached.
            int single = Integer.MIN_VALUE;
            var section = sections[index];
            if (section != null) {
                var first = section.getBlockState(0, 0, 0);
                // Any palette entry other than the block at (0, 0, 0) rules the section out, even
                // if that entry no longer occurs in the blocks.
                if (!section.maybeHas(candidate -> candidate != first)) {
                    single = Block.getId(first);
                }
            }
            uniform[index] = single;
            return single;
        }

        BlockState state(int x, int y, int z) {
            // y must lie in a section that is present; unlike BeaconBlocks, there is no range or
            // null check here.
            return sections[(y >> 4) - minSectionY].getBlockState(x, y & 15, z);
        }

        Biome biome(int x, int y, int z) {
            // Out-of-range Y is clamped to the bottom or top section, and a null section falls
            // back to the first non-null one.
            int index = Math.clamp((y >> 4) - minSectionY, 0, sections.length - 1);
            var section = sections[index];
            if (section == null) {
                for (var candidate : sections) {
                    if (candidate != null) {
                        section = candidate;
                        break;
                    }
                }
            }
            // Noise biomes have quarter resolution, so each coordinate is divided by 4 to pick a
            // 4×4×4 cell.
            return section.getNoiseBiome(x >> 2, (y & 15) >> 2, z >> 2).value();
        }
    }
}
