package dev.alrarex.dev;

import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * Dev-only automation configuration, read from {@code -Dalrarex.*} JVM properties.
 */
record DevFlags(boolean captureOnce, boolean exitAfterCapture, // close the game after the screenshot
        int exitAfterSeconds, // watchdog / deliberate shutdown; 0 = run indefinitely (play)
        /** Seconds to measure per pose; 0 = ordinary play, no benchmarking. */
        int benchSeconds, BenchWarmup benchWarmup, double benchYawDegPerSec,
        /** Single position to measure at; null = join position. */
        BenchPos benchPos,
        /** Several poses to measure in one run. */
        List<BenchPose> benchPoses,
        /** GPU timer-query breakdown; on unless set to false. */
        boolean benchGpuTimer) {

    /** Prefix of every property name. */
    static final String PREFIX = "alrarex.";
    /** Turntable rate used unless {@code benchYaw} is set. */
    static final double DEFAULT_YAW_DEG_PER_SEC = 20.0;
    /** Slack the benchmark watchdog gives over the schedule. */
    static final int BENCH_WATCHDOG_SLACK_SECONDS = 300;
    /** Watchdog for runs that promised a capture and an exit. */
    static final int CAPTURE_WATCHDOG_SECONDS = 300;

    /** An absolute position to measure at. */
    record BenchPos(double x, double y, double z) {
        /**
         * "120, 64, -48" gives (120.0, 64.0, -48.0); split drops trailing empties, so "1,2," has
         * two parts and is rejected.
         */
        static BenchPos parse(final String line) {
            final String[] p = line.split(",");
            if (p.length != 3) {
                throw new IllegalArgumentException("benchPos must be x,y,z, got '" + line + "'");
            }
            try {
                final BenchPos pos = new BenchPos(Double.parseDouble(p[0].trim()),
                        Double.parseDouble(p[1].trim()), Double.parseDouble(p[2].trim()));
                // parseDouble accepts "NaN" and "Infinity", so finiteness is checked separately.
                if (!Double.isFinite(pos.x) || !Double.isFinite(pos.y) || !Double.isFinite(pos.z)) {
                    throw new IllegalArgumentException("benchPos must be finite, got '" + line + "'");
                }
                return pos;
            } catch (final NumberFormatException error) {
                // Only parse errors land here; the finiteness exception above is not a
                // NumberFormatException and passes through unchanged.
                throw new IllegalArgumentException("benchPos must be x,y,z numbers, got '" + line + "'", error);
            }
        }
    }

    static DevFlags fromSystemProperties() {
        // Callers use bare names; the prefix is added only here.
        return parse(name -> System.getProperty(PREFIX + name));
    }

    /**
     * Parse the property names. Missing or blank -> defaults; a present but unparsable value
     * throws rather than silently running unflagged.
     */
    static DevFlags parse(final Function<String, String> property) {
        // Read first because it also switches captureOnce on below.
        final boolean exitAfterCapture = bool(property, "exitAfterCapture");
        final String benchPosOneLine = property.apply("benchPos");
        final List<BenchPose> benchPoses = BenchPose.parseList(property.apply("benchPoses"));
        // Rejected only when both are given; a blank benchPos beside a pose list is allowed.
        if (!benchPoses.isEmpty() && benchPosOneLine != null && !benchPosOneLine.isBlank()) {
            throw new IllegalArgumentException(
                    "benchPos and benchPoses exclude each other: put the position into benchPoses");
        }
        // exitAfterCapture implies captureOnce, so a run that promises an exit also captures.
        return new DevFlags(
                bool(property, "captureOnce") || exitAfterCapture,
                exitAfterCapture,
                integer(property, "exitAfterSeconds", 0),
                integer(property, "benchSeconds", 0),
                BenchWarmup.parse(property.apply("benchWarmup"), integer(property, "benchWarmupMax", BenchWarmup.DEFAULT_MAX_SECONDS)),
                decimal(property, "benchYaw", DEFAULT_YAW_DEG_PER_SEC),
                // a blank benchPos counts as unset
                benchPosOneLine == null || benchPosOneLine.isBlank() ? null : BenchPos.parse(benchPosOneLine),
                benchPoses,
                // unset leaves the timer on
                property.apply("benchGpuTimer") == null || property.apply("benchGpuTimer").isBlank()
                        || bool(property, "benchGpuTimer"));
    }

    boolean benchmark() {
        return benchSeconds > 0;
    }

    /** Poses to measure: explicit plan, else one legacy pose with its defaults. */
    List<BenchPose> poses() {
        if (!benchPoses.isEmpty()) {
            return benchPoses;
        }
        if (benchPos != null) {
            // Single position, labeled "benchPos".
            return List.of(new BenchPose("benchPos", benchPos, null, null));
        }
        return List.of(new BenchPose("join", null, null, null));
    }

    /** Whether an explicit pose list was given. */
    boolean multiPose() {
        return !benchPoses.isEmpty();
    }

    boolean automated() {
        // captureOnce alone counts as automated even though it gets no watchdog.
        return captureOnce || exitAfterSeconds > 0 || benchmark();
    }

    /**
     * Seconds the watchdog gives this run, or 0 for no watchdog. An explicit
     * {@code exitAfterSeconds} IS the watchdog and counts as a normal stop; a benchmark or
     * {@code exitAfterCapture} gets the exit-code-3 failure behavior.
     */
    int watchdogSeconds() {
        if (exitAfterSeconds > 0) {
            return exitAfterSeconds;
        }
        if (benchmark()) {
            // For example 3 poses, a worst-case warmup of 240 s and benchSeconds 30 give 3 × 270 +
            // 300 = 1110 s.
            return poses().size() * (benchWarmup.worstCaseSeconds() + benchSeconds)
                    + BENCH_WATCHDOG_SLACK_SECONDS;
        }
        // Only reached with both exitAfterSeconds and benchSeconds at 0.
        if (exitAfterCapture) {
            return CAPTURE_WATCHDOG_SECONDS;
        }
        return 0; // captureOnce auto-screenshots without closing: a window to inspect, not a run to bound
    }

    /** Whether the watchdog firing means the automated run failed (exit code 3) or was merely observed. */
    boolean watchdogMeansFailure() {
        return benchmark() || exitAfterCapture;
    }

    private static boolean bool(final Function<String, String> property, final String name) {
        final String value = property.apply(name);
        // Missing or blank reads as false.
        if (value == null || value.isBlank()) {
            return false;
        }
        // Trimmed and case-insensitive: " TRUE " is true; "yes" or "1" throws.
        return switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            default -> throw new IllegalArgumentException(name + " must be true or false, got '" + value + "'");
        };
    }

    /** Returns {@code fallback} when unset; a present-but-unparsable or negative value throws. */
    private static int integer(final Function<String, String> property,
                               final String name, final int fallback) {
        final String value = property.apply(name);
        if (value == null || value.isBlank()) {
            return fallback;
        }
        try {
            // An out-of-range number also fails here and gets the whole-number message.
            final int parsed = Integer.parseInt(value.trim());
            // Thrown inside the try, but only NumberFormatException is caught, so this message
            // survives.
            if (parsed < 0) {
                throw new IllegalArgumentException(name + " must be >= 0, got " + parsed);
            }
            return parsed;
        } catch (final NumberFormatException error) {
            throw new IllegalArgumentException(name + " must be a whole number, got '" + value + "'", error);
        }
    }

    /** Returns {@code fallback} when unset; a present-but-unparsable or non-finite value throws. */
    private static double decimal(final Function<String, String> property,
                                  final String name, final double fallback) {
        final String value = property.apply(name);
        if (value == null || value.isBlank()) {
            return fallback;
        }
        try {
            final double parsed = Double.parseDouble(value.trim());
            // Needed because parseDouble accepts "NaN" and "Infinity".
            if (!Double.isFinite(parsed)) {
                throw new IllegalArgumentException(name + " must be finite, got " + value);
            }
            return parsed;
        } catch (final NumberFormatException error) {
            throw new IllegalArgumentException(name + " must be a number, got '" + value + "'", error);
        }
    }
}
