package dev.alrarex.dev;

import java.util.Locale;

/**
 * The resolved warmup policy for a dev-bench run.
 *
 * <p>Spec grammar (the {@code benchWarmup} property):
 * <ul>
 *   <li>blank / {@code covered}: covered warmup with the default settle time, bounded by the maximum.
 *   <li>{@code covered+S}: covered warmup with a settle time of S seconds.
 *   <li>{@code N}: a fixed warmup of exactly N seconds.
 * </ul>
 */
record BenchWarmup(boolean covered, int fixedSeconds, int settleSeconds, int maxSeconds) {

    /** Default settle time for a covered warmup. */
    static final int DEFAULT_SETTLE_SECONDS = 5;

    /** Default upper bound for a covered wait. */
    static final int DEFAULT_MAX_SECONDS = 240;

    /** Minimum wait before the first pose. */
    static final int FIRST_POSE_MIN_SECONDS = 10;

    /** Minimum wait before each later pose. */
    static final int NEXT_POSE_MIN_SECONDS = 3;

    static final BenchWarmup DEFAULT =
            new BenchWarmup(true, 0, DEFAULT_SETTLE_SECONDS, DEFAULT_MAX_SECONDS);

    BenchWarmup {
        if (fixedSeconds < 0 || settleSeconds < 0 || maxSeconds < 1) {
            throw new IllegalArgumentException("benchWarmup seconds must be >= 0 and the maximum >= 1");
        }
    }

    static BenchWarmup parse(String spec, int maxSeconds) {
        // Null counts as blank; case and surrounding whitespace are ignored, so " Covered+7 "
        // gives a settle of 7 seconds.
        String canonical = spec == null ? "" : spec.trim().toLowerCase(java.util.Locale.ROOT);
        if (canonical.isEmpty() || canonical.equals("covered")) {
            return new BenchWarmup(true, 0, DEFAULT_SETTLE_SECONDS, maxSeconds);
        } else if (canonical.startsWith("covered+")) {
            // The raw spec is passed only for the error message. "covered+" with nothing after it
            // is rejected.
            int settle = seconds(canonical.substring("covered+".length()), spec);
            return new BenchWarmup(true, 0, settle, maxSeconds);
        }
        // Bare number selects the fixed mode; anything else is rejected by seconds().
        return new BenchWarmup(false, seconds(canonical, spec), 0, maxSeconds);
    }

    private static int seconds(String digits, String spec) {
        // One to four digits means no sign and at most 9999, so parseInt cannot overflow.
        if (!digits.matches("\\d{1,4}")) {
            throw new IllegalArgumentException("benchWarmup must be covered, covered+S or whole seconds, got '"
                    + spec + "'");
        }
        return Integer.parseInt(digits);
    }

    /** The minimum wait for the nth pose: the first pose waits longer than the later ones. */
    int minSeconds(int poseIndex) {
        // Any index other than 0, including a negative one, gets the later-pose minimum.
        return poseIndex == 0 ? FIRST_POSE_MIN_SECONDS : NEXT_POSE_MIN_SECONDS;
    }

    /** Worst-case warmup duration: maximum plus settle when covered, otherwise the fixed time. */
    int worstCaseSeconds() {
        // The default policy gives 240 + 5 = 245 seconds; fixed 30 gives 30. Pose minimums are not
        // included.
        return covered ? maxSeconds + settleSeconds : fixedSeconds;
    }

    String describe() {
        return covered ? "covered+" + settleSeconds : String.valueOf(fixedSeconds);
    }
}
