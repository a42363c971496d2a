package dev.alrarex.lod;

import java.util.Arrays;
import java.util.function.IntPredicate;

/**
 * A column surface tile: six parallel 64x64 arrays over cell slots {@code z * 64 + x}.
 * {@code NO_*} marks a cell without.
 */
public final class ColumnTile {
	public static final int SIZE = 64;
	public static final int CELLS = SIZE * SIZE;
	/**
	 * Short.MIN_VALUE (-32768) is the shared "absent" marker for every Y array, so a real height
	 * can never take that value.
	 */
	public static final short NO_SURFACE = Short.MIN_VALUE;
	public static final short NO_WATER = Short.MIN_VALUE;
	public static final short NO_GAP = Short.MIN_VALUE;

	/** Capture records at most this many middle runs per cell. */
	public static final int MAX_MIDDLES = 2;

	private final TileKey key;
	private final int minY;
	private final short[] surface;
	private final short[] water;
	private final int[] surfaceColor;
	private final int[] waterColor;
	private final byte[] material;
	private final byte[] light;

	private final Runs runs;
	private final Walls walls;
	private final Tops tops;
	private final BeaconBeams beams;
	private final Ceiling ceiling;

	private final TileSource source;
	private final long generation;

	/**
	 * Per-cell lower-run data: the gap bottom, the ground beneath it with its color, material and
	 * light, plus the optional middle runs.
	 */
	public record Runs(short[] bottom, short[] ground, int[] groundColor, byte[] groundMaterial, byte[] groundLight,
			Middles middles) {
		public Runs(short[] bottom, short[] ground, int[] groundColor, byte[] groundMaterial, byte[] groundLight,
				Middles middles) {
			// The arrays are stored as given, not copied, so later writes by the caller show
			// through the record.
			if (bottom.length != CELLS || ground.length != CELLS || groundColor.length != CELLS
					|| groundMaterial.length != CELLS || groundLight.length != CELLS)
				throw new IllegalArgumentException("Run arrays must have " + CELLS + " cells");
			if (middles != null && middles.cells() != CELLS)
				throw new IllegalArgumentException(
						"Middle runs over " + middles.cells() + " cells, not " + CELLS);

			this.bottom = bottom;
			this.ground = ground;
			this.groundColor = groundColor;
			this.groundMaterial = groundMaterial;
			this.groundLight = groundLight;
			this.middles = middles;
		}

		/** The all-{@code NO_GAP} runs of a tile with no captured cavities. */
		public static Runs allOneRun() {
			// Both bottom and ground are NO_GAP, so hasGap is false for every cell. Colors,
			// materials and lights are all 0, and there are no middles.
			short[] bottom = new short[CELLS];
			short[] ground = new short[CELLS];
			Arrays.fill(bottom, NO_GAP);
			Arrays.fill(ground, NO_GAP);

			return new Runs(bottom, ground, new int[CELLS], new byte[CELLS], new byte[CELLS], null);
		}

		/** Cells that captured a cavity below their top surface. */
		public int splitCells() {
			int count = 0;
			for (short gap : bottom)
				if (gap != NO_GAP) count++;

			return count;
		}

		public Runs withMiddles(Middles newMiddles) {
			// The same instance returns this, so no new record is allocated.
			return newMiddles == middles ? this : new Runs(bottom, ground, groundColor, groundMaterial,
					groundLight, newMiddles);
		}

		/** The cell slot's middle-run count (0 when none captured). */
		public int middleCount(int slot) {
			return middles == null ? 0 : middles.count(slot);
		}

		/**
		 * The light under the top run: the cell's first middle run's light when it has one, else
		 * the ground light.
		 */
		public byte lightUnderTop(int slot) {
			// The first middle run sits directly under the top run, so its light takes precedence
			// over the ground light.
			return middles != null && middles.count(slot) > 0
					? middles.light()[middles.first(slot)]
					: groundLight[slot];
		}
	}

	/**
	 * A column's captured middle runs: flat parallel arrays indexed by
	 * {@code run = start[cell] + k}, with {@code start} as the per-cell offset index.
	 */
	public record Middles(short[] start, short[] top, short[] bottom, int[] color, byte[] material, byte[] light) {
		public Middles(short[] start, short[] top, short[] bottom, int[] color, byte[] material, byte[] light) {
			// The index must start at 0, and every cell's count must lie in 0..MAX_MIDDLES. The
			// last entry is the run total, and each run array must have exactly that length. For
			// example, start {0, 2, 2, 3} means 3 cells with counts 2, 0 and 1, and arrays of
			// length 3.
			if (start.length < 2 || start[0] != 0)
				throw new IllegalArgumentException("Bad middle-run index");

			int n = start[start.length - 1];
			for (int i = 0; i + 1 < start.length; i++) {
				int count = start[i + 1] - start[i];
				if (count < 0 || count > MAX_MIDDLES)
					throw new IllegalArgumentException(count + " middle runs in cell " + i);
			}
			if (top.length != n || bottom.length != n || color.length != n
					|| material.length != n || light.length != n)
				throw new IllegalArgumentException("Middle-run arrays must have " + n + " entries");

			this.start = start;
			this.top = top;
			this.bottom = bottom;
			this.color = color;
			this.material = material;
			this.light = light;
		}

		public int cells() {
			return start.length - 1;
		}

		public int size() {
			return start[start.length - 1];
		}

		/** The cell slot's middle-run count. */
		public int count(int slot) {
			return start[slot + 1] - start[slot];
		}

		/** The cell slot's first run index; {@code first(slot) + k} walks its runs. */
		public int first(int slot) {
			return start[slot];
		}

		/** Cells with at least one middle run. */
		public int cellsWithRuns() {
			int cells = 0;
			for (int i = 0; i + 1 < start.length; i++)
				if (start[i + 1] > start[i]) cells++;

			return cells;
		}

		/**
		 * Merges two captures by per-cell whole contribution: cells in {@code fromB} take {@code b}'s
		 * middles wholesale, every other cell keeps {@code a}'s.
		 */
		public static Middles select(int cells, Middles a, Middles b, IntPredicate fromB) {
			// Both inputs null gives null. Each non-null input must cover at least cells cells,
			// because start[i + 1] is read for every i.
			if (a == null && b == null) return null;

			Builder out = new Builder(cells);
			for (int i = 0; i < cells; i++) {
				Middles from = fromB.test(i) ? b : a;
				// A cell whose chosen source is null ends with no middles, even if the other
				// source had some.
				if (from == null) continue;

				for (int k = from.start[i], end = from.start[i + 1]; k < end; k++)
					out.add(i, from.top[k], from.bottom[k], from.color[k], from.material[k],
							from.light[k]);
			}

			return out.build();
		}

		/** Accumulates middle runs cell-by-cell. */
		public static final class Builder {
			private final short[] start;
			private short[] top = new short[16];
			private short[] bottom = new short[16];
			private int[] color = new int[16];
			private byte[] material = new byte[16];
			private byte[] light = new byte[16];
			private int size;
			private int nextCell;

			public Builder(int cells) {
				// Offsets are kept as shorts. The largest total is 4096 cells * MAX_MIDDLES = 8192
				// runs, which fits below 32767.
				this.start = new short[cells + 1];
			}

			/** Adds a run to a cell; cells must come in non-decreasing order. */
			public Builder add(int slot, int top, int bottom, int color, byte material, byte light) {
				// The same cell may be added again, because after a call for slot s, nextCell is s
				// + 1. An earlier cell is rejected, and so is a slot at or past the cell count.
				// The fill that follows writes the current size into every skipped cell's start,
				// so those cells get a count of 0.
				if (slot + 1 < nextCell || slot >= start.length - 1)
					throw new IllegalArgumentException("Middle runs out of cell order at " + slot);

				while (nextCell <= slot) start[nextCell++] = (short) size;

				// Capacity starts at 16 and doubles, so the grown size is never 0.
				if (size == this.top.length) {
					int grown = size * 2;
					this.top = Arrays.copyOf(this.top, grown);
					this.bottom = Arrays.copyOf(this.bottom, grown);
					this.color = Arrays.copyOf(this.color, grown);
					this.material = Arrays.copyOf(this.material, grown);
					this.light = Arrays.copyOf(this.light, grown);
				}

				// Ints outside the short range wrap when they are cast.
				this.top[size] = (short) top;
				this.bottom[size] = (short) bottom;
				this.color[size] = color;
				this.material[size] = material;
				this.light[size] = light;
				size++;

				// The count includes the run just stored, so with MAX_MIDDLES = 2 the third run in
				// one cell throws. The run is already appended at that point.
				if (size - start[slot] > MAX_MIDDLES)
					throw new IllegalArgumentException("Too many middle runs in cell " + slot);

				return this;
			}

			public boolean isEmpty() {
				return size == 0;
			}

			/** The frozen runs, or null when none were added. */
			public Middles build() {
				// An empty builder yields null rather than an empty Middles. So select can return
				// null even when a or b is non-null, if no chosen cell had runs.
				if (size == 0) return null;

				while (nextCell < start.length) start[nextCell++] = (short) size;

				return new Middles(start, Arrays.copyOf(top, size), Arrays.copyOf(bottom, size),
						Arrays.copyOf(color, size),
						Arrays.copyOf(material, size), Arrays.copyOf(light, size));
			}
		}
	}

	/**
	 * A column's side profile: side color, the sub-surface rock and the rock underside, each with
	 * color, material and depth. A depth of 0 means nothing.
	 */
	public record Walls(int[] sideColor, int[] subColor, byte[] subMaterial, byte[] subDepth,
			int[] rockColor, byte[] rockMaterial, byte[] rockDepth) {
		public Walls(int[] sideColor, int[] subColor, byte[] subMaterial, byte[] subDepth,
				int[] rockColor, byte[] rockMaterial, byte[] rockDepth) {
			if (sideColor.length != CELLS || subColor.length != CELLS || subMaterial.length != CELLS
					|| subDepth.length != CELLS || rockColor.length != CELLS
					|| rockMaterial.length != CELLS || rockDepth.length != CELLS)
				throw new IllegalArgumentException("Wall arrays must have " + CELLS + " cells");

			this.sideColor = sideColor;
			this.subColor = subColor;
			this.subMaterial = subMaterial;
			this.subDepth = subDepth;
			this.rockColor = rockColor;
			this.rockMaterial = rockMaterial;
			this.rockDepth = rockDepth;
		}

		public static Walls empty() {
			return new Walls(new int[CELLS], new int[CELLS], new byte[CELLS], new byte[CELLS],
					new int[CELLS], new byte[CELLS], new byte[CELLS]);
		}

		/** Overwrites one cell's wall data with another's. */
		public void copy(Walls source, int from, int to) {
			sideColor[to] = source.sideColor[from];
			subColor[to] = source.subColor[from];
			subMaterial[to] = source.subMaterial[from];
			subDepth[to] = source.subDepth[from];
			rockColor[to] = source.rockColor[from];
			rockMaterial[to] = source.rockMaterial[from];
			rockDepth[to] = source.rockDepth[from];
		}

		/** Overwrites {@code count} cells' wall data with another's. */
		public void copyRange(Walls source, int from, int to, int count) {
			// System.arraycopy copies correctly even when source is this Walls and the ranges
			// overlap.
			System.arraycopy(source.sideColor, from, sideColor, to, count);
			System.arraycopy(source.subColor, from, subColor, to, count);
			System.arraycopy(source.subMaterial, from, subMaterial, to, count);
			System.arraycopy(source.subDepth, from, subDepth, to, count);
			System.arraycopy(source.rockColor, from, rockColor, to, count);
			System.arraycopy(source.rockMaterial, from, rockMaterial, to, count);
			System.arraycopy(source.rockDepth, from, rockDepth, to, count);
		}

		/**
		 * The arrays are cloned, unlike copy(source, from, to) and copyRange, which write into
		 * this instance in place.
		 */
		public Walls copy() {
			return new Walls(sideColor.clone(), subColor.clone(), subMaterial.clone(),
					subDepth.clone(), rockColor.clone(), rockMaterial.clone(), rockDepth.clone());
		}

		/**
		 * Only the sub-surface depth decides this; the rock and side values are not consulted.
		 */
		public boolean has(int slot) {
			return subDepth[slot] != 0;
		}
	}

	/**
	 * Fluid surface tops: where a column's top renders as a fluid instead of the column's own
	 * surface block. {@code color == 0} means "not a fluid top"; then the tile's
	 * {@code surfaceColor}/{@code material} are the column's own surface.
	 */
	public record Tops(int[] color, byte[] material) {
		public Tops(int[] color, byte[] material) {
			if (color.length != CELLS || material.length != CELLS)
				throw new IllegalArgumentException("Top arrays must have " + CELLS + " cells");

			this.color = color;
			this.material = material;
		}

		public static Tops empty() {
			return new Tops(new int[CELLS], new byte[CELLS]);
		}

		public boolean has(int slot) {
			return color[slot] != 0;
		}

		public int count() {
			int n = 0;
			// Only cells with a nonzero fluid color are counted.
			for (int c : color) if (c != 0) n++;

			return n;
		}
	}

	/** The column's overhead cover per cell, {@code NO_CEILING} where none. */
	public record Ceiling(short[] y, int[] color, byte[] material, byte[] light) {
		public static final short NO_CEILING = Short.MIN_VALUE;

		public Ceiling(short[] y, int[] color, byte[] material, byte[] light) {
			if (y.length != CELLS || color.length != CELLS || material.length != CELLS
					|| light.length != CELLS)
				throw new IllegalArgumentException("Ceiling arrays must have " + CELLS + " cells");

			this.y = y;
			this.color = color;
			this.material = material;
			this.light = light;
		}

		public static Ceiling empty() {
			short[] y = new short[CELLS];
			Arrays.fill(y, NO_CEILING);

			return new Ceiling(y, new int[CELLS], new byte[CELLS], new byte[CELLS]);
		}

		public boolean has(int slot) {
			return y[slot] != NO_CEILING;
		}

		public int count() {
			int n = 0;
			for (short face : y)
				if (face != NO_CEILING) n++;

			return n;
		}
	}

	/** Construction without runs. */
	public ColumnTile(TileKey key, int minY, short[] surface, short[] water, int[] surfaceColor,
			int[] waterColor, byte[] material, byte[] light, TileSource source, long generation) {
		// The shorter constructors fill in null runs, walls, tops and ceiling, and
		// BeaconBeams.NONE for beams.
		this(key, minY, surface, water, surfaceColor, waterColor, material, light, null, source,
				generation);
	}

	/** Construction without walls. */
	public ColumnTile(TileKey key, int minY, short[] surface, short[] water, int[] surfaceColor,
			int[] waterColor, byte[] material, byte[] light, Runs runs,
			TileSource source, long generation) {
		this(key, minY, surface, water, surfaceColor, waterColor, material, light, runs, null,
				source, generation);
	}

	/** Construction without tops. */
	public ColumnTile(TileKey key, int minY, short[] surface, short[] water, int[] surfaceColor,
			int[] waterColor, byte[] material, byte[] light, Runs runs, Walls walls,
			TileSource source, long generation) {
		this(key, minY, surface, water, surfaceColor, waterColor, material, light, runs, walls,
				null, source, generation);
	}

	/** Construction without beacon beams. */
	public ColumnTile(TileKey key, int minY, short[] surface, short[] water, int[] surfaceColor,
			int[] waterColor, byte[] material, byte[] light, Runs runs, Walls walls, Tops tops,
			TileSource source, long generation) {
		this(key, minY, surface, water, surfaceColor, waterColor, material, light, runs, walls, tops,
				BeaconBeams.NONE, source, generation);
	}

	/** Construction without ceilings. */
	public ColumnTile(TileKey key, int minY, short[] surface, short[] water, int[] surfaceColor,
			int[] waterColor, byte[] material, byte[] light, Runs runs, Walls walls, Tops tops,
			BeaconBeams beams, TileSource source, long generation) {
		this(key, minY, surface, water, surfaceColor, waterColor, material, light, runs, walls, tops,
				beams, null, source, generation);
	}

	/**
	 * @param surface top surface Y per cell slot, {@code NO_SURFACE} where absent
	 * @param water top water Y per cell slot, {@code NO_WATER} where absent
	 * @param surfaceColor argb of the captured top surface block
	 * @param waterColor argb of the captured top water block
	 * @param material material id per cell slot
	 * @param light light per cell slot
	 * @param runs the lower-run data, or {@code null}
	 * @param walls the cliff profile data, or {@code null} when not captured
	 */
	public ColumnTile(TileKey key, int minY, short[] surface, short[] water, int[] surfaceColor,
			int[] waterColor, byte[] material, byte[] light, Runs runs, Walls walls, Tops tops,
			BeaconBeams beams, Ceiling ceiling, TileSource source, long generation) {
		// Only the six top-level arrays are checked here. Runs, Walls, Tops and Ceiling check
		// their own lengths when they are built.
		if (surface.length != CELLS || water.length != CELLS || surfaceColor.length != CELLS
				|| waterColor.length != CELLS || material.length != CELLS || light.length != CELLS)
			throw new IllegalArgumentException("Column tile arrays must have " + CELLS + " cells");

		this.key = key;
		this.minY = minY;
		this.surface = surface;
		this.water = water;
		this.surfaceColor = surfaceColor;
		this.waterColor = waterColor;
		this.material = material;
		this.light = light;
		this.runs = runs;
		this.walls = walls;
		this.tops = tops;
		// Beams are the only part that must not be null; runs, walls, tops and ceiling may be
		// null.
		if (beams == null)
			throw new IllegalArgumentException("Beams of " + key + " are null; use BeaconBeams.NONE");
		// The number of beams inside key must equal the total number of beams, so any beam outside
		// the tile rejects the whole construction.
		if (!beams.isEmpty() && beams.inside(key).size() != beams.size())
			throw new IllegalArgumentException("A beam of " + key + " lies outside it: " + beams);
		this.beams = beams;
		this.ceiling = ceiling;
		this.source = source;
		this.generation = generation;
	}

	/**
	 * No bounds check is done. For example, x = 3 and z = 2 give slot 131. Inputs outside 0..63
	 * land on another cell or fall outside the arrays.
	 */
	public static int index(int x, int z) {
		return z * SIZE + x;
	}

	public TileKey key() {
		return key;
	}

	public int minY() {
		return minY;
	}

	public TileSource source() {
		return source;
	}

	public long generation() {
		return generation;
	}

	public short surface(int slot) {
		return surface[slot];
	}

	public short water(int slot) {
		return water[slot];
	}

	public int surfaceColor(int slot) {
		return surfaceColor[slot];
	}

	public int waterColor(int slot) {
		return waterColor[slot];
	}

	public byte material(int slot) {
		return material[slot];
	}

	public byte light(int slot) {
		return light[slot];
	}

	/** The captured cliff profile, or {@code null} when absent. */
	public Walls walls() {
		return walls;
	}

	/** The surface tops data, or {@code null} when absent. */
	public Tops tops() {
		return tops;
	}

	/** The beacon beams, {@link dev.alrarex.lod.BeaconBeams#NONE} when none. Never null. */
	public BeaconBeams beams() {
		return beams;
	}

	/** The overhead cover, or {@code null} when absent. */
	public Ceiling ceiling() {
		return ceiling;
	}

	/** A copy with another ceiling overlay (null to clear). */
	public ColumnTile withCeiling(Ceiling newCeiling) {
		if (newCeiling == ceiling) return this;

		return new ColumnTile(key, minY, surface, water, surfaceColor, waterColor, material, light,
				runs, walls, tops, beams, newCeiling, source, generation);
	}

	/** The surface render color: surface tops where a fluid tops the column, else the surface capture. */
	public int topColor(int slot) {
		// A fluid top is detected by color != 0. A fluid whose argb is exactly 0 therefore falls
		// back to the column's own surface color, and topMaterial uses the same test.
		return tops != null && tops.color[slot] != 0 ? tops.color[slot] : surfaceColor[slot];
	}

	public byte topMaterial(int slot) {
		return tops != null && tops.color[slot] != 0 ? tops.material[slot] : material[slot];
	}

	/** A copy with replaced runs and walls, same generation. */
	public ColumnTile with(Runs newRuns, Walls newWalls) {
		// The new tile reuses every array of this one, and the generation is unchanged.
		return new ColumnTile(key, minY, surface, water, surfaceColor, waterColor, material, light,
				newRuns, newWalls, tops, beams, ceiling, source, generation);
	}

	/** A copy with another beacon beam collection, same generation. */
	public ColumnTile withBeams(BeaconBeams newBeams) {
		if (newBeams == beams) return this;

		return new ColumnTile(key, minY, surface, water, surfaceColor, waterColor, material, light,
				runs, walls, tops, newBeams, ceiling, source, generation);
	}

	public Runs runs() {
		return runs;
	}

	/** Lower-run accessors; they return defaults when no runs were captured. */
	public short bottom(int slot) {
		// Without runs these accessors return NO_GAP for heights and 0 for color, material and
		// light.
		return runs == null ? NO_GAP : runs.bottom[slot];
	}

	public short ground(int slot) {
		return runs == null ? NO_GAP : runs.ground[slot];
	}

	public int groundColor(int slot) {
		return runs == null ? 0 : runs.groundColor[slot];
	}

	public byte groundMaterial(int slot) {
		return runs == null ? 0 : runs.groundMaterial[slot];
	}

	public byte groundLight(int slot) {
		return runs == null ? 0 : runs.groundLight[slot];
	}

	/** True when the cell slot holds a real captured cavity. */
	public boolean hasGap(int slot) {
		if (runs == null) return false;

		short gap = runs.bottom[slot];
		// A bottom value alone is not enough; the ground must lie strictly below it. splitCells
		// counts only bottom != NO_GAP, so it can exceed the number of cells where this returns
		// true.
		return gap != NO_GAP && runs.ground[slot] < gap;
	}

	/** The middle runs, or {@code null} when nothing was kept. */
	public Middles middles() {
		return runs == null ? null : runs.middles;
	}

	/** A copy with the middle runs stripped, keeping everything else. */
	public ColumnTile withoutMiddles() {
		// The result shares the bottom and ground arrays with this tile.
		if (runs == null || runs.middles == null) return this;

		return new ColumnTile(key, minY, surface, water, surfaceColor, waterColor, material, light,
				runs.withMiddles(null), walls, tops, beams, ceiling, source, generation);
	}

	/** The live internal arrays, not copies. */
	public short[] surfaceArray() {
		return surface;
	}

	public short[] waterArray() {
		return water;
	}

	public int[] surfaceColorArray() {
		return surfaceColor;
	}

	public int[] waterColorArray() {
		return waterColor;
	}

	public byte[] materialArray() {
		return material;
	}

	public byte[] lightArray() {
		return light;
	}
}
