package dev.alrarex.render.metal;

import dev.alrarex.VoxelClient;

/**
 * Development-only failure injection, kept out of {@link MetalLodRenderer}.
 */
final class DevFailure {
    private DevFailure() {}

    /**
     * The failure delay in seconds named by {@code -Dalrarex.devFailMetal}, or 0 when unset.
     * Anything non-finite or non-numeric is logged and yields 0; negative values clamp to 0.
     */
    static double seconds(final String value) {
        if (value == null || value.isBlank()) return 0.0;

        final double seconds;
        try {
            seconds = Double.parseDouble(value.trim());
        } catch (final NumberFormatException error) {
            VoxelClient.LOGGER.warn("Ignoring -Dalrarex.devFailMetal={}: not a number of seconds;"
                    + " no failure is injected", value);
            return 0.0;
        }

        // parseDouble accepts "NaN" and "Infinity", and values such as "1e400" overflow to
        // infinity, so these reach this check instead of the catch.
        if (Double.isNaN(seconds) || Double.isInfinite(seconds)) {
            VoxelClient.LOGGER.warn("Ignoring -Dalrarex.devFailMetal={}: not a finite number of"
                    + " seconds; no failure is injected", value);
            return 0.0;
        }

        // A negative delay such as -5 yields 0, the same as unset.
        return Math.max(0.0, seconds);
    }
}
