/*
 * Builds one level-0 column tile, a 64 by 64 block square, from up to sixteen chunk scans,
 * optionally merged over an earlier tile for the same key. The assemble method keeps the newest
 * snapshot for each chunk slot. It then clones the base tile's arrays or fills fresh ones, and
 * copies each arriving chunk's rows into the tile-wide arrays. After that it runs its post-passes
 * in a fixed order: merge middles, close enclosed gaps, re-wall the cells that lost a gap, fold
 * single-run decals, and tint walls with vines. The ceiling, beacon beams and tile source are
 * derived last from the slots and the base. The gap pass reuses per-thread scratch buffers, and
 * several passes change the cloned arrays in place.
 */
package dev.alrarex.lod.source;

import dev.alrarex.lod.BeaconBeam;
import dev.alrarex.lod.BeaconBeams;
import dev.alrarex.lod.ColumnTile;
import dev.alrarex.lod.TileKey;
import dev.alrarex.lod.TileSource;
import dev.alrarex.lod.color.ColorSpace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Turns scanned {@link ChunkColumns} into a level-0 {@link ColumnTile}: a square of
 * {@link #CHUNKS_PER_SIDE} x {@link #CHUNKS_PER_SIDE} chunks.
 */
public final class TileAssembler {

    /** Chunks per tile edge. A Minecraft chunk is 16 blocks, so tiles are 64-block squares. */
    public static final int CHUNKS_PER_SIDE = 4;

    /** Every chunk of the tile present. */
    public static final int FULL_COVERAGE = (1 << (CHUNKS_PER_SIDE * CHUNKS_PER_SIDE)) - 1;

    /** Wall parts the vine pass tints. */
    private static final int PART_SIDE = 0;
    private static final int PART_SUB = 1;
    private static final int PART_ROCK = 2;
    private static final int PART_TRUNK = 3;
    /**
     * Sizes the per-part colour and coverage accumulators in blendVines; the four part constants
     * above index them.
     */
    private static final int PARTS = 4;

    /** Blocks per chunk edge. */
    private static final int CHUNK_EDGE = 16;

    /** Columns per tile. */
    private static final int TILE_AREA = 4096;

    /** Height of a column with nothing in it. */
    private static final short OPEN = -32768;

    private TileAssembler() {}

    /** The level-0 tile a chunk lands in. Floor division: negative chunks own negative tiles. */
    public static TileKey tileOf(int chunkX, int chunkZ) {
        // Example: chunkX -1 gives floorDiv(-1, 4) = -1, where plain division would give 0 and put
        // it in the same tile as chunk 0. Chunk 5 gives tile 1.
        return new TileKey(0, Math.floorDiv(chunkX, CHUNKS_PER_SIDE),
                Math.floorDiv(chunkZ, CHUNKS_PER_SIDE));
    }

    /**
     * The chunk's bit position inside its tile: bit {@code z * CHUNKS_PER_SIDE + x},
     * matching {@link #FULL_COVERAGE}. A chunk outside {@code key} gets -1.
     */
    public static int slot(TileKey key, int chunkX, int chunkZ) {
        // The offset from the tile's first chunk. Example: key x = -1 starts at chunk -4, so
        // chunkX -3 gives localX 1.
        int localX = chunkX - key.x() * CHUNKS_PER_SIDE;
        int localZ = chunkZ - key.z() * CHUNKS_PER_SIDE;
        // Keys at any other level have no chunk slots, so every chunk gets -1 for them.
        if (key.level() != 0 || localX < 0 || localZ < 0
                || localX >= CHUNKS_PER_SIDE || localZ >= CHUNKS_PER_SIDE) {
            return -1;
        }
        // Example: localX 2, localZ 3 gives bit 3 * 4 + 2 = 14.
        return localZ * CHUNKS_PER_SIDE + localX;
    }

    /** The coverage mask: one bit per chunk that falls inside {@code key}. */
    public static int coverage(TileKey key, Collection<ChunkColumns> chunks) {
        // Unlike assemble, chunks outside the key are skipped rather than rejected. A duplicate
        // chunk sets the same bit again, and all sixteen slots together give FULL_COVERAGE, 65535.
        int mask = 0;
        for (ChunkColumns chunk : chunks) {
            int slot = slot(key, chunk.chunkX(), chunk.chunkZ());
            if (slot >= 0) {
                mask |= 1 << slot;
            }
        }
        return mask;
    }

    /** Assembles {@code chunks} into {@code key}, writing {@code generation} into the tile. */
    public static ColumnTile assemble(TileKey key, int minY, Collection<ChunkColumns> chunks,
            ColumnTile base, long generation) {
        // Same as the full overload with ARGB tinting and default dimension rules.
        return assemble(key, minY, chunks, base, generation, ColorSpace.ARGB);
    }

    /**
     * Assembles a tile. With {@code base} provided, the arriving chunks are merged over it;
     * with {@code base} null only the arriving chunks are present.
     *
     * <p>{@code space} is the colour space the vine pass tints in.
     */
    public static ColumnTile assemble(TileKey key, int minY, Collection<ChunkColumns> chunks,
            ColumnTile base, long generation, ColorSpace space) {
        // Uses DimensionRules.DEFAULT, so gaps stay open only within OPEN_REACH of open space
        // unless those rules say otherwise.
        return assemble(key, minY, chunks, base, generation, space, DimensionRules.DEFAULT);
    }

    /**
     * {@code rules.uncappedTopRuns()} keeps a gap open at any distance from open space
     * instead of only within {@link #OPEN_REACH}.
     */
    public static ColumnTile assemble(TileKey key, int minY, Collection<ChunkColumns> chunks,
            ColumnTile base, long generation, ColorSpace space, DimensionRules rules) {
        // Preconditions: only level-0 keys, and a base tile must belong to the same key, or its
        // cells would land in the wrong place.
        if (key.level() != 0) {
            throw new IllegalArgumentException("Exact tiles are assembled at level 0, not " + key);
        }
        if (base != null && !base.key().equals(key)) {
            throw new IllegalArgumentException("Base tile " + base.key() + " does not match " + key);
        }
        // A chunk arriving twice installs its newer snapshot.
        ChunkColumns[] slots = new ChunkColumns[CHUNKS_PER_SIDE * CHUNKS_PER_SIDE];
        // Any chunk outside the key aborts the whole call, so callers must group chunks by tileOf
        // first.
        for (ChunkColumns chunk : chunks) {
            int slot = slot(key, chunk.chunkX(), chunk.chunkZ());
            if (slot < 0) {
                throw new IllegalArgumentException(
                        "Chunk " + chunk.chunkX() + ", " + chunk.chunkZ() + " is outside " + key);
            }
            // The test is strict, so two snapshots with equal generation keep the one met first in
            // iteration order.
            if (slots[slot] == null || chunk.generation() > slots[slot].generation()) {
                slots[slot] = chunk;
            }
        }
        // present counts filled slots. It decides whether post-passes run and which source the
        // tile gets.
        int present = 0;
        for (ChunkColumns slot : slots) {
            if (slot != null) {
                present++;
            }
        }
        // Zero chunks is allowed only with a base. In that case the result is built from clones of
        // the base arrays with no post-pass.
        if (present == 0 && base == null) {
            throw new IllegalArgumentException("Nothing to assemble for " + key);
        }
        // With arriving chunks, run arrays come from the base, cloned with middles left null
        // because middles are rebuilt below. They are newly made only if some chunk has a split
        // column. If neither applies, runs stay null and the chunks' run data is not copied.
        // Without arriving chunks, the base runs object is reused as it stands.
        ColumnTile.Runs runs = null;
        if (present > 0) {
            ColumnTile.Runs baseRuns = base == null
                    ? null
                    : base.runs();
            if (baseRuns != null) {
                runs = new ColumnTile.Runs(baseRuns.bottom().clone(),
                        baseRuns.ground().clone(),
                        baseRuns.groundColor().clone(), baseRuns.groundMaterial().clone(),
                        baseRuns.groundLight().clone(), null);
            } else if (anySplit(slots)) {
                runs = ColumnTile.Runs.allOneRun();
            }
        } else if (base != null) {
            runs = base.runs();
        }
        // Walls are cloned or made empty whenever chunks arrive, because every arriving chunk
        // writes its wall rows below. This makes walls non-null inside the copy loop.
        ColumnTile.Walls walls = base == null ? null : base.walls();
        if (present > 0) {
            walls = walls == null ? ColumnTile.Walls.empty() : walls.copy();
        }
        ColumnTile.Tops tops = base == null ? null : base.tops();
        // A tops layer is allocated only when the base or some arriving chunk has decals.
        if (present > 0 && (tops != null || anyTops(slots))) {
            tops = tops == null
                    ? ColumnTile.Tops.empty()
                    : new ColumnTile.Tops(tops.color().clone(), tops.material().clone());
        }

        short[] surface;
        short[] water;
        int[] surfaceColor;
        int[] waterColor;
        byte[] material;
        byte[] light;
        // The base arrays are cloned so the copy loop and post-passes never write into the base
        // tile's own arrays.
        if (base != null) {
            surface = base.surfaceArray().clone();
            water = base.waterArray().clone();
            surfaceColor = base.surfaceColorArray().clone();
            waterColor = base.waterColorArray().clone();
            material = base.materialArray().clone();
            light = base.lightArray().clone();
        } else {
            surface = new short[TILE_AREA];
            water = new short[TILE_AREA];
            surfaceColor = new int[TILE_AREA];
            waterColor = new int[TILE_AREA];
            material = new byte[TILE_AREA];
            light = new byte[TILE_AREA];
            // Columns not covered by any chunk start as OPEN, with no water and material 14.
            Arrays.fill(surface, OPEN);
            Arrays.fill(water, OPEN);
            Arrays.fill(material, (byte) 14);
        }
        // Slot to cell origin: slot 6 gives cellX = 6 % 4 * 16 = 32 and cellZ = 6 / 4 * 16 = 16.
        // Each chunk row z is copied as 16 contiguous x columns, which relies on both index
        // layouts keeping a row's x values adjacent.
        for (int slot = 0; slot < slots.length; slot++) {
            ChunkColumns chunk = slots[slot];
            if (chunk == null) {
                continue;
            }
            int cellX = slot % CHUNKS_PER_SIDE * CHUNK_EDGE;
            int cellZ = slot / CHUNKS_PER_SIDE * CHUNK_EDGE;
            for (int z = 0; z < CHUNK_EDGE; z++) {
                int from = ChunkColumns.index(0, z);
                int to = ColumnTile.index(cellX, cellZ + z);
                System.arraycopy(chunk.surfaceArray(), from, surface, to, CHUNK_EDGE);
                System.arraycopy(chunk.waterArray(), from, water, to, CHUNK_EDGE);
                System.arraycopy(chunk.surfaceColorArray(), from, surfaceColor, to, CHUNK_EDGE);
                System.arraycopy(chunk.waterColorArray(), from, waterColor, to, CHUNK_EDGE);
                System.arraycopy(chunk.materialArray(), from, material, to, CHUNK_EDGE);
                System.arraycopy(chunk.lightArray(), from, light, to, CHUNK_EDGE);
                // Skipped when runs is null, meaning no split data exists anywhere in the tile.
                if (runs != null) {
                    System.arraycopy(chunk.bottomArray(), from, runs.bottom(), to, CHUNK_EDGE);
                    System.arraycopy(chunk.groundArray(), from, runs.ground(), to, CHUNK_EDGE);
                    System.arraycopy(chunk.groundColorArray(), from, runs.groundColor(), to, CHUNK_EDGE);
                    System.arraycopy(chunk.groundMaterialArray(), from, runs.groundMaterial(), to, CHUNK_EDGE);
                    System.arraycopy(chunk.groundLightArray(), from, runs.groundLight(), to, CHUNK_EDGE);
                }
                // Every chunk's walls are copied over the base's, so a rescanned chunk fully
                // replaces its old wall data.
                ChunkColumns.Walls cw = chunk.walls();
                System.arraycopy(cw.sideColor(), from, walls.sideColor(), to, CHUNK_EDGE);
                System.arraycopy(cw.subColor(), from, walls.subColor(), to, CHUNK_EDGE);
                System.arraycopy(cw.subMaterial(), from, walls.subMaterial(), to, CHUNK_EDGE);
                System.arraycopy(cw.subDepth(), from, walls.subDepth(), to, CHUNK_EDGE);
                System.arraycopy(cw.rockColor(), from, walls.rockColor(), to, CHUNK_EDGE);
                System.arraycopy(cw.rockMaterial(), from, walls.rockMaterial(), to, CHUNK_EDGE);
                System.arraycopy(cw.rockDepth(), from, walls.rockDepth(), to, CHUNK_EDGE);
                // A chunk without decals clears its rows, so decals left from the base's older
                // scan of that chunk do not survive.
                if (tops != null) {
                    ChunkColumns.Tops ct = chunk.tops();
                    if (ct != null) {
                        System.arraycopy(ct.color(), from, tops.color(), to, CHUNK_EDGE);
                        System.arraycopy(ct.material(), from, tops.material(), to, CHUNK_EDGE);
                    } else {
                        Arrays.fill(tops.color(), to, to + CHUNK_EDGE, 0);
                        Arrays.fill(tops.material(), to, to + CHUNK_EDGE, (byte) 0);
                    }
                }
            }
        }
        // Enclosed gaps are dropped before the walls are fixed up, so cells that lost a gap
        // take their walls from a neighbour.
        boolean[] regrounded = null;
        // Middles must be attached before the gap pass, because that pass reads them from runs.
        // The regrounded flags it fills are what rewall reads next, so this order is required.
        if (present > 0 && runs != null) {
            runs = runs.withMiddles(middles(slots, base == null ? null : base.middles()));
            regrounded = new boolean[TILE_AREA];
            runs = dropEnclosedGaps(surface, material, runs, null, regrounded,
                    rules.uncappedTopRuns());
            if (walls != null) {
                rewall(surface, runs, walls, regrounded);
            }
            // If no cell still has a split, the whole runs layer is dropped and the tile stores
            // single-run columns only.
            if (runs.splitCells() == 0) {
                runs = null;
            }
        }
        // Cells left with a single run fold their top decal into the surface colour.
        if (present > 0 && tops != null) {
            // Runs here are final, so when the runs layer was dropped above every decal is folded
            // into the surface.
            tops = foldOneRunTops(tops, runs, surfaceColor, material);
        }
        if (present > 0) {
            // Runs after rewall, so walls copied from neighbours also receive vine tint.
            blendVines(slots, surface, runs, walls, space);
        }
        // EXACT when all sixteen slots arrived, or when some arrived over an EXACT base. MIXED
        // when only some arrived. With none arriving, the base source is kept; the earlier check
        // ensures base is non-null then.
        TileSource source = present == slots.length
                || (present > 0 && base != null && base.source() == TileSource.EXACT)
                ? TileSource.EXACT : present > 0 ? TileSource.MIXED : base.source();
        // Walls count as present only if some cell has a non-zero sub depth.
        if (walls != null && !anyWalls(walls)) {
            walls = null;
        }
        // Beams and ceiling are merged from slots and base at this point. minY and generation are
        // taken from the arguments, not from the base.
        return new ColumnTile(key, minY, surface, water, surfaceColor, waterColor, material,
                light, runs, walls, tops, beams(key, slots, base), ceiling(slots, base), source, generation);
    }

    /**
     * Merges ceilings over the base tile's: an arriving chunk replaces its slot, and one
     * without a ceiling clears it. Returns null when no ceiling remains.
     */
    static ColumnTile.Ceiling ceiling(ChunkColumns[] slots, ColumnTile base) {
        // The base ceiling alone is enough to build a layer, so a base ceiling can be cleared
        // chunk by chunk.
        ColumnTile.Ceiling baseCeiling = base == null ? null : base.ceiling();
        boolean any = baseCeiling != null;
        for (ChunkColumns chunk : slots) {
            any |= chunk != null && chunk.ceiling() != null;
        }
        if (!any) {
            return null;
        }
        // The base layer is cloned so that clearing and overwriting rows below leaves the base
        // tile unchanged.
        ColumnTile.Ceiling out = baseCeiling == null
                ? ColumnTile.Ceiling.empty()
                : new ColumnTile.Ceiling(baseCeiling.y().clone(), baseCeiling.color().clone(),
                        baseCeiling.material().clone(), baseCeiling.light().clone());
        for (int slot = 0; slot < slots.length; slot++) {
            ChunkColumns chunk = slots[slot];
            if (chunk == null) {
                continue;
            }
            int cellX = slot % CHUNKS_PER_SIDE * CHUNK_EDGE;
            int cellZ = slot / CHUNKS_PER_SIDE * CHUNK_EDGE;
            ChunkColumns.Ceiling c = chunk.ceiling();
            for (int z = 0; z < CHUNK_EDGE; z++) {
                int to = ColumnTile.index(cellX, cellZ + z);
                // Clearing writes OPEN into y only. Colour, material and light of those cells keep
                // their old values.
                if (c == null) {
                    Arrays.fill(out.y(), to, to + CHUNK_EDGE, OPEN);
                } else {
                    int from = ChunkColumns.index(0, z);
                    System.arraycopy(c.y(), from, out.y(), to, CHUNK_EDGE);
                    System.arraycopy(c.color(), from, out.color(), to, CHUNK_EDGE);
                    System.arraycopy(c.material(), from, out.material(), to, CHUNK_EDGE);
                    System.arraycopy(c.light(), from, out.light(), to, CHUNK_EDGE);
                }
            }
        }
        // When every arriving chunk cleared its rows and nothing else remains, out.count() is 0
        // and the layer is dropped.
        return out.count() == 0 ? null : out;
    }

    /** Freshly scanned beacon columns lead; base beams whose chunk did not arrive are kept. */
    private static BeaconBeams beams(TileKey key, ChunkColumns[] slots, ColumnTile base) {
        // The list is created lazily; a tile with no beams at all returns the shared NONE value.
        List<BeaconBeam> beams = null;
        for (ChunkColumns chunk : slots) {
            if (chunk != null && !chunk.beacons().isEmpty()) {
                if (beams == null) {
                    beams = new ArrayList<>();
                }
                for (BeaconBeam beam : chunk.beacons()) {
                    beams.add(beam);
                }
            }
        }
        if (base != null) {
            for (BeaconBeam beam : base.beams()) {
                // Beam coordinates are block positions, so floorDiv by 16 finds the chunk: x = -1
                // lies in chunk -1. A base beam outside the key gives slot -1 and is dropped.
                int slot = slot(key, Math.floorDiv(beam.x(), CHUNK_EDGE), Math.floorDiv(beam.z(), CHUNK_EDGE));
                // A beam is kept from the base only when its chunk did not arrive this time, so an
                // arriving chunk's beacon list replaces the old one, including by an empty list.
                if (slot >= 0 && slots[slot] == null) {
                    if (beams == null) {
                        beams = new ArrayList<>();
                    }
                    beams.add(beam);
                }
            }
        }
        return beams == null ? BeaconBeams.NONE : BeaconBeams.of(beams);
    }

    /**
     * Rebuilds the middle runs cell by cell. Each cell takes them from the chunk that arrived for
     * it, or else from the base.
     */
    private static ColumnTile.Middles middles(ChunkColumns[] slots, ColumnTile.Middles base) {
        boolean any = base != null;
        for (ChunkColumns chunk : slots) {
            any |= chunk != null && chunk.middles() != null;
        }
        if (!any) {
            return null;
        }
        ColumnTile.Middles.Builder out = new ColumnTile.Middles.Builder(TILE_AREA);
        int edge = CHUNK_EDGE * CHUNKS_PER_SIDE;
        for (int i = 0; i < TILE_AREA; i++) {
            int x = i % edge;
            int z = i / edge;
            // Example: i = 1000 gives x = 40 and z = 15, which is slot 0 * 4 + 2 = 2, chunk-local
            // cell (8, 15).
            ChunkColumns chunk = slots[z / CHUNK_EDGE * CHUNKS_PER_SIDE + x / CHUNK_EDGE];
            // An arrived chunk without middles gives null here, so that chunk's cells lose any
            // middles the base had.
            ColumnTile.Middles from = chunk == null ? base : chunk.middles();
            if (from == null) {
                continue;
            }
            // A missing chunk keeps the base tile's middles, which are indexed by tile cell.
            int cell = chunk == null ? i : ChunkColumns.index(x % CHUNK_EDGE, z % CHUNK_EDGE);
            // first and count give the cell's span in the flat middle arrays. Cells are added in
            // ascending order i.
            int k = from.first(cell);
            int end = k + from.count(cell);
            for (; k < end; k++) {
                out.add(i, from.top()[k], from.bottom()[k], from.color()[k],
                        from.material()[k], from.light()[k]);
            }
        }
        return out.build();
    }

    /**
     * True as soon as any arriving chunk carries a decal layer.
     */
    private static boolean anyTops(ChunkColumns[] slots) {
        for (ChunkColumns chunk : slots) {
            if (chunk != null && chunk.tops() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cells with a single run take their top decal into the surface colour and material
     * and clear it; multi-run cells keep theirs. Returns null when no decal is kept.
     */
    static ColumnTile.Tops foldOneRunTops(ColumnTile.Tops tops, ColumnTile.Runs runs,
            int[] surfaceColor, byte[] material) {
        // Changes surfaceColor, material and the decal arrays in place. A cell counts as
        // single-run when there are no runs or its top run has no bottom.
        int kept = 0;
        for (int i = 0; i < TILE_AREA; i++) {
            if (!tops.has(i)) {
                continue;
            }
            if (runs == null || runs.bottom()[i] == OPEN) {
                surfaceColor[i] = tops.color()[i];
                material[i] = tops.material()[i];
                tops.color()[i] = 0;
                tops.material()[i] = 0;
            } else {
                kept++;
            }
        }
        // The same tops object is returned when any multi-run cell still has a decal.
        return kept == 0 ? null : tops;
    }

    /**
     * For direction d, a vine with side bit VINE_SIDE[d] set tints the column at (x - VINE_DX[d],
     * z - VINE_DZ[d]). Conversely, the vine for target t in direction d sits at t plus that
     * offset.
     */
    private static final int[] VINE_DX = {0, 0, 1, -1};
    private static final int[] VINE_DZ = {1, -1, 0, 0};
    private static final int[] VINE_SIDE = {1, 4, 8, 2};
    /**
     * Lies below any short height, including OPEN, so it works as a floor for columns with no
     * ground.
     */
    private static final int FAR_BELOW = -1048576;
    /**
     * Largest number of gap-to-gap steps from a seed at which a gap is still marked open.
     */
    static final int OPEN_REACH = 8;
    /**
     * Used both as the search radius and as the largest floor height difference in rewall.
     */
    static final int REWALL_TOLERANCE = 2;

    /** Tints in {@link ColorSpace#ARGB}. */
    static int blendVines(ChunkColumns[] slots, short[] surface,
            ColumnTile.Runs runs, ColumnTile.Walls walls) {
        // Same tinting with the ARGB colour space.
        return blendVines(slots, surface, runs, walls, ColorSpace.ARGB);
    }

    /**
     * Tints the wall parts that vines face with the vines' colour, weighted by how much of
     * each part the vines cover and by how many sides of the part are open. Returns the
     * number of parts tinted.
     */
    static int blendVines(ChunkColumns[] slots, short[] surface,
            ColumnTile.Runs runs, ColumnTile.Walls walls, ColorSpace space) {
        // Exits early when no arriving chunk has vines, leaving walls and run colours unchanged.
        boolean any = false;
        for (ChunkColumns chunk : slots) {
            any |= chunk != null && chunk.vines() != null;
        }
        if (!any) {
            return 0;
        }
        int size = CHUNK_EDGE * CHUNKS_PER_SIDE;
        // Columns that a vine faces.
        boolean[] target = new boolean[TILE_AREA];
        // The boolean array removes duplicates when several vines face the same column. targets
        // lists each column once, in the order found.
        int[] targets = new int[TILE_AREA];
        int count = 0;
        for (int slot = 0; slot < slots.length; slot++) {
            ChunkColumns chunk = slots[slot];
            if (chunk == null || chunk.vines() == null) {
                continue;
            }
            ChunkColumns.Vines vines = chunk.vines();
            int cellX = slot % CHUNKS_PER_SIDE * CHUNK_EDGE;
            int cellZ = slot / CHUNKS_PER_SIDE * CHUNK_EDGE;
            // local walks one chunk row by row: local 35 is x 3, z 2 inside the chunk.
            for (int local = 0; local < CHUNK_EDGE * CHUNK_EDGE; local++) {
                int sides = vines.sides()[local];
                if (sides == 0 || !vines.has(local)) {
                    continue;
                }
                int x = cellX + local % CHUNK_EDGE;
                int z = cellZ + local / CHUNK_EDGE;
                for (int d = 0; d < 4; d++) {
                    if ((sides & VINE_SIDE[d]) == 0) {
                        continue;
                    }
                    int tx = x - VINE_DX[d];
                    int tz = z - VINE_DZ[d];
                    // Facing columns outside this tile are skipped; vines near the tile edge tint
                    // nothing across it.
                    if (tx < 0 || tz < 0 || tx >= size || tz >= size) {
                        continue;
                    }
                    int t = ColumnTile.index(tx, tz);
                    if (!target[t]) {
                        target[t] = true;
                        targets[count++] = t;
                    }
                }
            }
        }
        // At most four neighbours can face a column, so four entries per part are enough.
        int[][] vineColors = new int[PARTS][4];
        float[][] vineCoverages = new float[PARTS][4];
        int[] vineCount = new int[PARTS];
        int tinted = 0;
        for (int k = 0; k < count; k++) {
            int t = targets[k];
            // Empty columns have no wall to tint.
            if (surface[t] == OPEN) {
                continue;
            }
            int tx = t % size;
            int tz = t / size;
            // A trunk cell: its ground run starts right at its top run's bottom.
            boolean trunk = runs != null && runs.bottom()[t] != OPEN
                    && runs.ground()[t] == runs.bottom()[t];
            // A gap cell: open space between its top run and its ground.
            boolean gap = runs != null && runs.bottom()[t] != OPEN
                    && runs.ground()[t] < runs.bottom()[t];
            // Non-trunk columns need stored walls, and a gap column also needs ground. Without
            // them there is no wall height to tint.
            if (!trunk && (walls == null || !walls.has(t)
                    || (gap && runs.ground()[t] == OPEN))) {
                continue;
            }
            // top is the height of the wall face being tinted. Depths are read as unsigned bytes,
            // so subTop and rockTop lie 0 to 255 blocks below it.
            int top = trunk ? runs.bottom()[t] : gap ? runs.ground()[t] : surface[t];
            int subTop = top - (walls == null ? 0 : walls.subDepth()[t] & 0xFF);
            int rockTop = top - (walls == null ? 0 : walls.rockDepth()[t] & 0xFF);
            Arrays.fill(vineCount, 0);
            for (int d = 0; d < 4; d++) {
                int cx = tx + VINE_DX[d];
                int cz = tz + VINE_DZ[d];
                if (cx < 0 || cz < 0 || cx >= size || cz >= size) {
                    continue;
                }
                // The vine sits in the neighbour column, which may belong to a different chunk
                // slot of this tile.
                ChunkColumns chunk = slots[(cz / CHUNK_EDGE) * CHUNKS_PER_SIDE + cx / CHUNK_EDGE];
                if (chunk == null || chunk.vines() == null) {
                    continue;
                }
                ChunkColumns.Vines vines = chunk.vines();
                int local = ChunkColumns.index(cx % CHUNK_EDGE, cz % CHUNK_EDGE);
                if ((vines.sides()[local] & VINE_SIDE[d]) == 0 || !vines.has(local)) {
                    continue;
                }
                // The vine's own column bounds how far down its open face reaches, so parts below
                // its floor get no coverage.
                int floor = floor(ColumnTile.index(cx, cz), surface, runs);
                int low = vines.low()[local];
                // high is made exclusive so that a vine on a single block, low = high = h, covers
                // [h, h+1).
                int high = vines.high()[local] + 1;
                int color = vines.color()[local];
                // A trunk column has no wall parts, so the whole span from floor to top counts as
                // one trunk part.
                if (trunk) {
                    add(PART_TRUNK, coverage(low, high, floor, top),
                            color, vineColors, vineCoverages, vineCount);
                    continue;
                }
                // Part ranges, each half-open: side [max(floor, subTop), top), sub [max(floor,
                // rockTop), min(top, subTop)), rock [floor, min(top, rockTop)). Example: top 66,
                // subTop 62, floor 58, vine 60..63 gives side coverage (64 - 62) / (66 - 62) =
                // 0.5.
                add(PART_SIDE, coverage(low, high, Math.max(floor, subTop), top),
                        color, vineColors, vineCoverages, vineCount);
                add(PART_SUB, coverage(low, high, Math.max(floor, rockTop), Math.min(top, subTop)),
                        color, vineColors, vineCoverages, vineCount);
                add(PART_ROCK, coverage(low, high, floor, Math.min(top, rockTop)),
                        color, vineColors, vineCoverages, vineCount);
            }
            // Tint each covered part, weighted by how many of its sides are open.
            for (int part = 0; part < PARTS; part++) {
                if (vineCount[part] == 0) {
                    continue;
                }
                // The range for open-side counting leaves out floor. Rock and trunk reach down to
                // FAR_BELOW, so any neighbour with a floor below the part's top counts as open.
                int partLow = part == PART_SIDE ? subTop
                        : part == PART_SUB ? rockTop : FAR_BELOW;
                int partHigh = part == PART_SUB ? Math.min(top, subTop)
                        : part == PART_ROCK ? Math.min(top, rockTop) : top;
                int open = openSides(tx, tz, partLow, partHigh, surface, runs);
                int[] colors = vineColors[part];
                float[] coverages = vineCoverages[part];
                switch (part) {
                    case PART_SIDE -> walls.sideColor()[t] = space.vineTint(
                            walls.sideColor()[t], colors, coverages, vineCount[part], open);
                    case PART_SUB -> walls.subColor()[t] = space.vineTint(
                            walls.subColor()[t], colors, coverages, vineCount[part], open);
                    // Trunk tint goes into the ground run's colour, because trunk columns have no
                    // wall entry to hold it.
                    case PART_TRUNK -> runs.groundColor()[t] = space.vineTint(
                            runs.groundColor()[t], colors, coverages, vineCount[part], open);
                    default -> walls.rockColor()[t] = space.vineTint(
                            walls.rockColor()[t], colors, coverages, vineCount[part], open);
                }
                tinted++;
            }
        }
        return tinted;
    }

    /**
     * Non-positive coverage is dropped, so counts hold only vines that actually overlap the part.
     */
    private static void add(int part, float coverage, int color, int[][] colors,
            float[][] coverages, int[] counts) {
        if (coverage <= 0) {
            return;
        }
        int n = counts[part]++;
        colors[part][n] = color;
        coverages[part][n] = coverage;
    }

    /** Which fraction of a wall-part's height a vine's span covers: half-open ranges. */
    static float coverage(int vineLow, int vineHigh, int low, int high) {
        // A part of zero or negative height, such as a wall with sub depth 0, gets no coverage.
        if (high <= low) {
            return 0;
        }
        // Example: vine [60, 64) against part [62, 66) overlaps by 2 of 4 blocks, giving 0.5.
        int overlap = Math.min(high, vineHigh) - Math.max(low, vineLow);
        return overlap <= 0 ? 0 : (float) overlap / (high - low);
    }

    /**
     * The height a column's open space ends at from below: the ground under a gap, else
     * the surface. Empty columns and gaps without ground give {@link #FAR_BELOW}.
     */
    private static int floor(int i, short[] surface, ColumnTile.Runs runs) {
        // Empty columns have no floor at all.
        if (surface[i] == OPEN) {
            return FAR_BELOW;
        }
        // For a gap column the open space ends at the ground under the top run, not at the
        // surface.
        if (runs != null && runs.bottom()[i] != OPEN && runs.ground()[i] < runs.bottom()[i]) {
            return runs.ground()[i] == OPEN ? FAR_BELOW : runs.ground()[i];
        }
        return surface[i];
    }

    /**
     * Counts the sides of a column whose neighbour leaves part of {@code low..high} open.
     * Sides off the tile count as open.
     */
    private static int openSides(int x, int z, int low, int high, short[] surface,
            ColumnTile.Runs runs) {
        // Scans in DX/DZ order; the order does not affect the count.
        int size = CHUNK_EDGE * CHUNKS_PER_SIDE;
        int open = 0;
        for (int d = 0; d < 4; d++) {
            int nx = x + DX[d];
            int nz = z + DZ[d];
            if (nx < 0 || nz < 0 || nx >= size || nz >= size) {
                open++;
                continue;
            }
            // A neighbour leaves the range open when its floor, raised to low, still lies below
            // high. Example: range [62, 66), neighbour floor 64: max(62, 64) = 64 < 66, so the
            // side counts as open.
            if (Math.max(low, floor(ColumnTile.index(nx, nz), surface, runs)) < high) {
                open++;
            }
        }
        return open;
    }

    /** Whether any present chunk has a split column. */
    static boolean anySplit(ChunkColumns[] slots) {
        // A column is split when its bottom is set, meaning its top run ends above some lower run.
        for (ChunkColumns chunk : slots) {
            if (chunk == null) {
                continue;
            }
            for (short bottom : chunk.bottomArray()) {
                if (bottom != OPEN) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether any column stores a side depth. */
    private static boolean anyWalls(ColumnTile.Walls walls) {
        // Only sub depth is checked, so colours left in cells with depth 0 do not keep the layer.
        for (byte depth : walls.subDepth()) {
            if (depth != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the enclosed gaps of the given run arrays in place and returns how many gaps
     * were closed.
     */
    static int dropEnclosedGaps(short[] surface, byte[] material, short[] bottom, short[] ground) {
        // Enclosed here means more than OPEN_REACH steps from open space.
        return dropEnclosedGaps(surface, material, bottom, ground, false);
    }

    /**
     * Wraps the bare arrays in runs with throwaway colour arrays and no middles, so each cell has
     * at most one gap. Only the in-place changes to bottom and ground reach the caller.
     */
    static int dropEnclosedGaps(short[] surface, byte[] material, short[] bottom, short[] ground,
            boolean floatingRuns) {
        int[] closed = new int[1];
        dropEnclosedGaps(surface, material, new ColumnTile.Runs(bottom, ground,
                new int[TILE_AREA], new byte[TILE_AREA], new byte[TILE_AREA], null),
                closed, null, floatingRuns);
        return closed[0];
    }

    static ColumnTile.Runs dropEnclosedGaps(short[] surface, byte[] material,
            ColumnTile.Runs runs, int[] closed, boolean[] regrounded) {
        return dropEnclosedGaps(surface, material, runs, closed, regrounded, false);
    }

    /**
     * Closes every gap that is not reached from open space within {@link #OPEN_REACH}
     * steps of gap-to-gap contact between neighbouring columns (without a limit when
     * {@code floatingRuns} is set). A closed gap merges into the run above it. The runs'
     * arrays are changed in place; the returned runs carry the remaining middles.
     * {@code closed}, if given, receives the number of closed gaps, and {@code regrounded},
     * if given, marks the cells whose lowest gap was closed.
     */
    static ColumnTile.Runs dropEnclosedGaps(short[] surface, byte[] material,
            ColumnTile.Runs runs, int[] closed, boolean[] regrounded, boolean floatingRuns) {
        // With floatingRuns every gap reachable from open space by any chain stays open.
        int openReach = floatingRuns ? Integer.MAX_VALUE : OPEN_REACH;
        int size = CHUNK_EDGE * CHUNKS_PER_SIDE;
        short[] bottom = runs.bottom();
        short[] ground = runs.ground();
        ColumnTile.Middles middles = runs.middles();
        // Node ids are cell * SLOTS + gap index, so a cell can have at most SLOTS gaps, that is at
        // most two middles.
        int slots = GapScratch.SLOTS;
        var scratch = GAP_SCRATCH.get();
        int[] low = scratch.low;
        int[] high = scratch.high;
        byte[] gaps = scratch.gaps;
        int[] reach = scratch.reach;
        int[] queue = scratch.queue;
        // The scratch buffers outlive the call. gaps and reach must be reset here; low and high
        // are written before they are read for every node in use.
        Arrays.fill(gaps, (byte) 0);
        Arrays.fill(reach, -1);
        int head = 0;
        int tail = 0;
        for (int i = 0; i < TILE_AREA; i++) {
            if (!gap(bottom, ground, i)) {
                continue;
            }
            int m = middles == null ? 0 : middles.count(i);
            int first = middles == null ? 0 : middles.first(i);
            // A cell with m middles has m + 1 gaps, stored as m + 1 so that 0 marks cells without
            // gaps.
            gaps[i] = (byte) (m + 1);
            for (int g = 0; g <= m; g++) {
                int node = i * slots + g;
                // Gap g spans low..high: high is the bottom of the run above it, and low is the
                // top of the next middle or, for the lowest gap, the ground.
                high[node] = g == 0 ? bottom[i] : middles.bottom()[first + g - 1];
                low[node] = g < m ? middles.top()[first + g] : ground[i];
                byte above = g == 0 ? material[i] : middles.material()[first + g - 1];
                // A gap is seeded open if the run above has material 1, if it is the lowest gap
                // with no ground below, or if a neighbour is off the tile, empty, or has its
                // surface below the gap's top.
                boolean seen = above == 1
                        || (g == m && ground[i] == OPEN);
                int x = i % size;
                int z = i / size;
                for (int d = 0; d < 4 && !seen; d++) {
                    int nx = x + DX[d];
                    int nz = z + DZ[d];
                    if (nx < 0 || nz < 0 || nx >= size || nz >= size) {
                        seen = true; // off the tile counts as open
                        continue;
                    }
                    short top = surface[ColumnTile.index(nx, nz)];
                    seen = top == OPEN || top < high[node];
                }
                if (seen) {
                    reach[node] = 0;
                    queue[tail++] = node;
                }
            }
        }
        // Breadth-first search, so reach is the fewest gap-to-gap steps from any seed. Each node
        // is queued at most once, which keeps the queue within its TILE_AREA * SLOTS size.
        while (head < tail) {
            int node = queue[head++];
            // A node at the limit is still marked open but does not spread further, so gaps up to
            // openReach steps away stay open.
            if (reach[node] >= openReach) {
                continue;
            }
            int i = node / slots;
            int x = i % size;
            int z = i / size;
            for (int d = 0; d < 4; d++) {
                int nx = x + DX[d];
                int nz = z + DZ[d];
                if (nx < 0 || nz < 0 || nx >= size || nz >= size) {
                    continue;
                }
                int n = ColumnTile.index(nx, nz);
                for (int h = 0; h < gaps[n]; h++) {
                    int other = n * slots + h;
                    // Two gaps connect only when their height ranges strictly overlap: [60, 70)
                    // and [70, 80) only touch, so they do not connect.
                    if (reach[other] < 0 && low[node] < high[other] && low[other] < high[node]) {
                        reach[other] = reach[node] + 1;
                        queue[tail++] = other;
                    }
                }
            }
        }
        int dropped = 0;
        ColumnTile.Middles.Builder kept = middles == null
                ? null : new ColumnTile.Middles.Builder(TILE_AREA);
        for (int i = 0; i < TILE_AREA; i++) {
            int m = gaps[i] - 1;
            if (m < 0) {
                continue;
            }
            int first = middles == null ? 0 : middles.first(i);
            // Walk the gaps top-down: an open gap ends the run staged above it, a closed
            // one extends that run down to the next run's bottom.
            int curTop = 0;
            // Example: bottom 70, middle top 60 and bottom 55, ground 40. With gap 0 closed and
            // gap 1 open, the top run's bottom becomes 55 and the middle is gone. With gap 0 open
            // and gap 1 closed, the middle becomes the ground at 60 and takes over its colour,
            // material and light.
            int curBottom = bottom[i];
            int curColor = 0;
            byte curMaterial = 0;
            byte curLight = 0;
            boolean curIsTop = true;
            boolean topEmitted = false;
            for (int g = 0; g <= m; g++) {
                boolean open = reach[i * slots + g] >= 0;
                if (!open) {
                    dropped++;
                }
                if (g < m) {
                    int k = first + g;
                    if (open) {
                        if (curIsTop) {
                            bottom[i] = (short) curBottom;
                            topEmitted = true;
                        } else {
                            kept.add(i, curTop, curBottom, curColor, curMaterial, curLight);
                        }
                        curIsTop = false;
                        curTop = middles.top()[k];
                        curBottom = middles.bottom()[k];
                        curColor = middles.color()[k];
                        curMaterial = middles.material()[k];
                        curLight = middles.light()[k];
                    } else {
                        curBottom = middles.bottom()[k];
                    }
                } else if (open) {
                    if (curIsTop) {
                        bottom[i] = (short) curBottom;
                        topEmitted = true;
                    } else {
                        kept.add(i, curTop, curBottom, curColor, curMaterial, curLight);
                    }
                } else if (curIsTop) {
                    // The only gap was closed and no run is staged below the top, so the cell
                    // becomes a single run from surface to ground.
                    bottom[i] = OPEN;
                    topEmitted = true;
                    if (regrounded != null) {
                        regrounded[i] = true;
                    }
                } else {
                    // The staged middle merges into the ground run, so the ground takes its top
                    // and its colours.
                    ground[i] = (short) curTop;
                    runs.groundColor()[i] = curColor;
                    runs.groundMaterial()[i] = curMaterial;
                    runs.groundLight()[i] = curLight;
                    if (regrounded != null) {
                        regrounded[i] = true;
                    }
                }
            }
            // Each cell has a last gap, and every branch for it sets the top run's bottom.
            assert topEmitted;
        }
        if (closed != null) {
            closed[0] = dropped;
        }
        // The bottom and ground arrays were changed in place, and the middles are replaced by the
        // kept ones.
        return runs.withMiddles(kept == null ? null : kept.build());
    }

    /**
     * One instance per thread, from GAP_SCRATCH, so concurrent calls on different threads do not
     * share buffers, and repeated calls avoid fresh allocation.
     */
    private static final class GapScratch {
        static final int SLOTS = 3;
        final int[] low = new int[TILE_AREA * SLOTS];
        final int[] high = new int[TILE_AREA * SLOTS];
        final int[] reach = new int[TILE_AREA * SLOTS];
        final int[] queue = new int[TILE_AREA * SLOTS];
        final byte[] gaps = new byte[TILE_AREA];
    }

    private static final ThreadLocal<GapScratch> GAP_SCRATCH = ThreadLocal.withInitial(GapScratch::new);

    private static boolean gap(short[] bottom, short[] ground, int i) {
        // A cell has a gap when its top run has a bottom and the ground lies lower.
        return bottom[i] != OPEN && ground[i] < bottom[i];
    }

    /**
     * Gives regrounded cells walls again, copied from the nearest cell within
     * {@link #REWALL_TOLERANCE} that was not regrounded, has walls, and whose floor lies
     * within {@link #REWALL_TOLERANCE} blocks. Cells without such a donor lose their side
     * depth. Returns the number of cells copied.
     */
    static int rewall(short[] surface, ColumnTile.Runs runs, ColumnTile.Walls walls,
            boolean[] regrounded) {
        // Run after dropEnclosedGaps, whose regrounded flags mark the cells that need new walls.
        int size = CHUNK_EDGE * CHUNKS_PER_SIDE;
        int copied = 0;
        for (int i = 0; i < TILE_AREA; i++) {
            if (!regrounded[i]) {
                continue;
            }
            // Uses the new floor. A cell whose floor is FAR_BELOW finds no donor, since donors at
            // FAR_BELOW are skipped.
            int top = floor(i, surface, runs);
            int x = i % size;
            int z = i / size;
            int best = -1;
            int bestScore = Integer.MAX_VALUE;
            for (int dz = -REWALL_TOLERANCE; dz <= REWALL_TOLERANCE; dz++) {
                for (int dx = -REWALL_TOLERANCE; dx <= REWALL_TOLERANCE; dx++) {
                    int nx = x + dx;
                    int nz = z + dz;
                    // Searches the 5 by 5 window around the cell, skipping the cell itself and
                    // cells off the tile.
                    if ((dx == 0 && dz == 0) || nx < 0 || nz < 0 || nx >= size || nz >= size) {
                        continue;
                    }
                    int n = ColumnTile.index(nx, nz);
                    if (regrounded[n] || !walls.has(n)) {
                        continue;
                    }
                    int other = floor(n, surface, runs);
                    if (other == FAR_BELOW || Math.abs(other - top) > REWALL_TOLERANCE) {
                        continue;
                    }
                    // Nearest first; equal distances prefer the candidate whose height
                    // is already closest.
                    int score = (dx * dx + dz * dz) * 16 + Math.abs(other - top);
                    if (score < bestScore) {
                        bestScore = score;
                        best = n;
                    }
                }
            }
            if (best >= 0) {
                // Copies the donor's wall data onto cell i inside the same walls object.
                walls.copy(walls, best, i);
                copied++;
            } else {
                // No wall nearby worth copying: leave the sides empty.
                walls.subDepth()[i] = 0;
            }
        }
        return copied;
    }

    /**
     * Neighbour order +x, -x, +z, -z; the vine arrays use a different order, so the two must not
     * be mixed.
     */
    private static final int[] DX = new int[] {1, -1, 0, 0};
    private static final int[] DZ = new int[] {0, 0, 1, -1};
}
