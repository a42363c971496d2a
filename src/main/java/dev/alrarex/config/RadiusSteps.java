package dev.alrarex.config;

import java.util.ArrayList;
import java.util.List;

/**
 * The radius slider's value ladder: step width growing with distance.
 *
 * <p>The steps are 16 chunks apart up to {@link #FINE_UNTIL}, 64 apart up to {@link #MEDIUM_UNTIL},
 * and 256 apart from there to 4096.
 */
public final class RadiusSteps {
    /** Up to here the ladder steps 16 chunks. */
    static final int FINE_UNTIL = 512;

    /** Past here the ladder steps 256 chunks. */
    static final int MEDIUM_UNTIL = 1024;

    private static final int[] STEPS = build();

    private RadiusSteps() {}

    private static int[] build() {
        List<Integer> steps = new ArrayList<>();
        // 32 to 512 by 16 gives 31 steps, 576 to 1024 by 64 gives 8, and 1280 to 4096 by 256 gives
        // 12: 51 in all, indices 0 to 50.
        for (int r = 32; r <= FINE_UNTIL; r += 16) {
            steps.add(r);
        }
        // Each band starts one of its own steps past the previous band's end, so no radius appears
        // twice.
        for (int r = 576; r <= MEDIUM_UNTIL; r += 64) {
            steps.add(r);
        }
        for (int r = 1280; r <= 4096; r += 256) {
            steps.add(r);
        }
        return steps.stream().mapToInt(Integer::intValue).toArray();
    }

    /** The number of slider positions. */
    public static int count() {
        return STEPS.length;
    }

    /** The radius at a ladder index, clamped to the ladder. */
    public static int at(int index) {
        return STEPS[Math.clamp(index, 0, STEPS.length - 1)];
    }

    /** The index of the ladder step nearest a radius. */
    public static int nearest(int chunks) {
        int best = 0;
        for (int i = 1; i < STEPS.length; i++) {
            // Strict < sends ties to the lower step. For example, 40 maps to 32, not 48.
            if (Math.abs(STEPS[i] - chunks) < Math.abs(STEPS[best] - chunks)) {
                best = i;
            }
        }
        return best;
    }

    /** The slider's [0..1] position for a radius: index over last index, so the ends are exact. */
    public static double toFraction(int chunks) {
        // Example: 512 is index 30, so its fraction is 30/50 = 0.6.
        return nearest(chunks) / (double) (STEPS.length - 1);
    }

    /** The nearest ladder radius for a slider position. */
    public static int fromFraction(double fraction) {
        // Out-of-range fractions are clamped first. 0.6 × 50 rounds to index 30, which is 512.
        int index = (int) Math.round(Math.clamp(fraction, 0, 1) * (STEPS.length - 1));
        return STEPS[index];
    }

    /** The next ladder step above {@code chunks}, stepping exactly one index up. */
    public static int next(int chunks) {
        // Steps from the nearest ladder step, not from chunks itself. For an off-ladder 100, whose
        // nearest step is 96, next gives 112 and previous gives 80.
        return at(nearest(chunks) + 1);
    }

    /** The next ladder step below {@code chunks}, stepping exactly one index down. */
    public static int previous(int chunks) {
        return at(nearest(chunks) - 1);
    }
}
