package dev.alrarex.lod;

/**
 * Boundary rows of a tile's neighbours: for each side, the surface heights of
 * the neighbour cells just outside that edge, or {@code null} when there is no
 * neighbour on that side.
 *
 * <p>A north or south row runs along x, a west or east row along z, starting
 * at the tile's minimum corner.
 */
public record NeighborEdges(short[] north, short[] south, short[] west, short[] east) {

	/** No neighbour rows on any side. */
	public static final NeighborEdges NONE = new NeighborEdges(null, null, null, null);

	/** Longest edge array accepted. */
	private static final int MAX_SAMPLES = 128 * 256;

	/**
	 * Each non-null row must have a power-of-two length up to 32768. A null row means no neighbour
	 * on that side.
	 */
	public NeighborEdges {
		check("north", north);
		check("south", south);
		check("west", west);
		check("east", east);
	}

	/**
	 * Capture each given neighbour's boundary row from its surface grid.
	 *
	 * <p>A {@code null} neighbour gives a {@code null} row. Neighbours must be
	 * at the same level as the tile or coarser; a coarser neighbour yields
	 * {@code 64 >> (neighbour.level - key.level)} samples.
	 */
	public static NeighborEdges fromTiles(
		TileKey key, ColumnTile north, ColumnTile south, ColumnTile west, ColumnTile east
	) {
		return new NeighborEdges(
			edge(key, north, key.minBlockX(), key.minBlockZ() - 1, true),
			edge(key, south, key.minBlockX(), key.minBlockZ() + key.sizeBlocks(), true),
			edge(key, west, key.minBlockX() - 1, key.minBlockZ(), false),
			edge(key, east, key.minBlockX() + key.sizeBlocks(), key.minBlockZ(), false)
		);
	}

	/**
	 * One outside row, read from the neighbour's surface grid.
	 *
	 * @param firstX the x of the first outside block, which the neighbour must contain
	 * @param firstZ the z of the first outside block, which the neighbour must contain
	 * @param acrossX whether the row runs along x rather than z
	 */
	private static short[] edge(
		TileKey key, ColumnTile neighbour, int firstX, int firstZ, boolean acrossX
	) {
		if (neighbour == null) return null;
		TileKey neighbourKey = neighbour.key();
		int levels = neighbourKey.level() - key.level();
		if (levels < 0) throw new IllegalArgumentException(
			"Neighbour " + neighbourKey + " is finer than " + key + "; concatenate rows instead");
		if (!TileKey.containing(neighbourKey.level(), firstX, firstZ).equals(neighbourKey)) {
			throw new IllegalArgumentException(neighbourKey + " does not border " + key + " at " + firstX + ", " + firstZ);
		}
		// Start at the neighbour cell containing the first outside block and walk along the edge.
		int cellBlocks = neighbourKey.cellBlocks();
		// Example: a level-0 tile at x = 1 with a level-1 north neighbour has firstX = 64 and
		// firstZ = -1. The neighbour spans x 0..127 and z -128..-1 with 2-block cells, so i0 = 32,
		// j0 = 63, and the row holds 32 samples.
		int i0 = (firstX - neighbourKey.minBlockX()) / cellBlocks;
		int j0 = (firstZ - neighbourKey.minBlockZ()) / cellBlocks;
		// A neighbour more than 6 levels coarser gives a zero-length row, which the constructor
		// rejects.
		short[] row = new short[ColumnTile.SIZE >> levels];
		for (int k = 0; k < row.length; k++) {
			int at = acrossX ? ColumnTile.index(i0 + k, j0) : ColumnTile.index(i0, j0 + k);
			row[k] = neighbour.surface(at);
		}
		return row;
	}

	private static void check(String edge, short[] values) {
		if (values == null) return;
		int n = values.length;
		// A bitCount of exactly 1 means a power of two.
		if (n < 1 || n > MAX_SAMPLES || Integer.bitCount(n) != 1) {
			throw new IllegalArgumentException(edge + " edge needs a power-of-two length in 1..32768, got " + n);
		}
	}
}
