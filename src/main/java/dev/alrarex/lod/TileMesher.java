package dev.alrarex.lod;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Meshes a {@link ColumnTile} into vertex and index buffers.
 *
 * <p>Each face pass merges equal neighbouring cells greedily into rectangles.
 * Vertical walls between cells, along the tile borders and under ceilings are
 * merged along their boundary lines. Water faces go to their own stream, and
 * ceiling geometry to a separate mesh.
 */
public final class TileMesher {
    private static final int SIZE = ColumnTile.SIZE;
    /**
     * relative() never returns a negative value, so this cannot collide with a real height.
     */
    private static final int UNKNOWN = Integer.MIN_VALUE;

    /** Light byte from which faces of material 15 keep only their low nibble plus {@code 0xE0}. */
    static final int BEAM_BLOCK_LIGHT = 240;

    /** Ints per packed face record. */
    private static final int FACE_INTS = 8;

    private static final int PASS_TOP = 0;
    private static final int PASS_WATER = 1;
    private static final int PASS_GROUND = 2;
    private static final int PASS_BOTTOM = 3;

    /** The top of middle {@code r} meshes as pass {@code 4 + r}. */
    private static final int PASS_MIDDLE_TOP = 4;

    /** The underside of middle {@code r} meshes as pass {@code 6 + r}. */
    private static final int PASS_MIDDLE_BOTTOM = 6;

    /** Downward faces from {@link ColumnTile.Ceiling}. */
    private static final int PASS_CEILING = 8;

    /** Border skirt depth for tiles that stand on solid ground everywhere. */
    static final int TO_WORLD_BOTTOM = 1048576;

    /** Cell size from which lower walls fold their bands into averaged pieces. */
    static final int FOLD_CELL_BLOCKS = 8;

    private static final int MAX_OPEN = 32;

    /** Packed opaque faces, {@link #FACE_INTS} each. */
    private int[] opaqueFaces = new int[FACE_INTS * 1024];
    /** Wall sections being folded, top-down. */
    private final int[] foldLow = new int[3];
    private final int[] foldHigh = new int[3];
    private final int[] foldColor = new int[3];
    private final int[] foldMaterial = new int[3];
    private int opaqueCount;

    /** Packed water faces. */
    private int[] waterFaces = new int[FACE_INTS * 256];
    private int waterCount;

    private int[] ceilingFaces = new int[FACE_INTS * 256];
    private int ceilingCount;
    /** Ceiling geometry appends to {@link #ceilingFaces}; see {@link #addFace}. */
    private boolean toCeiling;

    private final boolean[] merged = new boolean[SIZE * SIZE];

    /** Neighbour height per border cell; {@code UNKNOWN} where none is known. */
    private final int[] border = new int[SIZE];

    private short[] surface;
    private short[] water;
    private int[] surfaceColor;
    private int[] waterColor;
    private byte[] material;
    private byte[] light;
    private short[] bottom;
    private short[] ground;
    private int[] groundColor;
    private byte[] groundMaterial;
    private byte[] groundLight;
    private ColumnTile.Runs runs;
    private ColumnTile.Middles middles;
    private ColumnTile.Walls walls;
    private ColumnTile.Tops tops;
    private ColumnTile.Ceiling ceiling;
    private int minY;
    private int cellBlocks;
    private int skirtDepth;
    /** Skirt for border faces toward unknown neighbours. */
    private int borderSkirtDepth;

    /** Holes of the facing neighbour that the current wall skips. */
    private int holeCount;
    private final int[] holeLow = new int[3];
    private final int[] holeHigh = new int[3];
    private final int[] holeGapLight = new int[3];
    /** Position of the wall line currently being merged. */
    private int lineW;

    private int openCount;
    private final int[] openNormal = new int[MAX_OPEN];
    private final int[] openU0 = new int[MAX_OPEN];
    private final int[] openU1 = new int[MAX_OPEN];
    private final int[] openV0 = new int[MAX_OPEN];
    private final int[] openV1 = new int[MAX_OPEN];
    private final int[] openColor = new int[MAX_OPEN];
    private final int[] openMaterialLight = new int[MAX_OPEN];

    /** Debug tint per tile level. */
    private static final int[] LEVEL_TINTS = {
            0x00E53935, 0x00FB8C00, 0x00FDD835, 0x0043A047,
            0x0000ACC1, 0x001E88E5, 0x008E24AA, 0x00EC407A,
            0x00FFFFFF, 0x00757575,
    };

    private final boolean tintByLevel;

    public TileMesher() {
        this(false);
    }

    /**
     * @param tintByLevel tint each tile by its level for debugging
     */
    public TileMesher(boolean tintByLevel) {
        this.tintByLevel = tintByLevel;
    }

    /**
     * Default side skirt depth for a tile with the given cell size.
     */
    public static int defaultSkirtDepth(int cellBlocks) {
        // Example: cellBlocks 8 gives 16 + 32 = 48 blocks.
        return 16 + 4 * cellBlocks;
    }

    /** Mesh without neighbour edges; equivalent to {@link #mesh(ColumnTile, NeighborEdges)} with {@code null}. */
    public TileMesh mesh(ColumnTile tile) {
        return mesh(tile, null);
    }

    /**
     * Mesh a tile with side skirts {@link #defaultSkirtDepth sized} for its {@code cellBlocks}.
     *
     * @param edges neighbouring samples per side, or {@code null} when none are known
     */
    public TileMesh mesh(ColumnTile tile, NeighborEdges edges) {
        return mesh(tile, edges, defaultSkirtDepth(tile.key().cellBlocks()));
    }

    /**
     * Mesh a tile.
     *
     * @param edges      neighbouring samples per side, or {@code null} when none are known
     * @param skirtDepth how far below a cell its skirt reaches where the neighbour is unknown
     */
    public TileMesh mesh(ColumnTile tile, NeighborEdges edges, int skirtDepth) {
        if (skirtDepth < 0) {
            throw new IllegalArgumentException("Negative skirt depth: " + skirtDepth);
        }
        bind(tile, skirtDepth);
        // All scratch state lives in fields, so an instance meshes one tile at a time. The finally
        // drops the tile's arrays even when meshing throws.
        try {
            greedy(PASS_TOP);
            greedy(PASS_WATER);
            // split() and gap() read bottom, which exists only with runs, so the ground and
            // underside passes run only then.
            if (bottom != null) {
                greedy(PASS_GROUND);
                greedy(PASS_BOTTOM);
            }
            if (middles != null) {
                // Ranks 0 and 1 map to passes 4 and 6, then 5 and 7.
                for (int r = 0; r < ColumnTile.MAX_MIDDLES; r++) {
                    greedy(PASS_MIDDLE_TOP + r);
                    greedy(PASS_MIDDLE_BOTTOM + r);
                }
            }
            interiorWalls();
            NeighborEdges sides = edges == null ? NeighborEdges.NONE : edges;
            // North/south borders run along X, west/east borders along Z.
            int far = SIZE * cellBlocks;
            // Normals 2 and 3 face -Z and +Z, 4 and 5 face -X and +X, as in interiorWalls. A step
            // of 1 walks along X, a step of SIZE along Z.
            borderWalls(sides.north(), MeshLayout.NORMAL_NORTH, 0, ColumnTile.index(0, 0), 1);
            borderWalls(sides.south(), MeshLayout.NORMAL_SOUTH, far, ColumnTile.index(0, SIZE - 1), 1);
            borderWalls(sides.west(), MeshLayout.NORMAL_WEST, 0, ColumnTile.index(0, 0), SIZE);
            borderWalls(sides.east(), MeshLayout.NORMAL_EAST, far, ColumnTile.index(SIZE - 1, 0), SIZE);
            // Every earlier wall loop has flushed, so no open piece is carried into the ceiling
            // list.
            if (ceiling != null) {
                ceilingPart();
            }
            return build(tile);
        } finally {
            unbind();
        }
    }

    private void bind(ColumnTile tile, int depth) {
        surface = tile.surfaceArray();
        water = tile.waterArray();
        surfaceColor = tile.surfaceColorArray();
        waterColor = tile.waterColorArray();
        material = tile.materialArray();
        light = tile.lightArray();
        ColumnTile.Runs tileRuns = tile.runs();
        runs = tileRuns;
        // Without runs these fields keep their values. They are null then only because they start
        // null and unbind() clears them after every call.
        if (tileRuns != null) {
            bottom = tileRuns.bottom();
            ground = tileRuns.ground();
            groundColor = tileRuns.groundColor();
            groundMaterial = tileRuns.groundMaterial();
            groundLight = tileRuns.groundLight();
            middles = tileRuns.middles();
        }
        walls = tile.walls();
        tops = tile.tops();
        ceiling = tile.ceiling();
        minY = tile.minY();
        cellBlocks = tile.key().cellBlocks();
        skirtDepth = depth;
        // A tile standing on solid ground everywhere drops its unknown
        // border skirts all the way down.
        borderSkirtDepth = standsOnSolidGround(tile) ? TO_WORLD_BOTTOM : depth;
        holeCount = 0;
        // The face arrays are reused across calls; resetting the counts drops the previous tile's
        // faces without clearing them. openCount is reset too, since a call that threw may leave
        // pieces open.
        opaqueCount = 0;
        waterCount = 0;
        ceilingCount = 0;
        toCeiling = false;
        openCount = 0;
    }

    private void unbind() {
        surface = null;
        water = null;
        surfaceColor = null;
        waterColor = null;
        material = null;
        light = null;
        bottom = null;
        ground = null;
        groundColor = null;
        groundMaterial = null;
        groundLight = null;
        runs = null;
        middles = null;
        walls = null;
        tops = null;
        ceiling = null;
        toCeiling = false;
    }

    /**
     * True when no cell has a void surface and no cell with a bottom run has
     * a void ground below it.
     */
    static boolean standsOnSolidGround(ColumnTile tile) {
        short[] surface = tile.surfaceArray();
        ColumnTile.Runs runs = tile.runs();
        for (int i = 0; i < SIZE * SIZE; i++) {
            if (surface[i] == Short.MIN_VALUE) {
                return false;
            }
            if (runs != null && runs.bottom()[i] != Short.MIN_VALUE && runs.ground()[i] == Short.MIN_VALUE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Heights become offsets from minY, the mesh origin passed in build(). Anything below minY
     * clamps to 0.
     */
    private int relative(int worldY) {
        int y = worldY - minY;
        return y < 0 ? 0 : y;
    }

    /** Column whose top run has a bottom below its surface and a ground at or below that bottom. */
    private boolean split(int i) {
        // Short.MIN_VALUE is below every bottom, so a void ground still passes ground[i] <=
        // bottom[i]; such a column counts as split and lowerTop() returns the void ground.
        return bottom != null && surface[i] != Short.MIN_VALUE
                && bottom[i] != Short.MIN_VALUE && bottom[i] < surface[i] && ground[i] <= bottom[i];
    }

    /** Split column with open space between its ground and the top run. */
    private boolean gap(int i) {
        // A split column whose ground equals its bottom has no gap; the ground touches the top
        // run.
        return split(i) && ground[i] < bottom[i];
    }

    /** Top of the column's lower surface - the floor a facing wall closes. */
    private int lowerTop(int i) {
        return split(i) ? ground[i] : surface[i];
    }

    /** Colour of the lower surface: the ground's in a split column, else the surface's. */
    private int lowerColor(int i) {
        return split(i) ? groundColor[i] : surfaceColor[i];
    }

    /** Upward face colour of the top: the tops override when present, else the surface colour. */
    private int topArgb(int i) {
        return tops != null && tops.has(i) ? tops.color()[i] : surfaceColor[i];
    }

    /** Upward face material of the top. */
    private byte topMaterial(int i) {
        return tops != null && tops.has(i) ? tops.material()[i] : material[i];
    }

    /** Material-light of the lower surface. */
    private int lowerMaterialLight(int i) {
        return split(i) ? materialLight(groundMaterial[i], groundLight[i]) : materialLight(material[i], light[i]);
    }

    /** Light of the floor: the ground's in a gap, else the surface's. */
    private byte floorLight(int i) {
        return gap(i) ? groundLight[i] : light[i];
    }

    /**
     * Whether the cell draws a water top: above the surface, or in a gap
     * above the ground and no higher than the gap's lowest bottom.
     */
    private boolean hasWaterTop(int i) {
        int level = water[i];
        if (surface[i] == Short.MIN_VALUE || level == Short.MIN_VALUE) {
            return false;
        }
        if (gap(i)) {
            // Example: ground 60 and lowest bottom 70 draw water levels 61 to 70. Levels 60 and 75
            // draw nothing.
            return level > ground[i] && level <= lowestBottom(i);
        }
        return level > surface[i];
    }

    /** Middle runs inside the cell's gap. */
    private int middleCount(int i) {
        return middles != null && gap(i) ? middles.count(i) : 0;
    }

    /** The gap's lowest bottom: the last middle's, or the top run's without one. */
    private int lowestBottom(int i) {
        int n = middleCount(i);
        return n == 0 ? bottom[i] : middles.bottom()[middles.first(i) + n - 1];
    }

    /** Light below middle {@code r}: the next middle's, or the ground's. */
    private byte lightUnderMiddle(int i, int r) {
        return r + 1 < middleCount(i) ? middles.light()[middles.first(i) + r + 1] : groundLight[i];
    }

    /** Light below the top run: the first middle's, or the ground's. */
    private byte lightUnderTop(int i) {
        return middleCount(i) > 0 ? middles.light()[middles.first(i)] : groundLight[i];
    }

    private boolean eligible(int i, int pass) {
        return switch (pass) {
            case PASS_TOP -> surface[i] != Short.MIN_VALUE;
            case PASS_WATER -> hasWaterTop(i);
            case PASS_GROUND -> gap(i) && ground[i] != Short.MIN_VALUE;
            case PASS_BOTTOM -> gap(i);
            case PASS_CEILING -> ceiling.has(i);
            default -> middleCount(i) > rank(pass);
        };
    }

    /** Index of the middle a middle pass draws. */
    private static int rank(int pass) {
        // Passes 4 and 6 give rank 0, passes 5 and 7 rank 1.
        return pass >= PASS_MIDDLE_BOTTOM ? pass - PASS_MIDDLE_BOTTOM : pass - PASS_MIDDLE_TOP;
    }

    /**
     * Equality on exactly the channels that reach the face vertex for this
     * pass ({@link #materialLight} packing).
     */
    private boolean sameFace(int i, int j, int pass) {
        if (merged[j]) {
            return false;
        }
        return switch (pass) {
            case PASS_TOP ->
                light[i] == light[j] && surface[i] == surface[j] && topArgb(i) == topArgb(j)
                        && topMaterial(i) == topMaterial(j)
                        && surface[j] != Short.MIN_VALUE;
            case PASS_WATER ->
                hasWaterTop(j) && water[i] == water[j] && waterColor[i] == waterColor[j] && floorLight(i) == floorLight(j);
            case PASS_GROUND ->
                eligible(j, PASS_GROUND)
                        && ground[i] == ground[j] && groundColor[i] == groundColor[j]
                        && groundMaterial[i] == groundMaterial[j] && groundLight[i] == groundLight[j];
            case PASS_BOTTOM ->
                gap(j)
                        && bottom[i] == bottom[j] && surfaceColor[i] == surfaceColor[j]
                        && material[i] == material[j] && lightUnderTop(i) == lightUnderTop(j);
            case PASS_CEILING ->
                ceiling.has(j)
                        && ceiling.y()[i] == ceiling.y()[j] && ceiling.color()[i] == ceiling.color()[j]
                        && ceiling.material()[i] == ceiling.material()[j]
                        && ceiling.light()[i] == ceiling.light()[j];
            default -> {
                int r = rank(pass);
                if (middleCount(j) <= r) {
                    yield false;
                }
                int a = middles.first(i) + r;
                int b = middles.first(j) + r;
                boolean same = middles.color()[a] == middles.color()[b]
                        && middles.material()[a] == middles.material()[b];
                // Tops compare height and own light; undersides compare
                // height and the light below.
                yield same && (pass < PASS_MIDDLE_BOTTOM
                        ? middles.top()[a] == middles.top()[b] && middles.light()[a] == middles.light()[b]
                        : middles.bottom()[a] == middles.bottom()[b]
                                && lightUnderMiddle(i, r) == lightUnderMiddle(j, r));
            }
        };
    }

    /**
     * Greedy-mesh the eligible cells of one face pass: in scan order, each
     * unmerged cell grows a rectangle first along X, then along Z while
     * whole rows match.
     */
    private void greedy(int pass) {
        // merged is shared by all passes and cleared for each; sameFace rejects merged cells
        // first, so no cell joins two rectangles.
        Arrays.fill(merged, false);
        for (int z = 0; z < SIZE; z++) {
            for (int x = 0; x < SIZE; x++) {
                int i = ColumnTile.index(x, z);
                if (merged[i] || !eligible(i, pass)) {
                    continue;
                }
                int width = 1;
                // i + width and i + depth * SIZE step along X and Z, so index(x, z) must be
                // row-major with X fastest, as the wall loops also assume.
                while (x + width < SIZE && sameFace(i, i + width, pass)) {
                    width++;
                }
                int depth = 1;
                // Every cell of a new row is compared with cell i itself, so all cells in a
                // rectangle equal cell i, not just their neighbours.
                depthLoop:
                while (z + depth < SIZE) {
                    int row = i + depth * SIZE;
                    for (int k = 0; k < width; k++) {
                        if (!sameFace(i, row + k, pass)) {
                            break depthLoop;
                        }
                    }
                    depth++;
                }
                for (int dz = 0; dz < depth; dz++) {
                    Arrays.fill(merged, i + dz * SIZE, i + dz * SIZE + width, true);
                }
                // With cellBlocks 4, cells 2 to 5 give x0 = 8 and x1 = 24.
                int x0 = x * cellBlocks;
                int x1 = (x + width) * cellBlocks;
                int z0 = z * cellBlocks;
                int z1 = (z + depth) * cellBlocks;
                switch (pass) {
                    case PASS_TOP -> addFace(false, MeshLayout.NORMAL_UP, x0, x1, z0, z1, relative(surface[i]),
                            topArgb(i), materialLight(topMaterial(i), light[i]));
                    // The water face takes floorLight, which is why sameFace compares floorLight
                    // for this pass.
                    case PASS_WATER -> addFace(true, MeshLayout.NORMAL_UP, x0, x1, z0, z1, relative(water[i]),
                            waterColor[i], materialLight((byte) 12, floorLight(i)));
                    case PASS_GROUND -> addFace(false, MeshLayout.NORMAL_UP, x0, x1, z0, z1, relative(ground[i]),
                            groundColor[i], materialLight(groundMaterial[i], groundLight[i]));
                    // Undersides face down with the top run's colour and material but the light of
                    // the gap below.
                    case PASS_BOTTOM -> addFace(false, MeshLayout.NORMAL_DOWN, x0, x1, z0, z1, relative(bottom[i]),
                            surfaceColor[i], materialLight(material[i], lightUnderTop(i)));
                    case PASS_CEILING -> addFace(false, MeshLayout.NORMAL_DOWN, x0, x1, z0, z1, relative(ceiling.y()[i]),
                            ceiling.color()[i], materialLight(ceiling.material()[i], ceiling.light()[i]));
                    default -> {
                        int r = rank(pass);
                        int k = middles.first(i) + r;
                        if (pass < PASS_MIDDLE_BOTTOM) {
                            addFace(false, MeshLayout.NORMAL_UP, x0, x1, z0, z1, relative(middles.top()[k]),
                                    middles.color()[k], materialLight(middles.material()[k], middles.light()[k]));
                        } else {
                            addFace(false, MeshLayout.NORMAL_DOWN, x0, x1, z0, z1, relative(middles.bottom()[k]),
                                    middles.color()[k], materialLight(middles.material()[k], lightUnderMiddle(i, r)));
                        }
                    }
                }
            }
        }
    }

    /**
     * Ceiling geometry: the ceiling's downward faces merged like the other
     * greedy passes, plus vertical walls between ceiling cells of different
     * heights and skirts along the tile borders.
     */
    private void ceilingPart() {
        // Everything added until the finally, including pieces flushed by ceilingBorder, goes to
        // ceilingFaces; the last flushAll must stay inside the try.
        toCeiling = true;
        try {
            greedy(PASS_CEILING);
            for (int x = 0; x < SIZE - 1; x++) {
                lineW = (x + 1) * cellBlocks;
                for (int z = 0; z < SIZE; z++) {
                    int u0 = z * cellBlocks;
                    advance(u0);
                    int a = ColumnTile.index(x, z);
                    ceilingBetween(a, a + 1, MeshLayout.NORMAL_EAST, MeshLayout.NORMAL_WEST, u0);
                }
                flushAll();
            }
            for (int z = 0; z < SIZE - 1; z++) {
                lineW = (z + 1) * cellBlocks;
                for (int x = 0; x < SIZE; x++) {
                    int u0 = x * cellBlocks;
                    advance(u0);
                    int a = ColumnTile.index(x, z);
                    ceilingBetween(a, a + SIZE, MeshLayout.NORMAL_SOUTH, MeshLayout.NORMAL_NORTH, u0);
                }
                flushAll();
            }
            int far = SIZE * cellBlocks;
            ceilingBorder(MeshLayout.NORMAL_NORTH, 0, ColumnTile.index(0, 0), 1);
            ceilingBorder(MeshLayout.NORMAL_SOUTH, far, ColumnTile.index(0, SIZE - 1), 1);
            ceilingBorder(MeshLayout.NORMAL_WEST, 0, ColumnTile.index(0, 0), SIZE);
            ceilingBorder(MeshLayout.NORMAL_EAST, far, ColumnTile.index(SIZE - 1, 0), SIZE);
        } finally {
            toCeiling = false;
        }
    }

    /** Vertical wall between two ceiling cells of different heights, facing the higher one. */
    private void ceilingBetween(int a, int b, int towardB, int towardA, int u0) {
        // A ceiling edge next to a cell without ceiling gets no wall here.
        if (!ceiling.has(a) || !ceiling.has(b)) {
            return;
        }
        int ya = relative(ceiling.y()[a]);
        int yb = relative(ceiling.y()[b]);
        // The wall spans from the lower ceiling up to the higher one and faces the higher cell. It
        // takes the lower cell's colour and material but the higher cell's light.
        if (ya < yb) {
            wallPiece(towardB, u0, ya, yb, ceiling.color()[a],
                    materialLight(ceiling.material()[a], ceiling.light()[b]));
        } else if (yb < ya) {
            wallPiece(towardA, u0, yb, ya, ceiling.color()[b],
                    materialLight(ceiling.material()[b], ceiling.light()[a]));
        }
    }

    /** Ceiling skirt along one tile border, rising {@code skirtDepth} above each ceiling cell. */
    private void ceilingBorder(int normal, int w, int firstCell, int step) {
        lineW = w;
        for (int k = 0; k < SIZE; k++) {
            int cell = firstCell + k * step;
            int u0 = k * cellBlocks;
            advance(u0);
            if (ceiling.has(cell)) {
                int y = relative(ceiling.y()[cell]);
                wallPiece(normal, u0, y, y + skirtDepth, ceiling.color()[cell],
                        materialLight(ceiling.material()[cell], ceiling.light()[cell]));
            }
        }
        flushAll();
    }

    /** Walls between neighbouring tile cells, merged along their boundary lines. */
    private void interiorWalls() {
        for (int x = 0; x < SIZE - 1; x++) {
            lineW = (x + 1) * cellBlocks;
            for (int z = 0; z < SIZE; z++) {
                int u0 = z * cellBlocks;
                advance(u0);
                int a = ColumnTile.index(x, z);
                between(a, a + 1, MeshLayout.NORMAL_EAST, MeshLayout.NORMAL_WEST, u0);
            }
            flushAll();
        }
        for (int z = 0; z < SIZE - 1; z++) {
            lineW = (z + 1) * cellBlocks;
            for (int x = 0; x < SIZE; x++) {
                int u0 = x * cellBlocks;
                advance(u0);
                int a = ColumnTile.index(x, z);
                between(a, a + SIZE, MeshLayout.NORMAL_SOUTH, MeshLayout.NORMAL_NORTH, u0);
            }
            flushAll();
        }
    }

    /**
     * Walls on both sides of a cell boundary. A cell facing a void
     * neighbour gets a {@code skirtDepth} skirt.
     */
    private void between(int a, int b, int towardB, int towardA, int u0) {
        boolean hasA = surface[a] != Short.MIN_VALUE;
        boolean hasB = surface[b] != Short.MIN_VALUE;
        if (hasA) {
            if (hasB) {
                facing(a, b, towardB, u0);
            } else {
                facingUnknown(a, towardB, u0, skirtDepth);
            }
        }
        if (hasB) {
            if (hasA) {
                facing(b, a, towardA, u0);
            } else {
                facingUnknown(b, towardA, u0, skirtDepth);
            }
        }
    }

    /**
     * Wall of cell {@code a} toward a known cell {@code b}: {@code a}'s lower
     * wall down to {@code b}'s lower top, then its top run and middles above
     * that floor, each skipping {@code b}'s holes.
     */
    private void facing(int a, int b, int normal, int u0) {
        // Holes load before lowerWall so every piece of this wall, lower part included, skips b's
        // runs. They describe b only; the reverse call in between() reloads them for the other
        // side.
        neighbourHoles(b);
        int bLower = lowerTop(b);
        int aLower = lowerTop(a);
        if (aLower != Short.MIN_VALUE) {
            int top = relative(aLower);
            // With b's surface known, its lower top is void only when b is split over a void
            // ground; a then hangs a skirtDepth skirt clamped at the tile floor.
            int low = bLower == Short.MIN_VALUE ? Math.max(0, top - skirtDepth) : relative(bLower);
            if (low < top) {
                lowerWall(a, normal, u0, low, top);
            }
        }
        // Below b's lower top b is solid and hides a's faces, so a's top run and middles are
        // clipped to that floor.
        int floor = bLower == Short.MIN_VALUE ? 0 : relative(bLower);
        if (split(a)) {
            piecesOutside(normal, u0, Math.max(floor, relative(bottom[a])),
                    relative(surface[a]), surfaceColor[a], materialLight(material[a], light[a]));
        }
        middleWalls(a, normal, u0, floor);
    }

    /** Walls of {@code a}'s middles, each clipped to {@code floor} from below. */
    private void middleWalls(int a, int normal, int u0, int floor) {
        int m = middleCount(a);
        int k = m == 0 ? 0 : middles.first(a);
        for (int r = 0; r < m; r++, k++) {
            piecesOutside(normal, u0, Math.max(floor, relative(middles.bottom()[k])), relative(middles.top()[k]),
                    middles.color()[k], materialLight(middles.material()[k], middles.light()[k]));
        }
    }

    /**
     * The runs of {@code b} that a facing wall must skip, top-down: its top
     * run, then each middle, each with the light below it.
     */
    private void neighbourHoles(int b) {
        holeCount = 0;
        if (!split(b)) {
            return;
        }
        holeLow[0] = relative(bottom[b]);
        holeHigh[0] = relative(surface[b]);
        // Without a gap the ground touches the top run, so its light is used. Lights are masked to
        // 0..255, so relit() always replaces the light byte.
        holeGapLight[0] = (gap(b) ? lightUnderTop(b) : groundLight[b]) & 0xFF;
        holeCount = 1;
        int m = middleCount(b);
        int k = m == 0 ? 0 : middles.first(b);
        for (int r = 0; r < m; r++, k++) {
            holeLow[holeCount] = relative(middles.bottom()[k]);
            holeHigh[holeCount] = relative(middles.top()[k]);
            holeGapLight[holeCount] = lightUnderMiddle(b, r) & 0xFF;
            holeCount++;
        }
    }

    /**
     * The wall under a column's lower top. With wall samples, and unless the
     * column is split without a gap, it draws a side band down to the
     * sub-surface depth, a sub-surface band down to the rock depth, then
     * rock; large cells fold these bands. Otherwise the whole wall takes the
     * lower surface's colour.
     */
    private void lowerWall(int a, int normal, int u0, int low, int high) {
        int ml = lowerMaterialLight(a);
        if (walls == null || !walls.has(a) || split(a) && !gap(a)) {
            piecesOutside(normal, u0, low, high, lowerColor(a), ml);
            return;
        }
        int top = relative(lowerTop(a));
        // Depths read as unsigned bytes, 0 to 255 blocks below the lower top. band() drops any
        // range they clip to nothing.
        int subTop = top - (walls.subDepth()[a] & 0xFF);
        int rockTop = top - (walls.rockDepth()[a] & 0xFF);
        // ml packs two unsigned bytes, so the unsigned shift leaves just the light byte.
        int lightByte = ml >>> 8;
        if (cellBlocks >= FOLD_CELL_BLOCKS) {
            foldedBands(normal, u0, low, high, subTop, rockTop, a, ml & 0xFF, lightByte);
            return;
        }
        band(normal, u0, Math.max(low, subTop), high, walls.sideColor()[a], ml & 0xFF, lightByte);
        band(normal, u0, Math.max(low, rockTop), Math.min(high, subTop),
                walls.subColor()[a], walls.subMaterial()[a] & 0xFF, lightByte);
        band(normal, u0, low, Math.min(high, rockTop),
                walls.rockColor()[a], walls.rockMaterial()[a] & 0xFF, lightByte);
    }

    /**
     * A banded lower wall for large cells: consecutive bands are grouped,
     * top-down, and each group draws as one piece in its height-weighted
     * average colour. A group closes once it spans at least a cell, unless
     * the remaining bands together would be thinner than a cell.
     */
    private void foldedBands(int normal, int u0, int low, int high,
                             int subTop, int rockTop, int a, int sideMaterial, int lightByte) {
        // Sections top-down: side coat, sub-surface, rock.
        int[] bandLow = foldLow;
        int[] bandHigh = foldHigh;
        // At most three sections, one per band, matching the size of the fold arrays.
        int n = 0;
        n = foldBand(n, Math.max(low, subTop), high, walls.sideColor()[a], sideMaterial);
        n = foldBand(n, Math.max(low, rockTop), Math.min(high, subTop),
                walls.subColor()[a], walls.subMaterial()[a] & 0xFF);
        n = foldBand(n, low, Math.min(high, rockTop),
                walls.rockColor()[a], walls.rockMaterial()[a] & 0xFF);
        int groupStart = 0;
        for (int k = 0; k < n; k++) {
            boolean last = k == n - 1;
            // Example with cellBlocks 8 and sections side [20, 24), sub [14, 20), rock [0, 14). At
            // k = 0 the group spans 4, too thin. At k = 1 it spans 10 and the 14-block rock left
            // is not thin, so side and sub fold into one piece and rock closes alone as the last
            // section. Had the rock been under 8 thick, it would have joined the first group.
            boolean thick = bandHigh[groupStart] - bandLow[k] >= cellBlocks;
            boolean restThin = !last && bandHigh[k + 1] - bandLow[n - 1] < cellBlocks;
            if (last || (thick && !restThin)) {
                foldedPiece(normal, u0, groupStart, k, lightByte);
                groupStart = k + 1;
            }
        }
    }

    /** Append a non-empty section; returns the new section count. */
    private int foldBand(int n, int lo, int hi, int color, int materialId) {
        if (lo >= hi) {
            return n;
        }
        foldLow[n] = lo;
        foldHigh[n] = hi;
        foldColor[n] = color;
        foldMaterial[n] = materialId;
        return n + 1;
    }

    /**
     * A contiguous group of {@code foldLow/High[first..last]} sections
     * averaged to the thickness-weighted colour, its material taken from
     * the thickest section.
     */
    private void foldedPiece(int normal, int u0, int first, int last, int lightByte) {
        long r = 0;
        long g = 0;
        long b = 0;
        long alpha = 0;
        long total = 0;
        int material = foldMaterial[first];
        int thickest = -1;
        for (int k = first; k <= last; k++) {
            int t = foldHigh[k] - foldLow[k];
            int c = foldColor[k];
            alpha += (long) t * (c >>> 24);
            r += (long) t * ((c >>> 16) & 0xFF);
            g += (long) t * ((c >>> 8) & 0xFF);
            b += (long) t * (c & 0xFF);
            total += t;
            // Strict comparison keeps the upper section's material on a tie.
            if (t > thickest) {
                thickest = t;
                material = foldMaterial[k];
            }
        }
        // Each channel is the thickness-weighted mean rounded to nearest. A 4-block section with
        // red 255 over a 6-block one with red 0 gives (1020 + 5) / 10 = 102. total is positive
        // because foldBand keeps only non-empty sections.
        int argb = first == last
                ? foldColor[first]
                : (int) ((alpha + total / 2) / total) << 24 | (int) ((r + total / 2) / total) << 16
                | (int) ((g + total / 2) / total) << 8 | (int) ((b + total / 2) / total);
        band(normal, u0, foldLow[last], foldHigh[first], argb, material, lightByte);
    }

    /** One band piece, skipping empty ranges. */
    private void band(int normal, int u0, int low, int high, int argb, int materialId, int lightByte) {
        if (low >= high) {
            return;
        }
        piecesOutside(normal, u0, low, high, argb,
                materialId & 0xFF | (lightByte & 0xFF) << 8);
    }

    /**
     * Replace a material-light's light byte with {@code light}; a negative
     * {@code light} keeps it.
     */
    private static int relit(int materialLight, int light) {
        return light < 0
                ? materialLight
                : materialLight & 0xFF | light << 8;
    }

    /**
     * Wall of cell {@code a} toward an unknown neighbour: the lower wall
     * reaches {@code skirt} below the lower top, and there are no holes.
     */
    private void facingUnknown(int a, int normal, int u0, int skirt) {
        // Clears holes left by the previous facing() call. Otherwise the piecesOutside calls in
        // lowerWall and middleWalls would cut around another cell's runs.
        holeCount = 0;
        int aLower = lowerTop(a);
        if (aLower != Short.MIN_VALUE) {
            int top = relative(aLower);
            // Math.max stops the skirt at the tile floor. With TO_WORLD_BOTTOM the low end is
            // always 0, that is minY.
            lowerWall(a, normal, u0, Math.max(0, top - skirt), top);
        }
        if (split(a)) {
            wallPiece(normal, u0, relative(bottom[a]), relative(surface[a]), surfaceColor[a],
                    materialLight(material[a], light[a]));
        }
        middleWalls(a, normal, u0, 0);
    }

    /**
     * Wall of cell {@code a} toward a neighbour standing at {@code height}:
     * only the parts above that height are drawn.
     */
    private void facingHeight(int a, int normal, int u0, int height) {
        // Stale holes from an earlier cell are cleared, as in facingUnknown.
        holeCount = 0;
        int aLower = lowerTop(a);
        // A neighbour at or above a's lower top hides the whole lower wall.
        if (aLower != Short.MIN_VALUE && height < relative(aLower)) {
            lowerWall(a, normal, u0, height, relative(aLower));
        }
        if (split(a)) {
            wallPiece(normal, u0, Math.max(height, relative(bottom[a])), relative(surface[a]),
                    surfaceColor[a], materialLight(material[a], light[a]));
        }
        middleWalls(a, normal, u0, height);
    }

    /**
     * Emit {@code [low, high)} as wall pieces around the holes; the pieces
     * below each hole take that hole's light.
     */
    private void piecesOutside(int normal, int u0, int low, int high, int argb, int materialLight) {
        int cursor = low;
        // Holes are stored top-down; walk them from the lowest upward.
        for (int j = holeCount - 1; j >= 0 && cursor < high; j--) {
            wallPiece(normal, u0, cursor, Math.min(high, holeLow[j]), argb,
                    relit(materialLight, holeGapLight[j]));
            // A hole reaching above high leaves the cursor at or past high, so the last piece is
            // empty and dropped. Example: low 0, high 20, one hole [8, 12) gives [0, 8) relit with
            // the hole's gap light and [12, 20) with the given material-light.
            cursor = Math.max(cursor, holeHigh[j]);
        }
        wallPiece(normal, u0, cursor, high, argb, materialLight);
    }

    /**
     * Side walls along one tile border against the neighbour's samples;
     * cells with an unknown neighbour get a {@link #borderSkirtDepth} skirt.
     */
    private void borderWalls(short[] samples, int normal, int w, int firstCell, int step) {
        resolveBorder(samples);
        lineW = w;
        for (int k = 0; k < SIZE; k++) {
            int cell = firstCell + k * step;
            int u0 = k * cellBlocks;
            advance(u0);
            if (surface[cell] == Short.MIN_VALUE) {
                continue;
            }
            if (border[k] == UNKNOWN) {
                facingUnknown(cell, normal, u0, borderSkirtDepth);
            } else {
                facingHeight(cell, normal, u0, border[k]);
            }
        }
        flushAll();
    }

    /** Neighbour samples expanded to one height per border cell. */
    private void resolveBorder(short[] samples) {
        // Without samples the whole border faces an unknown neighbour and gets borderSkirtDepth
        // skirts.
        if (samples == null) {
            Arrays.fill(border, UNKNOWN);
            return;
        }
        int n = samples.length;
        if (n <= SIZE) {
            // Each sample covers SIZE / n cells: 16 samples give 4 cells each, 64 give one.
            int cellsPerSample = SIZE / n;
            for (int k = 0; k < SIZE; k++) {
                border[k] = neighbourHeight(samples[k / cellsPerSample]);
            }
            return;
        }

        // More samples than cells: each cell takes its lowest sample, and
        // any unknown sample makes the cell unknown.
        int samplesPerCell = n / SIZE;
        for (int k = 0; k < SIZE; k++) {
            int lowest = Integer.MAX_VALUE;
            int s = k * samplesPerCell;
            for (int end = s + samplesPerCell; s < end; s++) {
                int h = neighbourHeight(samples[s]);
                if (h == UNKNOWN) {
                    lowest = UNKNOWN;
                    break;
                }
                lowest = Math.min(lowest, h);
            }
            border[k] = lowest;
        }
    }

    /** A void sample is unknown. */
    private int neighbourHeight(short worldY) {
        return worldY == Short.MIN_VALUE ? UNKNOWN : relative(worldY);
    }

    /**
     * Adds one cell-wide piece [u0, u0 + cellBlocks) by [v0, v1) on line lineW. It extends an open
     * piece only if that piece ends exactly at u0 and matches normal, height range, colour and
     * material-light. The normal keeps the two faces of a shared boundary apart. Empty or inverted
     * ranges add nothing, so callers may pass clipped ranges unchecked.
     */
    private void wallPiece(int normal, int u0, int v0, int v1, int argb, int materialLight) {
        if (v0 >= v1) {
            return;
        }
        int u1 = u0 + cellBlocks;
        for (int k = 0; k < openCount; k++) {
            if (openU1[k] == u0 && openNormal[k] == normal && openV0[k] == v0 && openV1[k] == v1
                    && openColor[k] == argb && openMaterialLight[k] == materialLight) {
                openU1[k] = u1;
                return;
            }
        }
        // With every slot taken, all open pieces are emitted early; those faces stay correct but
        // can no longer grow.
        if (openCount == MAX_OPEN) {
            flushAll();
        }
        int k = openCount++;
        openNormal[k] = normal;
        openU0[k] = u0;
        openU1[k] = u1;
        openV0[k] = v0;
        openV1[k] = v1;
        openColor[k] = argb;
        openMaterialLight[k] = materialLight;
    }

    /**
     * Emits each open piece that ended before the cell starting at u0, keeping the rest in order.
     * A piece with openU1 == u0 stays open because this cell may still extend it, so call this
     * before the cell adds its pieces.
     */
    private void advance(int u0) {
        int kept = 0;
        for (int k = 0; k < openCount; k++) {
            if (openU1[k] < u0) {
                emitOpen(k);
            } else {
                if (kept != k) {
                    openNormal[kept] = openNormal[k];
                    openU0[kept] = openU0[k];
                    openU1[kept] = openU1[k];
                    openV0[kept] = openV0[k];
                    openV1[kept] = openV1[k];
                    openColor[kept] = openColor[k];
                    openMaterialLight[kept] = openMaterialLight[k];
                }
                kept++;
            }
        }
        openCount = kept;
    }

    /**
     * emitOpen writes lineW as the face plane, so each line must flush before lineW changes; every
     * wall loop ends with this call.
     */
    private void flushAll() {
        for (int k = 0; k < openCount; k++) {
            emitOpen(k);
        }
        openCount = 0;
    }

    private void emitOpen(int k) {
        addFace(false, openNormal[k], openU0[k], openU1[k], openV0[k], openV1[k], lineW,
                openColor[k], openMaterialLight[k]);
    }

    /** Packed material-light: {@code lightByte << 8 | material}. */
    private static int materialLight(byte materialId, byte lightByte) {
        return materialId & 0xFF | (lightByte & 0xFF) << 8;
    }

    private void addFace(boolean toWater, int normal, int u0, int u1, int v0, int v1, int w, int argb,
                         int materialLight) {
        // Non-water faces go to the ceiling list while ceiling geometry is built.
        boolean ceilingPart = !toWater && toCeiling;
        int[] faces = toWater ? waterFaces : ceilingPart ? ceilingFaces : opaqueFaces;
        int count = toWater ? waterCount : ceilingPart ? ceilingCount : opaqueCount;
        int o = count * FACE_INTS;
        if (o + FACE_INTS > faces.length) {
            // The grown array replaces the matching field so later appends write to it.
            faces = Arrays.copyOf(faces, faces.length * 2);
            if (toWater) {
                waterFaces = faces;
            } else if (ceilingPart) {
                ceilingFaces = faces;
            } else {
                opaqueFaces = faces;
            }
        }
        faces[o] = normal;
        faces[o + 1] = u0;
        faces[o + 2] = u1;
        faces[o + 3] = v0;
        faces[o + 4] = v1;
        faces[o + 5] = w;
        faces[o + 6] = argb;
        faces[o + 7] = materialLight;
        if (toWater) {
            waterCount++;
        } else if (ceilingPart) {
            ceilingCount++;
        } else {
            opaqueCount++;
        }
    }

    private TileMesh build(ColumnTile tile) {
        TileKey key = tile.key();
        // Four 16-byte vertices and six int indices per face; 100 faces need 6400 vertex bytes and
        // 2400 index bytes.
        ByteBuffer opaqueVertices = direct(opaqueCount * 4 * MeshLayout.STRIDE);
        ByteBuffer opaqueIndices = direct(opaqueCount * 6 * Integer.BYTES);
        writeFaces(opaqueFaces, opaqueCount, opaqueVertices, opaqueIndices);
        if (tintByLevel) {
            // tint reads vertices.limit(), which the flip in writeFaces set to the written length.
            tint(opaqueVertices, LEVEL_TINTS[key.level()]);
        }
        ByteBuffer waterVertices = direct(waterCount * 4 * MeshLayout.STRIDE);
        ByteBuffer waterIndices = direct(waterCount * 6 * Integer.BYTES);
        writeFaces(waterFaces, waterCount, waterVertices, waterIndices);
        TileMesh ceilingMesh = null;
        if (ceilingCount > 0) {
            ByteBuffer ceilingVertices = direct(ceilingCount * 4 * MeshLayout.STRIDE);
            ByteBuffer ceilingIndices = direct(ceilingCount * 6 * Integer.BYTES);
            writeFaces(ceilingFaces, ceilingCount, ceilingVertices, ceilingIndices);
            if (tintByLevel) {
                tint(ceilingVertices, LEVEL_TINTS[key.level()]);
            }
            // The ceiling mesh has no water stream, hence the empty buffers and zero water
            // indices. It exists only when a ceiling face was emitted.
            ceilingMesh = new TileMesh(key, tile.generation(), key.minBlockX(), minY, key.minBlockZ(),
                    ceilingVertices, ceilingIndices, ceilingCount * 6,
                    direct(0), direct(0), 0);
        }
        return new TileMesh(key, tile.generation(), key.minBlockX(), minY, key.minBlockZ(),
                opaqueVertices, opaqueIndices, opaqueCount * 6, waterVertices, waterIndices, waterCount * 6,
                tile.beams(), ceilingMesh);
    }

    private static void tint(ByteBuffer vertices, int rgb) {
        int[] target = {rgb >>> 16 & 0xFF, rgb >>> 8 & 0xFF, rgb & 0xFF};
        // 16-byte vertices with the colour at byte 8.
        for (int base = 0; base < vertices.limit(); base += MeshLayout.STRIDE) {
            for (int channel = 0; channel < 3; channel++) {
                int at = base + MeshLayout.COLOR_OFFSET + channel;
                int value = vertices.get(at) & 0xFF;
                // Two parts source to three parts tint: 100 toward 255 gives (200 + 765) / 5 =
                // 193. Only bytes 8 to 10 of each vertex change.
                vertices.put(at, (byte) ((value * 2 + target[channel] * 3) / 5));
            }
        }
    }

    private static ByteBuffer direct(int bytes) {
        return ByteBuffer.allocateDirect(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static void writeFaces(int[] faces, int count, ByteBuffer vertices, ByteBuffer indices) {
        for (int f = 0; f < count; f++) {
            int o = f * FACE_INTS;
            int normal = faces[o];
            int u0 = faces[o + 1];
            int u1 = faces[o + 2];
            int v0 = faces[o + 3];
            int v1 = faces[o + 4];
            int w = faces[o + 5];
            int argb = faces[o + 6];
            int materialId = faces[o + 7] & 0xFF;
            int lightByte = faces[o + 7] >>> 8 & 0xFF;
            // Example: with material 15, light 0xF7 becomes 0xE7; light bytes below
            // BEAM_BLOCK_LIGHT pass unchanged.
            if (materialId == 15 && lightByte >= BEAM_BLOCK_LIGHT) {
                // Keep the low nibble, set the top three bits.
                lightByte = lightByte & 0xF | 0xE0;
            }
            // For normals 0 and 1, u is X, v is Z and w the Y plane; for 2 and 3, u is X, v is Y
            // and w the Z plane; for 4 and 5, u is Z, v is Y and w the X plane. The corner order
            // sets the triangle winding; reordering corners reverses it.
            switch (normal) {
                case MeshLayout.NORMAL_DOWN -> {
                    MeshLayout.put(vertices, u0, w, v0, lightByte, argb, materialId, normal);
                    MeshLayout.put(vertices, u1, w, v0, lightByte, argb, materialId, normal);
                    MeshLayout.put(vertices, u1, w, v1, lightByte, argb, materialId, normal);
                    MeshLayout.put(vertices, u0, w, v1, lightByte, argb, materialId, normal);
                }
                case MeshLayout.NORMAL_UP -> {
                    MeshLayout.put(vertices, u0, w, v0, lightByte, argb, materialId, normal);
                    MeshLayout.put(vertices, u0, w, v1, lightByte, argb, materialId, normal);
                    MeshLayout.put(vertices, u1, w, v1, lightByte, argb, materialId, normal);
                    MeshLayout.put(vertices, u1, w, v0, lightByte, argb, materialId, normal);
                }
                case MeshLayout.NORMAL_NORTH -> {
                    MeshLayout.put(vertices, u0, v0, w, lightByte, argb, materialId, normal);
                    MeshLayout.put(vertices, u0, v1, w, lightByte, argb, materialId, normal);
                    MeshLayout.put(vertices, u1, v1, w, lightByte, argb, materialId, normal);
                    MeshLayout.put(vertices, u1, v0, w, lightByte, argb, materialId, normal);
                }
                case MeshLayout.NORMAL_SOUTH -> {
                    MeshLayout.put(vertices, u0, v0, w, lightByte, argb, materialId, normal);
                    MeshLayout.put(vertices, u1, v0, w, lightByte, argb, materialId, normal);
                    MeshLayout.put(vertices, u1, v1, w, lightByte, argb, materialId, normal);
                    MeshLayout.put(vertices, u0, v1, w, lightByte, argb, materialId, normal);
                }
                case MeshLayout.NORMAL_WEST -> {
                    MeshLayout.put(vertices, w, v0, u0, lightByte, argb, materialId, normal);
                    MeshLayout.put(vertices, w, v0, u1, lightByte, argb, materialId, normal);
                    MeshLayout.put(vertices, w, v1, u1, lightByte, argb, materialId, normal);
                    MeshLayout.put(vertices, w, v1, u0, lightByte, argb, materialId, normal);
                }
                case MeshLayout.NORMAL_EAST -> {
                    MeshLayout.put(vertices, w, v0, u0, lightByte, argb, materialId, normal);
                    MeshLayout.put(vertices, w, v1, u0, lightByte, argb, materialId, normal);
                    MeshLayout.put(vertices, w, v1, u1, lightByte, argb, materialId, normal);
                    MeshLayout.put(vertices, w, v0, u1, lightByte, argb, materialId, normal);
                }
                default -> throw new IllegalStateException("Unexpected face normal " + normal);
            }

            // Face f owns vertices 4f to 4f + 3, split into triangles (0, 1, 2) and (0, 2, 3).
            int base = f * 4;
            indices.putInt(base).putInt(base + 1).putInt(base + 2);
            indices.putInt(base).putInt(base + 2).putInt(base + 3);
        }
        vertices.flip();
        indices.flip();
    }
}
