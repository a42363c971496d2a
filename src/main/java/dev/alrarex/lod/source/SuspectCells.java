package dev.alrarex.lod.source;

import java.util.Arrays;

/**
 * Finds cells whose height disagrees with their 3x3 neighbourhood: a cell is suspect once it differs from the median of
 * its neighbours by more than the caller's threshold. Cells with fewer than 3 neighbours can't be judged and are kept.
 */
public final class SuspectCells {
	private SuspectCells() {
	}

	/** Returns the linear ({@code z * count + x}) indices of the suspect cells of a {@code count}x{@code count} grid. */
	public static int[] find(short[] heights, int count, int threshold) {
		// Sized for the worst case, where every cell is suspect. heights must hold at least count
		// * count values.
		int[] found = new int[heights.length];
		int n = 0;
		// Scratch buffer for the up to 8 neighbour heights.
		int[] neighbours = new int[8];
		for (int k = 0; k < count; k++) {
			for (int i = 0; i < count; i++) {
				int m = 0;
				for (int dz = -1; dz <= 1; dz++) {
					for (int dx = -1; dx <= 1; dx++) {
						int ni = i + dx, nk = k + dz;
						if ((dx | dz) != 0 && ni >= 0 && nk >= 0 && ni < count && nk < count) {
							neighbours[m++] = heights[nk * count + ni];
						}
					}
				}
				// Corners have 3 neighbours once count is 2 or more, so this skips cells only when
				// count is 1.
				if (m < 3) {
					// Too few neighbours to judge.
					continue;
				}
				Arrays.sort(neighbours, 0, m);
				// Even counts average the two middle values with integer division: 3 and 4 give 3.
				// Interior cells have 8 neighbours, edge cells 5.
				int median = (m & 1) == 1 ? neighbours[m / 2] : (neighbours[m / 2 - 1] + neighbours[m / 2]) / 2;
				// Strictly greater: a difference equal to threshold is not suspect.
				if (Math.abs(heights[k * count + i] - median) > threshold) {
					found[n++] = k * count + i;
				}
			}
		}
		return Arrays.copyOf(found, n);
	}
}
