package dev.alrarex.lod.source;

/**
 * Floor search over a column of density corners: samples corners in windows and steps from a
 * start corner to the highest positive corner, placing the floor at its crossing.
 */
public final class CornerFloorSearch {
  /** Fills {@code into[firstCorner..lastCorner]}; corner {@code i} lives at {@code bottom + i * cellHeight}. */
  @FunctionalInterface
  public interface Sampler {
    void sample(int firstCorner, int lastCorner, float[] into);
  }

  private final int bottom;
  private final int cellHeight;
  private final int corners;
  private final int minY;
  private final float[] values;

  // per-call state, set up by floor()
  private Sampler sampler;
  /**
   * low > high marks an empty sampled range. The sampled corners always form one contiguous run
   * low..high.
   */
  private int window, low, high, sampled;

  public CornerFloorSearch(int bottom, int cellHeight, int corners, int minY) {
    this.bottom = bottom;
    this.cellHeight = cellHeight;
    this.corners = corners;
    this.minY = minY;
    this.values = new float[corners];
  }

  public int topCorner() {
    return corners - 1;
  }

  /** The corner cell holding {@code blockY}, clamped to the corner range. */
  public int cornerOf(int blockY) {
    // floorDiv keeps ys below bottom negative so they clamp to 0. With bottom = -64 and cellHeight
    // = 8, blockY = -65 gives -1, then 0.
    return Math.clamp(Math.floorDiv(blockY - bottom, cellHeight), 0, corners - 1);
  }

  /** Corners read since the last {@link #floor}. */
  public int sampledCorners() {
    return sampled;
  }

  /**
   * Steps up from {@code from} while the corner is positive (returning the top corner's floor if it
   * is reached), then down to the highest positive corner below and returns its floor plus the
   * crossing offset to the corner above. Returns {@code minY} when no corner below is positive.
   */
  public int floor(Sampler sampler, int from, int window) {
    this.sampler = sampler;
    this.window = Math.max(1, window);
    this.low = 1;
    this.high = 0;
    this.sampled = 0;
    int c = Math.clamp(from, 0, corners - 1);
    while (value(c) > 0) {
      // Every corner up to the top is positive, so the floor sits one above the top corner.
      if (c == corners - 1) return bottom + c * cellHeight + 1;
      c++;
    }
    for (int d = c - 1; d >= 0; d--) {
      float lower = value(d);
      // value(d + 1) is already inside the sampled range, so it costs no read.
      if (lower > 0) return bottom + d * cellHeight + 1 + DensityCrossing.offsetLinear(lower, value(d + 1), cellHeight);
    }
    return minY;
  }

  /**
   * Highest of the already known neighbour heights: the previous cell in this row and the up to
   * three cells of the previous row.
   */
  public static int neighbourSeed(short[] heights, int side, int cx, int cz) {
    // With cx = cz = 0 there is no neighbour and the result stays Integer.MIN_VALUE.
    int seed = Integer.MIN_VALUE;
    if (cx > 0) seed = Math.max(seed, heights[cz * side + cx - 1]);
    if (cz > 0) for (int dx = -1; dx <= 1; dx++)
      if (cx + dx >= 0 && cx + dx < side) seed = Math.max(seed, heights[(cz - 1) * side + cx + dx]);
    return seed;
  }

  /** Value of corner {@code c}, widening the sampled range by a window when {@code c} lies outside it. */
  private float value(int c) {
    if (low > high) {
      // Windows end at c and reach downwards, the way the search mostly moves.
      low = Math.max(0, c - window + 1);
      high = c;
      fill(low, high);
    } else if (c < low) {
      int from = Math.max(0, c - window + 1);
      fill(from, low - 1);
      low = from;
    } else if (c > high) {
      // Upward growth reads at least window corners: high = 5, window = 4 and c = 6 fills 6..9.
      int to = Math.min(corners - 1, Math.max(c, high + window));
      fill(high + 1, to);
      high = to;
    }
    return values[c];
  }

  private void fill(int from, int to) {
    sampler.sample(from, to, values);
    sampled += to - from + 1;
  }
}
