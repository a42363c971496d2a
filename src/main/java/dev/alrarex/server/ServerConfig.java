package dev.alrarex.server;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import dev.alrarex.net.LodMessage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * The LOD server settings, read from {@value #FILE_NAME} in the config directory: one flat JSON
 * object whose member names are the component names below.
 *
 * <p>A missing key keeps the value it would have had without the file: the default at start,
 * the running value on a reload; so does a bad value, which is reported. The live keys
 * ({@link #LIVE_KEYS}) take effect on a reload; the others are read when the server or a
 * dimension opens and only change with a restart.
 */
public record ServerConfig(
    boolean enabled,
    int workers,
    int maxRadiusChunks,
    int maxOutstanding,
    int requestsPerSecond,
    int playerKiBps,
    int globalKiBps,
    int maxQueuedKiB,
    int updateRadiusChunks,
    double pauseTickMs,
    double resumeTickMs,
    boolean serveSavedChunks,
    boolean serveGeneratedTerrain,
    boolean exposedWallBandsOnly,
    boolean exactGeneration,
    int generationRadiusChunks
) {
    /** The file's name in the config directory. */
    public static final String FILE_NAME = "alrarex-server.json";

    /** Keys applied by a reload; the rest need a restart. */
    public static final Set<String> LIVE_KEYS = Set.of("enabled", "maxRadiusChunks", "maxOutstanding",
        "requestsPerSecond", "playerKiBps", "globalKiBps", "maxQueuedKiB", "updateRadiusChunks",
        "pauseTickMs", "resumeTickMs");

    /** The defaults for a machine with {@code cores} processors: half of them work, at least one. */
    public static ServerConfig defaults(int cores) {
        return new ServerConfig(true, Math.max(1, cores / 2), 256, 2048, 40, 1024, 8192, 2048, 64,
            45.0, 35.0, true, true, true, true, 32);
    }

    public static Path locate(Path configDir) {
        return configDir.resolve(FILE_NAME);
    }

    /**
     * The settings at start: the file over the defaults, with {@code override} (the
     * {@code alrarex.serverLod} property, true or false) deciding {@link #enabled} when set. A
     * missing file is written with the defaults, so there is one to edit.
     */
    public static ServerConfig load(Path file, int cores, String override, Consumer<String> warn) {
        ServerConfig defaults = defaults(cores);
        if (!Files.exists(file)) {
            try {
                Files.createDirectories(file.toAbsolutePath().getParent());
                Files.writeString(file, defaults.toJson());
            } catch (IOException error) {
                warn.accept("Alrarex: could not write the default LOD server settings to " + file + " (" + error + ")");
            }
        }
        return load(file, defaults, override, warn);
    }

    /** The settings on a reload: the file over {@code current}, problems reported as for {@link #load(Path, int, String, Consumer)}. */
    public static ServerConfig load(Path file, ServerConfig current, String override, Consumer<String> problems) {
        Map<String, Object> values = current.values();
        try {
            JsonElement root = JsonParser.parseString(Files.readString(file));
            if (!root.isJsonObject()) throw new JsonParseException("not a JSON object");
            for (var member : root.getAsJsonObject().entrySet()) {
                String key = member.getKey();
                Object kept = values.get(key);
                if (kept == null) {
                    problems.accept(FILE_NAME + ": unknown setting \"" + key + "\" ignored");
                    continue;
                }
                Object parsed = parse(key, member.getValue(), kept);
                if (parsed == null) {
                    problems.accept(FILE_NAME + ": " + key + " cannot be " + member.getValue()
                        + " (" + expected(key, kept) + "); keeping " + kept);
                } else {
                    values.put(key, parsed);
                }
            }
        } catch (NoSuchFileException missing) {
            // Nothing to read: the base stands.
        } catch (IOException | JsonParseException error) {
            problems.accept("Alrarex: could not read " + file + " (" + error.getMessage() + "); none of its values is used");
        }
        if (override != null && !override.isBlank()) {
            switch (override.trim().toLowerCase(Locale.ROOT)) {
                case "true" -> values.put("enabled", true);
                case "false" -> values.put("enabled", false);
                default -> problems.accept("Alrarex: -Dalrarex.serverLod must be true or false, got '" + override + "'; ignored");
            }
        }
        return of(values);
    }

    /** The keys whose values differ from {@code other}'s: the live ones, or those that need a restart. */
    public List<String> changedKeys(ServerConfig other, boolean live) {
        List<String> changed = new ArrayList<>();
        Map<String, Object> mine = values(), theirs = other.values();
        for (String key : mine.keySet()) {
            if (LIVE_KEYS.contains(key) == live && !mine.get(key).equals(theirs.get(key))) changed.add(key);
        }
        return changed;
    }

    /** This config with the live keys taken from {@code loaded}. */
    public ServerConfig withLiveValuesOf(ServerConfig loaded) {
        Map<String, Object> values = values();
        Map<String, Object> source = loaded.values();
        for (String key : LIVE_KEYS) values.put(key, source.get(key));
        return of(values);
    }

    /** The limits sent to clients in a Welcome. */
    public LodMessage.Limits limits() {
        return new LodMessage.Limits(maxRadiusChunks, maxOutstanding, requestsPerSecond, playerKiBps,
            serveGeneratedTerrain, serveSavedChunks);
    }

    /** Every setting by key, in component order. */
    private Map<String, Object> values() {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("enabled", enabled);
        values.put("workers", workers);
        values.put("maxRadiusChunks", maxRadiusChunks);
        values.put("maxOutstanding", maxOutstanding);
        values.put("requestsPerSecond", requestsPerSecond);
        values.put("playerKiBps", playerKiBps);
        values.put("globalKiBps", globalKiBps);
        values.put("maxQueuedKiB", maxQueuedKiB);
        values.put("updateRadiusChunks", updateRadiusChunks);
        values.put("pauseTickMs", pauseTickMs);
        values.put("resumeTickMs", resumeTickMs);
        values.put("serveSavedChunks", serveSavedChunks);
        values.put("serveGeneratedTerrain", serveGeneratedTerrain);
        values.put("exposedWallBandsOnly", exposedWallBandsOnly);
        values.put("exactGeneration", exactGeneration);
        values.put("generationRadiusChunks", generationRadiusChunks);
        return values;
    }

    private static ServerConfig of(Map<String, Object> v) {
        return new ServerConfig((Boolean) v.get("enabled"), (Integer) v.get("workers"),
            (Integer) v.get("maxRadiusChunks"), (Integer) v.get("maxOutstanding"),
            (Integer) v.get("requestsPerSecond"), (Integer) v.get("playerKiBps"),
            (Integer) v.get("globalKiBps"), (Integer) v.get("maxQueuedKiB"),
            (Integer) v.get("updateRadiusChunks"), (Double) v.get("pauseTickMs"),
            (Double) v.get("resumeTickMs"), (Boolean) v.get("serveSavedChunks"),
            (Boolean) v.get("serveGeneratedTerrain"), (Boolean) v.get("exposedWallBandsOnly"),
            (Boolean) v.get("exactGeneration"), (Integer) v.get("generationRadiusChunks"));
    }

    /** The JSON text of these settings, one member a line. */
    private String toJson() {
        JsonObject json = new JsonObject();
        values().forEach((key, value) -> {
            if (value instanceof Boolean flag) json.addProperty(key, flag);
            else json.addProperty(key, (Number) value);
        });
        return new GsonBuilder().setPrettyPrinting().create().toJson(json) + "\n";
    }

    /** The JSON value as the type of {@code kept}, or null when it is not a valid value of that key. */
    private static Object parse(String key, JsonElement value, Object kept) {
        if (!value.isJsonPrimitive()) return null;
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        if (kept instanceof Boolean) return primitive.isBoolean() ? primitive.getAsBoolean() : null;
        if (!primitive.isNumber()) return null;
        double number = primitive.getAsDouble();
        if (kept instanceof Integer) {
            return number == Math.rint(number) && number >= minimum(key) && number <= Integer.MAX_VALUE ? (int) number : null;
        }
        return Double.isFinite(number) && number >= 0 ? number : null;
    }

    /** Zero workers would leave the server unable to open, so one is the least. */
    private static int minimum(String key) {
        return key.equals("workers") ? 1 : 0;
    }

    private static String expected(String key, Object kept) {
        if (kept instanceof Boolean) return "true or false";
        if (kept instanceof Integer) return "a whole number of at least " + minimum(key);
        return "a number of at least 0";
    }
}
