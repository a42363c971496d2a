/*
 * Holds one chunk's baked column data as parallel arrays of 256 cells, plus optional layers in
 * nested records: walls, vines, tops, beacon beams, middle runs and a ceiling. The public
 * constructors chain toward one private constructor, and each shorter one fills the layers it
 * omits with defaults before the lengths are checked. The with-methods return a new instance that
 * passes every other array by reference, so old and new share storage. Readers use per-index
 * accessors, and package code can reach whole arrays. contentHash folds every baked value into one
 * 64-bit hash through mix, and byteSize counts bytes per layer present.
 */
package dev.alrarex.lod.source;

import dev.alrarex.lod.BeaconBeams;
import dev.alrarex.lod.ColumnTile;

import java.util.Arrays;

/**
 * One chunk's baked distance-LOD columns.
 * <p>
 * Every array is indexed by {@code z * 16 + x} over the chunk's cells, with {@code 0x8000}
 * ({@code -32768}) marking a missing height.
 */
public final class ChunkColumns {
    /**
     * Cells per chunk edge, so CELLS is 16 * 16 = 256 and every array index runs from 0 to 255.
     */
    public static final int SIZE = 16;
    public static final int CELLS = SIZE * SIZE;

    private final int chunkX;
    private final int chunkZ;

    /**
     * Stored and returned only; contentHash does not include it, so two snapshots that differ only
     * in generation hash alike.
     */
    private final long generation;

    /**
     * Arrays are kept by reference, not copied, so a caller that keeps its array can still change
     * this snapshot's contents.
     */
    private final short[] surface;
    private final short[] water;
    private final int[] surfaceColor;
    private final int[] waterColor;
    private final byte[] material;
    private final byte[] light;
    /**
     * Defaults to NO_GAP in every cell when built through the shortest constructor; contentHash
     * only reads the ground layers for cells whose bottom is not NO_GAP.
     */
    private final short[] bottom;
    private final short[] ground;
    private final int[] groundColor;
    private final byte[] groundMaterial;
    private final byte[] groundLight;

    /**
     * The shorter constructors pass Walls.empty(), and contentHash reads it without a null check.
     */
    private final Walls walls;

    /**
     * Null when built through a constructor without a vines argument; byteSize and contentHash
     * treat null as absent.
     */
    private final Vines vines;

    private final Tops tops;

    /**
     * Public constructors set BeaconBeams.NONE; only withBeacons puts in other beams.
     */
    private final BeaconBeams beacons;

    /**
     * Null unless set by withMiddles; when present it must cover exactly CELLS cells.
     */
    private final ColumnTile.Middles middles;

    /**
     * Null unless set by withCeiling; byteSize and contentHash then skip it.
     */
    private final Ceiling ceiling;

    /**
     * Per-cell vine spans; a cell has one when its {@code high} is not {@code -32768}.
     */
    public record Vines(short[] low, short[] high, byte[] sides, int[] color) {
        public Vines {
            // A null array throws NullPointerException on length here, before the range check.
            if (low.length != CELLS || high.length != CELLS ||
                    sides.length != CELLS || color.length != CELLS)
                throw new IllegalArgumentException("Chunk vine arrays must have " + CELLS + " cells");
        }

        public static Vines empty() {
            // Every high is -32768, so has() is false for all cells; low is filled the same way,
            // and sides and color stay zero.
            return new Vines(filled((short) -32768), filled((short) -32768),
                    new byte[CELLS], new int[CELLS]);
        }

        public boolean has(int index) {
            // Only high decides presence; low, sides and color of an absent cell are never read by
            // contentHash.
            return high[index] != -32768;
        }
    }

    /**
     * Per-cell ceiling; a cell has one when its {@code y} is not {@code -32768}.
     */
    public record Ceiling(short[] y, int[] color, byte[] material, byte[] light) {
        public Ceiling {
            if (y.length != CELLS || color.length != CELLS ||
                    material.length != CELLS || light.length != CELLS)
                throw new IllegalArgumentException("Chunk ceiling arrays must have " + CELLS + " cells");
        }

        public static Ceiling empty() {
            short[] y = new short[CELLS];
            // Fills with NO_CEILING, so has() is false for every cell of an empty ceiling.
            Arrays.fill(y, ColumnTile.Ceiling.NO_CEILING);
            return new Ceiling(y, new int[CELLS], new byte[CELLS], new byte[CELLS]);
        }

        public boolean has(int index) {
            return y[index] != ColumnTile.Ceiling.NO_CEILING;
        }
    }

    /**
     * Per-cell tops; a cell has one when its colour is not zero.
     */
    public record Tops(int[] color, byte[] material) {
        public Tops {
            if (color.length != CELLS || material.length != CELLS)
                throw new IllegalArgumentException("Chunk top arrays must have " + CELLS + " cells");
        }

        public static Tops empty() {
            return new Tops(new int[CELLS], new byte[CELLS]);
        }

        public boolean has(int index) {
            // A top with colour 0 therefore cannot be stored; it reads as no top.
            return color[index] != 0;
        }
    }

    /**
     * Has no has() test; contentHash instead treats a cell with subDepth 0 as having no wall data
     * and ignores its other wall fields.
     */
    public record Walls(int[] sideColor, int[] subColor, byte[] subMaterial, byte[] subDepth,
                        int[] rockColor, byte[] rockMaterial, byte[] rockDepth) {
        public Walls {
            if (sideColor.length != CELLS || subColor.length != CELLS ||
                    subMaterial.length != CELLS || subDepth.length != CELLS ||
                    rockColor.length != CELLS || rockMaterial.length != CELLS ||
                    rockDepth.length != CELLS)
                throw new IllegalArgumentException("Chunk wall arrays must have " + CELLS + " cells");
        }

        public static Walls empty() {
            return new Walls(new int[CELLS], new int[CELLS],
                    new byte[CELLS], new byte[CELLS], new int[CELLS], new byte[CELLS], new byte[CELLS]);
        }
    }

    public ChunkColumns(int chunkX, int chunkZ, long generation,
                        short[] surface, short[] water, int[] surfaceColor, int[] waterColor,
                        byte[] material, byte[] light) {
        // Without ground data every bottom and ground is NO_GAP, and ground colour, material and
        // light are zero.
        this(chunkX, chunkZ, generation, surface, water, surfaceColor, waterColor, material, light,
                filled(ColumnTile.NO_GAP), filled(ColumnTile.NO_GAP), new int[CELLS], new byte[CELLS], new byte[CELLS]);
    }

    public ChunkColumns(int chunkX, int chunkZ, long generation,
                        short[] surface, short[] water, int[] surfaceColor, int[] waterColor,
                        byte[] material, byte[] light,
                        short[] bottom, short[] ground, int[] groundColor,
                        byte[] groundMaterial, byte[] groundLight) {
        this(chunkX, chunkZ, generation, surface, water, surfaceColor, waterColor, material, light,
                bottom, ground, groundColor, groundMaterial, groundLight, Walls.empty());
    }

    public ChunkColumns(int chunkX, int chunkZ, long generation,
                        short[] surface, short[] water, int[] surfaceColor, int[] waterColor,
                        byte[] material, byte[] light,
                        short[] bottom, short[] ground, int[] groundColor,
                        byte[] groundMaterial, byte[] groundLight, Walls walls) {
        // Vines and tops are left null here, not empty.
        this(chunkX, chunkZ, generation, surface, water, surfaceColor, waterColor, material, light,
                bottom, ground, groundColor, groundMaterial, groundLight, walls, null, null);
    }

    public ChunkColumns(int chunkX, int chunkZ, long generation,
                        short[] surface, short[] water, int[] surfaceColor, int[] waterColor,
                        byte[] material, byte[] light,
                        short[] bottom, short[] ground, int[] groundColor,
                        byte[] groundMaterial, byte[] groundLight, Walls walls, Vines vines,
                        Tops tops) {
        // Beacons become NONE while middles and ceiling stay null.
        this(chunkX, chunkZ, generation, surface, water, surfaceColor, waterColor, material, light,
                bottom, ground, groundColor, groundMaterial, groundLight, walls, vines, tops,
                BeaconBeams.NONE, null, null);
    }

    private ChunkColumns(int chunkX, int chunkZ, long generation,
                         short[] surface, short[] water, int[] surfaceColor, int[] waterColor,
                         byte[] material, byte[] light,
                         short[] bottom, short[] ground, int[] groundColor,
                         byte[] groundMaterial, byte[] groundLight, Walls walls, Vines vines,
                         Tops tops, BeaconBeams beacons, ColumnTile.Middles middles,
                         Ceiling ceiling) {
        // Checks only the eleven core arrays; the layer records check their own lengths, and null
        // records are accepted.
        if (surface.length != CELLS || water.length != CELLS ||
                surfaceColor.length != CELLS || waterColor.length != CELLS ||
                material.length != CELLS || light.length != CELLS ||
                bottom.length != CELLS || ground.length != CELLS || groundColor.length != CELLS ||
                groundMaterial.length != CELLS || groundLight.length != CELLS)
            throw new IllegalArgumentException("Chunk columns arrays must have " + CELLS + " cells");
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.generation = generation;
        this.surface = surface;
        this.water = water;
        this.surfaceColor = surfaceColor;
        this.waterColor = waterColor;
        this.material = material;
        this.light = light;
        this.bottom = bottom;
        this.ground = ground;
        this.groundColor = groundColor;
        this.groundMaterial = groundMaterial;
        this.groundLight = groundLight;
        this.walls = walls;
        this.vines = vines;
        this.tops = tops;
        this.beacons = beacons;
        // Middles is the only layer whose cell count is checked here, since its runs are sized by
        // the record itself.
        if (middles != null && middles.cells() != CELLS)
            throw new IllegalArgumentException("Chunk middle runs over " + middles.cells() + " cells");
        this.middles = middles;
        this.ceiling = ceiling;
    }

    /**
     * This snapshot with the given vines and tops.
     */
    public ChunkColumns with(Vines newVines, Tops newTops) {
        // Returns a new snapshot and leaves this one unchanged; all other arrays and layers are
        // shared.
        return new ChunkColumns(chunkX, chunkZ, generation, surface, water, surfaceColor,
                waterColor, material, light, bottom, ground, groundColor, groundMaterial, groundLight,
                walls, newVines, newTops, beacons, middles, ceiling);
    }

    /**
     * This snapshot with the given beacon beams, all of which must lie inside this chunk.
     */
    public ChunkColumns withBeacons(BeaconBeams newBeacons) {
        // Chunk origin in block coordinates, e.g. chunkX = -2 gives x0 = -32, so the box spans x
        // from -32 to -16.
        int x0 = chunkX << 4, z0 = chunkZ << 4;
        // If inside() keeps fewer beams than the set holds, at least one beam lies outside the
        // box, so the call fails.
        if (newBeacons.inside(x0, z0, x0 + SIZE, z0 + SIZE).size() != newBeacons.size())
            throw new IllegalArgumentException("A beacon lies outside chunk "
                    + chunkX + ", " + chunkZ + ": " + newBeacons);
        return new ChunkColumns(chunkX, chunkZ, generation, surface, water, surfaceColor,
                waterColor, material, light, bottom, ground, groundColor, groundMaterial, groundLight,
                walls, vines, tops, newBeacons, middles, ceiling);
    }

    /**
     * This snapshot with the given middle runs.
     */
    public ChunkColumns withMiddles(ColumnTile.Middles newMiddles) {
        return new ChunkColumns(chunkX, chunkZ, generation, surface, water, surfaceColor,
                waterColor, material, light, bottom, ground, groundColor, groundMaterial, groundLight,
                walls, vines, tops, beacons, newMiddles, ceiling);
    }

    /**
     * This snapshot with the given ceiling.
     */
    public ChunkColumns withCeiling(Ceiling newCeiling) {
        return new ChunkColumns(chunkX, chunkZ, generation, surface, water, surfaceColor,
                waterColor, material, light, bottom, ground, groundColor, groundMaterial, groundLight,
                walls, vines, tops, beacons, middles, newCeiling);
    }

    /**
     * Columns with no surface or water heights, every cell set to material 14.
     */
    public static ChunkColumns empty(int chunkX, int chunkZ, long generation) {
        // Every cell gets material 14 and light 0, while heights are NO_SURFACE and NO_WATER and
        // the ground layers fall back to NO_GAP.
        byte[] material = new byte[CELLS];
        Arrays.fill(material, (byte) 14);
        return new ChunkColumns(chunkX, chunkZ, generation, filled(ColumnTile.NO_SURFACE), filled(ColumnTile.NO_WATER),
                new int[CELLS], new int[CELLS], material, new byte[CELLS]);
    }

    private static short[] filled(short value) {
        short[] array = new short[CELLS];
        Arrays.fill(array, value);
        return array;
    }

    /**
     * Row-major over the chunk, e.g. x = 3, z = 2 gives 2 * 16 + 3 = 35; there is no bounds check.
     */
    public static int index(int x, int z) {
        return z * SIZE + x;
    }

    public int chunkX() {
        return chunkX;
    }

    public int chunkZ() {
        return chunkZ;
    }

    public long generation() {
        return generation;
    }

    /**
     * Index comes from index(); a value outside 0..255 throws ArrayIndexOutOfBoundsException.
     */
    public short surface(int index) {
        return surface[index];
    }

    public short water(int index) {
        return water[index];
    }

    public int surfaceColor(int index) {
        return surfaceColor[index];
    }

    public int waterColor(int index) {
        return waterColor[index];
    }

    public byte material(int index) {
        return material[index];
    }

    public byte light(int index) {
        return light[index];
    }

    public short bottom(int index) {
        return bottom[index];
    }

    public short ground(int index) {
        return ground[index];
    }

    public int groundColor(int index) {
        return groundColor[index];
    }

    public byte groundMaterial(int index) {
        return groundMaterial[index];
    }

    public byte groundLight(int index) {
        return groundLight[index];
    }

    public Walls walls() {
        return walls;
    }

    public Vines vines() {
        return vines;
    }

    public Tops tops() {
        return tops;
    }

    public BeaconBeams beacons() {
        return beacons;
    }

    public ColumnTile.Middles middles() {
        return middles;
    }

    public Ceiling ceiling() {
        return ceiling;
    }

    // internal (same package): direct access to whole layers

    short[] surfaceArray() {
        // Returns the live array, so a write through it changes this snapshot and every snapshot
        // made from it with a with-method.
        return surface;
    }

    short[] waterArray() {
        return water;
    }

    int[] surfaceColorArray() {
        return surfaceColor;
    }

    int[] waterColorArray() {
        return waterColor;
    }

    byte[] materialArray() {
        return material;
    }

    byte[] lightArray() {
        return light;
    }

    short[] bottomArray() {
        return bottom;
    }

    short[] groundArray() {
        return ground;
    }

    int[] groundColorArray() {
        return groundColor;
    }

    byte[] groundMaterialArray() {
        return groundMaterial;
    }

    byte[] groundLightArray() {
        return groundLight;
    }

    public int byteSize() {
        // The 40 bytes per cell match the core and ground arrays (24) plus walls (16); vines add
        // 2+2+1+4 = 9 and tops 4+1 = 5, and each middle run adds 10 for its top, bottom, material,
        // light and colour. With vines and tops but nothing else: 256 * 54 = 13824. Beacons are
        // not counted.
        return CELLS * (5 * 8 + (vines == null ? 0 : 9) + (tops == null ? 0 : 5))
                + (middles == null ? 0 : 514 + middles.size() * 10)
                + (ceiling == null ? 0 : 8 * CELLS);
    }

    public long packedPos() {
        return pack(chunkX, chunkZ);
    }

    public static long pack(int chunkX, int chunkZ) {
        // Masking stops a negative chunkX from sign-extending into the Z half, e.g. chunkX = -1,
        // chunkZ = 1 packs to 0x00000001FFFFFFFF.
        return (chunkX & 0xFFFFFFFFL) | ((chunkZ & 0xFFFFFFFFL) << 32);
    }

    /**
     * A hash of every baked value; never zero.
     */
    public long contentHash() {
        // Starts from a fixed nonzero seed so that equal contents always give the same hash.
        long hash = 0x9E3779B97F4A7C15L;
        for (int i = 0; i < CELLS; i++) {
            // Surface and water take 16 bits each and material and light 8 bits each, so one long
            // holds the whole height record.
            long cell = ((surface(i) & 0xFFFFL)) | ((water(i) & 0xFFFFL) << 16) |
                    ((material(i) & 0xFFL) << 32) | ((light(i) & 0xFFL) << 40);
            hash = mix(hash ^ cell);
            // Surface colour fills the high half; waterColor is masked so that its sign bits do
            // not overwrite it.
            hash = mix(hash ^ ((long) surfaceColor(i) << 32 | (waterColor(i) & 0xFFFFFFFFL)));
            Walls walls = walls();
            if (walls.subDepth()[i] != 0) {
                // Each layer XORs in its own constant so that equal packed values from different
                // layers feed mix different inputs.
                hash = mix(hash ^ ((long) walls.sideColor()[i] << 32 | (walls.subColor()[i] & 0xFFFFFFFFL))
                        ^ 0x2545F4914F6CDD1DL);
                hash = mix(hash ^ ((walls.rockColor()[i] & 0xFFFFFFFFL)
                        | ((walls.subMaterial()[i] & 0xFFL) << 32)
                        | ((walls.subDepth()[i] & 0xFFL) << 40)
                        | ((walls.rockMaterial()[i] & 0xFFL) << 48)
                        | ((long) (walls.rockDepth()[i] & 0xFF) << 56)));
            }
            // Ground values of a cell without a gap are ignored, so they can differ without
            // changing the hash.
            if (bottom(i) != ColumnTile.NO_GAP) {
                long runs = (bottom(i) & 0xFFFFL) | ((ground(i) & 0xFFFFL) << 16) |
                        ((groundMaterial(i) & 0xFFL) << 32) | ((groundLight(i) & 0xFFL) << 40);
                hash = mix(hash ^ runs ^ 0x5851F42D4C957F2DL);
                hash = mix(hash ^ ((long) groundColor(i) & 0xFFFFFFFFL));
            }
        }
        Vines vines = vines();
        Tops tops = tops();
        // A second pass so that vines and tops follow every core cell; each packs its cell index
        // at bit 40, so the same span in a different cell changes the hash.
        for (int i = 0; i < CELLS; i++) {
            if (vines != null && vines.has(i)) {
                hash = mix(hash ^ ((vines.low()[i] & 0xFFFFL) | ((vines.high()[i] & 0xFFFFL) << 16)
                        | ((vines.sides()[i] & 0xFFL) << 32) | ((long) i << 40)) ^ 0x3C6EF372FE94F82BL);
                hash = mix(hash ^ ((long) vines.color()[i] & 0xFFFFFFFFL));
            }
            if (tops != null && tops.has(i)) {
                hash = mix(hash ^ ((tops.color()[i] & 0xFFFFFFFFL) | ((tops.material()[i] & 0xFFL) << 32)
                        | ((long) i << 40)) ^ 0x1F83D9ABFB41BD6BL);
            }
        }
        // Beacon beams are folded in by BeaconBeams itself, after all per-cell layers.
        hash = beacons().mixInto(hash);
        ColumnTile.Middles middles = middles();
        if (middles != null) {
            for (int i = 0; i < CELLS; i++) {
                // Runs for cell i occupy entries first(i) up to first(i) + count(i) - 1; a count
                // of 0 skips the cell.
                for (int k = middles.first(i), end = k + middles.count(i); k < end; k++) {
                    hash = mix(hash ^ ((middles.top()[k] & 0xFFFFL)
                            | ((middles.bottom()[k] & 0xFFFFL) << 16)
                            | ((middles.material()[k] & 0xFFL) << 32)
                            | ((middles.light()[k] & 0xFFL) << 40) | ((long) i << 48)) ^ 0x6A09E667F3BCC909L);
                    hash = mix(hash ^ ((long) middles.color()[k] & 0xFFFFFFFFL));
                }
            }
        }
        Ceiling ceiling = ceiling();
        if (ceiling != null) {
            for (int i = 0; i < CELLS; i++) {
                if (ceiling.has(i)) {
                    // Height, material and light take the low 32 bits, with the cell index above
                    // them at bit 32.
                    hash = mix(hash ^ ((ceiling.y()[i] & 0xFFFFL)
                            | ((ceiling.material()[i] & 0xFFL) << 16)
                            | ((ceiling.light()[i] & 0xFFL) << 24) | ((long) i << 32)) ^ 0x510E527FADE682D1L);
                    hash = mix(hash ^ ((long) ceiling.color()[i] & 0xFFFFFFFFL));
                }
            }
        }
        // Maps a zero result to 1 so that callers can keep zero as a value meaning no hash.
        return hash == 0 ? 1 : hash;
    }

    // MurmurHash3 64-bit finalizer
    private static long mix(long z) {
        // Each xor-shift then multiply round spreads high bits into low ones, so a one-bit change
        // in the input changes about half the output bits.
        z = (z ^ (z >>> 33)) * 0xFF51AFD7ED558CCDL;
        z = (z ^ (z >>> 33)) * 0xC4CEB9FE1A85EC53L;
        return z ^ (z >>> 33);
    }
}
