package dev.alrarex.lod;

/**
 * A procedural heightfield rendered into column tiles: rolling hills, ridge zones, a lake
 * bowl, and height-banded land colors and materials.
 */
public final class SyntheticTiles {

    /** The water line: columns whose bed sits below it are filled with water. */
    public static final int SEA_LEVEL = 63;
    /** The world floor every synthesized column is filled down to. */
    public static final int MIN_Y = -64;
    /** Open skylight on every column: nothing occludes synthesized terrain. */
    public static final byte OPEN_SKY_LIGHT = 15;
    /** Flat translucent water tint. */
    public static final int WATER_COLOR = 0xB43F76E4;

    /** Center and radius (in blocks) of the lake bowl carved into the terrain. */
    static final double LAKE_X = 192.0;
    static final double LAKE_Z = 160.0;
    static final double LAKE_RADIUS = 120.0;
    private static final double LAKE_FLOOR = 40.0;

    private static final int SAND = 0xFFDBD3A0;
    private static final int SAND_WET = 0xFFC2B280;
    private static final int MUD = 0xFF6B5A43;
    private static final int STONE = 0xFF7D7D7D;
    private static final int SNOW = 0xFFF0F5FA;
    private static final int LEAVES = 0xFF3F7A2A;
    private static final int[] GRASS = {0xFF79C05A, 0xFF6A9F45, 0xFF5E8C3A, 0xFF8DB360};

    private SyntheticTiles() {
    }

    /** The column tile at {@code key}, stamped at generation 0. */
    public static ColumnTile tile(TileKey key) {
        return tile(key, 0L);
    }

    /**
     * The column tile at {@code key} stamped at {@code generation}: one sample per cell at
     * its center; columns below {@link #SEA_LEVEL} are flooded.
     */
    public static ColumnTile tile(TileKey key, long generation) {
        // One entry per cell of a 64 x 64 tile (4096), laid out by ColumnTile.index.
        short[] surface = new short[ColumnTile.CELLS];
        short[] water = new short[ColumnTile.CELLS];
        int[] surfaceColor = new int[ColumnTile.CELLS];
        int[] waterColor = new int[ColumnTile.CELLS];
        byte[] material = new byte[ColumnTile.CELLS];
        byte[] light = new byte[ColumnTile.CELLS];
        int cellBlocks = key.cellBlocks();
        for (int z = 0; z < ColumnTile.SIZE; z++) {
            // Samples the cell center: with 4-block cells, z = 0 samples minBlockZ + 2 and z = 1
            // samples minBlockZ + 6.
            double worldZ = key.minBlockZ() + (z + 0.5) * cellBlocks;
            for (int x = 0; x < ColumnTile.SIZE; x++) {
                double worldX = key.minBlockX() + (x + 0.5) * cellBlocks;
                int i = ColumnTile.index(x, z);
                int top = surfaceAt(worldX, worldZ);
                surface[i] = (short) top;
                light[i] = OPEN_SKY_LIGHT;
                if (top < SEA_LEVEL) {
                    water[i] = SEA_LEVEL;
                    waterColor[i] = WATER_COLOR;
                    // Beds more than five blocks under the water line are mud, shallower ones wet sand.
                    boolean deep = SEA_LEVEL - top > 5;
                    surfaceColor[i] = deep ? MUD : SAND_WET;
                    // Material 9 is the same as the dry sand band in fillLand.
                    material[i] = deep ? (byte) 5 : (byte) 9;
                } else {
                    // -32768 (Short.MIN_VALUE) marks a column with no water; LookComparison tests
                    // for the same value.
                    water[i] = ColumnTile.NO_WATER;
                    fillLand(worldX, worldZ, top, i, surfaceColor, material);
                }
            }
        }
        return new ColumnTile(key, MIN_Y, surface, water,
                surfaceColor, waterColor, material, light, TileSource.NOISE, generation);
    }

    /** The height field of {@link #height}, floored to the sampled top block. */
    public static int surfaceAt(double x, double z) {
        return (int) Math.floor(height(x, z));
    }

    /**
     * The continuous ground height at a world xz: a base with rolling-hill octaves and a
     * diagonal wave, zones of sharp ridges, and the lake bowl.
     */
    public static double height(double x, double z) {
        // The base stays within 72 +/- 36, so 36..108 before ridges; a ridge adds up to 45 more,
        // so heights stay well inside a short.
        double h = 72.0
                + 22.0 * Math.sin(x / 311.0) * Math.cos(z / 257.0)
                + 10.0 * Math.sin((x + 0.6 * z) / 97.0)
                + 4.0 * Math.sin(x / 23.0) * Math.sin(z / 29.0);
        double ridge = Math.sin(x / 1733.0 + 1.0) * Math.sin(z / 1511.0 + 0.5);
        if (ridge > 0.0) {
            h += 45.0 * ridge * ridge;
        }
        // The bowl: a smooth dish down to LAKE_FLOOR at the center, blending back to the
        // full height at LAKE_RADIUS.
        double dx = (x - LAKE_X) / LAKE_RADIUS;
        double dz = (z - LAKE_Z) / LAKE_RADIUS;
        double d2 = dx * dx + dz * dz;
        if (d2 < 1.0) {
            // The weight is 1 at the center (height exactly LAKE_FLOOR), 0.25 at d2 = 0.5 and 0 at
            // the rim, so there is no step at the edge.
            double weight = (1.0 - d2) * (1.0 - d2);
            h += (LAKE_FLOOR - h) * weight;
        }
        return h;
    }

    /** Land colors and materials by height band, with forest and grass patches by a second field. */
    private static void fillLand(double x, double z, int top, int i, int[] color, byte[] material) {
        // The bands are tested top down, so snow (125 and up) wins over stone (104..124); 63..65
        // is beach sand.
        if (top <= SEA_LEVEL + 2) {
            color[i] = SAND;
            material[i] = 9;
        } else if (top >= 125) {
            color[i] = SNOW;
            material[i] = 8;
        } else if (top >= 104) {
            color[i] = STONE;
            material[i] = 2;
        } else if (Math.sin(x / 151.0) * Math.cos(z / 173.0) > 0.55) {
            // A forest patch.
            color[i] = LEAVES;
            material[i] = 1;
        } else {
            // Grass, in gentle shade bands.
            double shade = Math.sin(x / 419.0 + 2.0) + Math.cos(z / 367.0);
            // Shade lies in [-2, 2], so shade + 2 lies in [0, 4]. Scaling by 0.999 keeps 4 from
            // mapping to index 4 (2 gives 3.996, floored to 3), and the clamp holds 0..3.
            color[i] = GRASS[Math.clamp((int) Math.floor((shade + 2.0) * 0.999), 0, 3)];
            material[i] = 13;
        }
    }
}
