package dev.alrarex.render.metalfx;

import dev.alrarex.VoxelClient;

import java.util.Locale;

/**
 * The dev render-scale flags, parsed once from system properties: -Dalrarex.metalFx (MetalFX spatial) or
 * -Dalrarex.vitrailScale (Vitrail's own upscale).
 */
public record MetalFxSettings(MetalFxSettings.Mode mode, int percent) {

    public enum Mode {
        OFF,
        VITRAIL,
        METALFX
    }

    /** Smallest accepted render scale, in percent. */
    static final int MIN_PERCENT = 25;

    private static final MetalFxSettings OFF = new MetalFxSettings(Mode.OFF, 100);
    private static MetalFxSettings current;

    /**
     * Parsed once and cached, including OFF after a bad flag, so later calls never re-read the
     * properties.
     */
    public static synchronized MetalFxSettings get() {
        if (current == null) {
            try {
                current = parse(System.getProperty("alrarex.metalFx"),
                        System.getProperty("alrarex.vitrailScale"));
            } catch (IllegalArgumentException error) {
                // A bad dev flag is logged and ignored instead of crashing the game.
                VoxelClient.LOGGER.error("MetalFX flags ignored: {}", error.getMessage());
                current = OFF;
            }
        }
        return current;
    }

    /** Setting both flags is an error; a value is a render scale in 0.25..0.99, with 0 or 1 meaning off. */
    static MetalFxSettings parse(String metalFx, String vitrailScale) {
        int metal = percent("metalFx", metalFx);
        int vitrail = percent("vitrailScale", vitrailScale);
        if (metal > 0 && vitrail > 0) {
            throw new IllegalArgumentException("set only one of -Dalrarex.metalFx and -Dalrarex.vitrailScale");
        }
        if (metal > 0) {
            return new MetalFxSettings(Mode.METALFX, metal);
        }
        if (vitrail > 0) {
            return new MetalFxSettings(Mode.VITRAIL, vitrail);
        }
        return OFF;
    }

    private static int percent(String flag, String text) {
        // A missing or blank flag means off.
        if (text == null || text.isBlank()) {
            return 0;
        }

        double scale;
        try {
            scale = Double.parseDouble(text.trim());
        } catch (NumberFormatException error) {
            throw new IllegalArgumentException("-Dalrarex." + flag + " must be a number, got '" + text + "'");
        }
        // Only exactly 0 or 1 mean off; 1.0 would otherwise round to 100 and be rejected.
        if (scale == 0.0 || scale == 1.0) {
            return 0; // Explicitly off, same as leaving it out.
        }

        // Example: 0.5 gives 50; 0.999 rounds to 100 and 0.2 to 20, and both are rejected.
        // Infinity rounds to Long.MAX_VALUE, which casts to -1.
        int percent = (int) Math.round(scale * 100.0);
        if (!Double.isFinite(scale) || percent < MIN_PERCENT || percent >= 100) {
            throw new IllegalArgumentException(String.format(Locale.ROOT,
                    "-Dalrarex.%s must be a render scale from 0.25 to 0.99 (or 1 for off), got '%s'", flag, text));
        }
        return percent;
    }

    public boolean scaled() {
        return mode != Mode.OFF;
    }

    public boolean metalFx() {
        return mode == Mode.METALFX;
    }
}
