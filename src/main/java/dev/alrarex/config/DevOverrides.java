/*
 * Reads developer switches through a lookup function (system properties by default) and validates
 * each one. Each accepted switch becomes a typed value keyed by a LodConfig field name, along with
 * the property text behind it under the same key. parse fills both maps in a fixed order through
 * the Parser record, logging and skipping bad input instead of throwing. apply later replays the
 * values onto a base config in that same order, and without drops one key into a new instance. The
 * lodSplit and raw lodDetail figures are kept outside the maps as doubles.
 */
package dev.alrarex.config;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Developer-only settings read from system properties and applied over a {@link LodConfig}.
 *
 * <p>{@code alrarex.noLod=true}<br>
 * {@code alrarex.lodRadius=N}<br>
 * {@code alrarex.lodDetail=pixels}<br>
 * {@code alrarex.lodSplit=pixels}<br>
 * {@code alrarex.noSavedImport=true}<br>
 * {@code alrarex.exactNoise=true} / {@code alrarex.noExactNoise=true}<br>
 * {@code alrarex.lodWorkers=N}<br>
 * {@code alrarex.lodMemoryGiB=N}<br>
 * {@code alrarex.lodMsaa=1|4}<br>
 * {@code alrarex.lodPrefilter=true} (ripple filter)<br>
 * {@code alrarex.chunkDissolve=true}<br>
 * {@code alrarex.lodDebugLevels=true} (tint levels)<br>
 * {@code alrarex.noHorizonCull=true} (turns horizon culling off)<br>
 * {@code alrarex.serverLods=true}<br>
 * {@code alrarex.generationSpeed=smooth|fast}<br>
 * {@code alrarex.exactTerrainDistance=512|...|8192|all}
 *
 * <p>Most values are "applied when present", but {@code alrarex.exactNoise=true} and
 * {@code alrarex.noExactNoise=true} are aliases, and the latter forces {@code exactGeneration=false}.
 */
public final class DevOverrides {

    /**
     * Prepended to every suffix that is looked up and to every recorded property text.
     */
    static final String PREFIX = "alrarex.";

    /** Smallest LOD radius, in chunks, that the lodRadius override accepts. */
    public static final int DEV_MIN_RADIUS_CHUNKS = 8;
    /**
     * lodDetail is clamped into this range rather than rejected, so 100 becomes 32.0 and 0.1
     * becomes 0.25.
     */
    static final double MIN_DETAIL = 0.25;
    static final double MAX_DETAIL = 32.0;
    /** Upper bound for the lodWorkers override. */
    static final int MAX_DEV_THREADS = 64;

    /**
     * Maps a LodConfig field name to a Boolean, Integer, Quality, GenerationSpeed or
     * ExactDistance; apply relies on its insertion order.
     */
    private final Map<String, Object> values;
    /**
     * Same keys as values, each holding text such as alrarex.lodRadius=64 for display.
     */
    private final Map<String, String> properties;
    /**
     * A positive finite lodSplit, or NaN.
     */
    private final double fixedSplit;
    /**
     * The clamped lodDetail, set only when it matched no named Quality; otherwise NaN.
     */
    private final double detailPixels;

    private DevOverrides(Map<String, Object> values, Map<String, String> properties, double fixedSplit,
                         double detailPixels) {
        this.values = values;
        this.properties = properties;
        this.fixedSplit = fixedSplit;
        this.detailPixels = detailPixels;
    }

    /**
     * No dev overrides are active.
     */
    public static DevOverrides none() {
        // With empty maps, apply returns its base unchanged.
        return new DevOverrides(Map.of(), Map.of(), Double.NaN, Double.NaN);
    }

    public static DevOverrides fromSystemProperties(Consumer<String> log) {
        // An absent property yields null, which every parser helper treats as not set.
        return parse(System::getProperty, log);
    }

    public static DevOverrides parse(Function<String, String> lookup, Consumer<String> log) {
        Map<String, Object> values = new LinkedHashMap<>();
        Map<String, String> properties = new LinkedHashMap<>();
        Parser parser = new Parser(lookup, log, values, properties);

        // Inverted: noLod=true stores enabled=false, and noLod=false stores enabled=true.
        parser.bool("noLod", "enabled", true);
        parser.integer("lodRadius", "radiusChunks", DEV_MIN_RADIUS_CHUNKS, 4096);

        // A lodDetail that matches a named quality stores that quality. Any other value stores
        // HIGH and keeps the figure here. For example, 100 clamps to 32.0; if ofCellPixels(32.0)
        // returns null, quality is HIGH and detailPixels is 32.0.
        double detail = Double.NaN;
        String rawDetail = parser.raw("lodDetail");
        if (rawDetail != null) {
            try {
                double value = Math.clamp(Double.parseDouble(rawDetail.trim()), MIN_DETAIL, MAX_DETAIL);
                LodConfig.Quality named = LodConfig.Quality.ofCellPixels(value);
                if (named != null) {
                    values.put("quality", named);
                } else {
                    detail = value;
                    values.put("quality", LodConfig.Quality.HIGH);
                }
                // Records the trimmed text as given, not the clamped value.
                properties.put("quality", PREFIX + "lodDetail=" + rawDetail.trim());
            } catch (NumberFormatException e) {
                log.accept("Ignoring -D" + PREFIX + "lodDetail=" + rawDetail + ": not a number");
            }
        }

        // A blank value or the literal NaN counts as unset without a log message. Non-finite or
        // non-positive values such as -2 or Infinity are logged and reset to NaN.
        double fixedSplit = Double.NaN;
        String rawSplit = parser.raw("lodSplit");
        if (rawSplit != null && !rawSplit.isBlank() && !"NaN".equals(rawSplit.trim())) {
            try {
                fixedSplit = Double.parseDouble(rawSplit.trim());
                if (!Double.isFinite(fixedSplit) || fixedSplit <= 0) {
                    log.accept("Ignoring -D" + PREFIX + "lodSplit=" + rawSplit + ": must be a positive number");
                    fixedSplit = Double.NaN;
                }
            } catch (NumberFormatException e) {
                log.accept("Ignoring -D" + PREFIX + "lodSplit=" + rawSplit + ": not a number");
            }
        }

        // noSavedImport=true stores useSavedChunks=false.
        parser.bool("noSavedImport", "useSavedChunks", true);
        // Only a case-insensitive true takes this path. Any other value, including false or empty,
        // falls through to exactNoise, and noExactNoise is then neither recorded nor logged.
        String noExactNoise = parser.raw("noExactNoise");
        if (noExactNoise != null && "true".equalsIgnoreCase(noExactNoise.trim())) {
            // noExactNoise=true wins over exactNoise when both are present.
            parser.put("exactGeneration", false, "noExactNoise", noExactNoise);
        } else {
            parser.bool("exactNoise", "exactGeneration", false);
        }
        // Integer ranges are inclusive; out-of-range values are logged and skipped, not clamped.
        parser.integer("lodWorkers", "generationThreads", 1, MAX_DEV_THREADS);
        parser.integer("lodMemoryGiB", "gpuMemoryGiB", LodConfig.MIN_GPU_MEMORY_GIB, LodConfig.MAX_GPU_MEMORY_GIB);

        // Only 1 or 4 are accepted after trimming, so 2 is logged and ignored.
        String msaa = parser.raw("lodMsaa");
        if (msaa != null) {
            switch (msaa.trim()) {
                case "1" -> parser.put("antiAliasing", false, "lodMsaa", msaa);
                case "4" -> parser.put("antiAliasing", true, "lodMsaa", msaa);
                default -> log.accept("Ignoring -D" + PREFIX + "lodMsaa=" + msaa + ": must be 1 or 4");
            }
        }
        parser.bool("lodPrefilter", "rippleFilter", false);
        parser.bool("chunkDissolve", "chunkDissolve", false);
        parser.bool("lodDebugLevels", "tintLevels", false);
        // Inverted: noHorizonCull=true stores horizonCulling=false.
        parser.bool("noHorizonCull", "horizonCulling", true);
        parser.bool("serverLods", "serverLods", false);

        // Matched case-insensitively; a blank value is ignored without a log message.
        String speed = parser.raw("generationSpeed");
        if (speed != null && !speed.isBlank()) {
            switch (speed.trim().toLowerCase(Locale.ROOT)) {
                case "smooth" -> parser.put("generationSpeed",
                        LodConfig.GenerationSpeed.SMOOTH, "generationSpeed", speed);
                case "fast" -> parser.put("generationSpeed",
                        LodConfig.GenerationSpeed.FAST, "generationSpeed", speed);
                default -> log.accept("Ignoring -D" + PREFIX + "generationSpeed=" + speed + ": must be smooth or fast");
            }
        }

        String exactDistance = parser.raw("exactTerrainDistance");
        if (exactDistance != null && !exactDistance.isBlank()) {
            // The untrimmed text is passed, and null means the id was not recognised.
            LodConfig.ExactDistance distance = LodConfig.ExactDistance.ofId(exactDistance);
            if (distance != null) {
                parser.put("exactTerrainDistance", distance, "exactTerrainDistance", exactDistance);
            } else {
                log.accept("Ignoring -D" + PREFIX + "exactTerrainDistance=" + exactDistance
                        + ": must be 512, 1024, 2048, 4096, 8192 or all");
            }
        }

        // Unmodifiable views, so keys() cannot be used to alter the overrides.
        return new DevOverrides(Collections.unmodifiableMap(values),
                Collections.unmodifiableMap(properties), fixedSplit, detail);
    }

    /** Field names this developer layer currently overrides. */
    public Set<String> keys() {
        return values.keySet();
    }

    /** The {@code alrarex.name=value} property behind the override of {@code key}, or null. */
    public String property(String key) {
        return properties.get(key);
    }

    /**
     * NaN when unset.
     */
    public double fixedSplit() {
        return fixedSplit;
    }

    public double detailPixels() {
        return detailPixels;
    }

    /**
     * Applies the developer values over {@code base}, in the order they were parsed.
     */
    public LodConfig apply(LodConfig base) {
        // Each with-call returns a config that the next entry builds on, so later overrides see
        // the results of earlier ones. The casts match the types parse stored under each key.
        LodConfig config = base;
        for (var entry : values.entrySet()) {
            Object value = entry.getValue();
            config = switch (entry.getKey()) {
                case "enabled" -> config.withEnabled((Boolean) value);
                case "radiusChunks" -> config.withRadiusChunks((Integer) value);
                case "quality" -> config.withQuality((LodConfig.Quality) value);
                case "useSavedChunks" -> config.withUseSavedChunks((Boolean) value);
                case "exactGeneration" -> config.withExactGeneration((Boolean) value);
                case "generationThreads" -> config.withGenerationThreads((Integer) value);
                case "gpuMemoryGiB" -> config.withGpuMemoryGiB((Integer) value);
                case "antiAliasing" -> config.withAntiAliasing((Boolean) value);
                case "rippleFilter" -> config.withRippleFilter((Boolean) value);
                case "chunkDissolve" -> config.withChunkDissolve((Boolean) value);
                case "tintLevels" -> config.withTintLevels((Boolean) value);
                case "horizonCulling" -> config.withHorizonCulling((Boolean) value);
                case "generationSpeed" -> config.withGenerationSpeed((LodConfig.GenerationSpeed) value);
                case "serverLods" -> config.withServerLods((Boolean) value);
                case "exactTerrainDistance" -> config.withExactDistance((LodConfig.ExactDistance) value);
                // parse produces only the fifteen keys handled above, so this throws only if a new
                // key reaches the map without a matching case here.
                default -> throw new IllegalStateException("No override for " + entry.getKey());
            };
        }
        return config;
    }

    /** Removes one override and re-derives whatever changes with it. */
    DevOverrides without(String key) {
        // An absent key leaves everything as it is, so the same instance is returned without
        // copying.
        if (!values.containsKey(key)) {
            return this;
        }
        // The copies keep insertion order, so apply on the result replays the remaining overrides
        // in their original order.
        Map<String, Object> remaining = new LinkedHashMap<>(values);
        Map<String, String> remainingProperties = new LinkedHashMap<>(properties);
        remaining.remove(key);
        remainingProperties.remove(key);
        // The raw detail figure belongs to the quality override, so it goes with it.
        double pixels = "quality".equals(key) ? Double.NaN : detailPixels;
        return new DevOverrides(Collections.unmodifiableMap(remaining),
                Collections.unmodifiableMap(remainingProperties), fixedSplit, pixels);
    }

    @Override
    public String toString() {
        // Lists the property texts in parse order, for example [alrarex.lodRadius=64] split 1.5.
        return properties.values() + (Double.isNaN(fixedSplit) ? "" : " split " + fixedSplit);
    }

    /**
     * Holds the lookup, the log and the two maps parse is filling. Every recorded override goes
     * through put, so both maps keep matching keys.
     */
    private record Parser(Function<String, String> lookup, Consumer<String> log,
                          Map<String, Object> values, Map<String, String> properties) {

        String raw(String suffix) {
            // Returns null when the property is absent.
            return lookup.apply(PREFIX + suffix);
        }

        void put(String field, Object value, String suffix, String rawValue) {
            // Putting the same field again replaces its value but keeps its original position in
            // the map.
            values.put(field, value);
            // Properties are keyed by field, not by suffix, and record the trimmed text; for
            // example, radiusChunks maps to alrarex.lodRadius=64.
            properties.put(field, PREFIX + suffix + "=" + rawValue.trim());
        }

        /**
         * Returns true only when an override was recorded. The stored value is invertPresence !=
         * enabled, so noLod=true with inversion gives true != true, which is false.
         */
        boolean bool(String suffix, String field, boolean invertPresence) {
            String raw = raw(suffix);
            if (raw == null) {
                return false;
            }
            String value = raw.trim();
            boolean enabled;
            // An empty value counts as true, so a bare -Dalrarex.noLod switches LOD off just as
            // noLod=true does.
            if (value.isEmpty() || value.equalsIgnoreCase("true")) {
                enabled = true;
            } else if (value.equalsIgnoreCase("false")) {
                enabled = false;
            } else {
                // The message shows the untrimmed value.
                log.accept("Ignoring -D" + PREFIX + suffix + "=" + raw + ": must be true or false");
                return false;
            }
            // An empty value is recorded as true in the property text.
            put(field, invertPresence != enabled, suffix, value.isEmpty() ? "true" : value);
            return true;
        }

        void integer(String suffix, String field, int minimum, int maximum) {
            String raw = raw(suffix);
            if (raw == null) {
                return;
            }
            try {
                // Decimals such as 64.0, and numbers beyond int range, throw here and are logged
                // as not a whole number.
                int value = Integer.parseInt(raw.trim());
                if (value < minimum || value > maximum) {
                    log.accept("Ignoring -D" + PREFIX + suffix + "=" + raw
                            + ": must be " + minimum + " to " + maximum);
                    return;
                }
                put(field, value, suffix, raw);
            } catch (NumberFormatException e) {
                log.accept("Ignoring -D" + PREFIX + suffix + "=" + raw + ": not a whole number");
            }
        }
    }
}
