package dev.alrarex.config;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import dev.alrarex.VoxelClient;
import dev.alrarex.client.LodSettings;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import net.fabricmc.loader.api.FabricLoader;

/**
 * The client's LOD settings: the user's values from {@value #FILE} in the config directory, with
 * the developer overrides of {@link DevOverrides} laid over them.
 *
 * <p>A missing or unreadable file gives the machine's defaults, and a missing or invalid value
 * its default. {@link #save} writes the user's values only, never an override. Editing a setting
 * drops its override, so the user's choice takes effect.
 */
public final class ConfigStore {
    /** The settings file, in the config directory; IdMigration moves the old mod id's file here. */
    static final String FILE = "alrarex.json";

    /** Told of every change: the settings before and after, and the {@link LodConfig} keys that changed. */
    @FunctionalInterface
    public interface Listener {
        void changed(LodSettings previous, LodSettings next, Set<String> changed);
    }

    /** The user's values and the developer overrides at one moment, for {@link #restore}. */
    public record Snapshot(LodConfig config, DevOverrides dev) {
    }

    /** Read on render and resource threads, so a plain read once it is set. */
    private static volatile ConfigStore instance;

    private final Path file;
    private final List<Field> fields;
    private final Consumer<String> log;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /** What the file holds or will hold. */
    private LodConfig user;
    private DevOverrides dev;
    /** The user's values with the overrides applied; read on any thread. */
    private volatile LodConfig current;

    ConfigStore(Path file, Machine machine, DevOverrides dev, Consumer<String> log) {
        this.file = file;
        this.fields = fields(LodConfig.maxThreads(machine.cores()));
        this.log = log;
        this.dev = dev;
        this.user = load(LodConfig.defaults(machine));
        this.current = dev.apply(user);
    }

    /** The store for this game, loaded on first use. */
    public static ConfigStore get() {
        ConfigStore store = instance;
        if (store != null) return store;
        synchronized (ConfigStore.class) {
            if (instance != null) return instance;
            DevOverrides dev = DevOverrides.fromSystemProperties(VoxelClient.LOGGER::warn);
            if (!dev.keys().isEmpty() || !Double.isNaN(dev.fixedSplit())) {
                VoxelClient.LOGGER.info("LOD settings overridden by system properties: {}", dev);
            }
            instance = new ConfigStore(FabricLoader.getInstance().getConfigDir().resolve(FILE), Machine.current(),
                    dev, VoxelClient.LOGGER::warn);
            return instance;
        }
    }

    /** The distant-fog setting in force, read by the fog hook every frame. */
    public static LodConfig.FogStrength fog() {
        return get().current().distantFog();
    }

    /** The settings in force: the user's values with the developer overrides applied. */
    public LodConfig current() {
        return current;
    }

    /** The engine settings derived from {@link #current} and the overrides. */
    public synchronized LodSettings settings() {
        return LodSettings.of(current, dev);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /** Applies an edit to the settings in force and tells the listeners what changed. */
    public void change(UnaryOperator<LodConfig> edit) {
        Change change;
        synchronized (this) {
            LodConfig next = edit.apply(current);
            Set<String> keys = current.changedKeys(next);
            DevOverrides kept = dev;
            // An edited setting is the user's from now on; its override no longer applies.
            for (String key : keys) kept = kept.without(key);
            change = install(user.withKeysFrom(next, keys), kept);
        }
        change.tell(listeners);
    }

    public synchronized Snapshot snapshot() {
        return new Snapshot(user, dev);
    }

    /** Returns to a snapshot, telling the listeners what changed. */
    public void restore(Snapshot snapshot) {
        Change change;
        synchronized (this) {
            change = install(snapshot.config(), snapshot.dev());
        }
        change.tell(listeners);
    }

    /** Replaces the values; the caller holds the lock and tells the listeners after releasing it. */
    private Change install(LodConfig user, DevOverrides dev) {
        LodConfig before = current;
        LodSettings previous = settings();
        this.user = user;
        this.dev = dev;
        current = dev.apply(user);
        return new Change(previous, settings(), before.changedKeys(current));
    }

    private record Change(LodSettings previous, LodSettings next, Set<String> keys) {
        void tell(List<Listener> listeners) {
            if (keys.isEmpty()) return;
            for (Listener listener : listeners) listener.changed(previous, next, keys);
        }
    }

    /** Writes the user's values; a failure is logged and the file left as it was. */
    public void save() {
        JsonObject json = new JsonObject();
        json.addProperty("version", LodConfig.VERSION);
        synchronized (this) {
            for (Field field : fields) json.add(field.key(), field.write().apply(user));
        }
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.writeString(temporary, new GsonBuilder().setPrettyPrinting().create().toJson(json) + "\n");
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            log.accept("LOD settings could not be saved to " + file + ": " + e);
        }
    }

    /** The file's values over the defaults. */
    private LodConfig load(LodConfig defaults) {
        JsonObject json;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonElement root = new JsonParser().parse(reader);
            if (!root.isJsonObject()) throw new IllegalStateException("not a JSON object");
            json = root.getAsJsonObject();
        } catch (NoSuchFileException e) {
            return defaults;
        } catch (IOException | RuntimeException e) {
            log.accept("LOD settings file " + file + " is unreadable; using the defaults: " + e);
            return defaults;
        }
        LodConfig config = defaults;
        for (Field field : fields) {
            JsonElement value = json.get(field.key());
            if (value == null) continue;
            Optional<LodConfig> read = value.isJsonPrimitive()
                    ? field.read().apply(config, value.getAsJsonPrimitive()) : Optional.empty();
            if (read.isPresent()) {
                config = read.get();
            } else {
                log.accept("LOD setting " + field.key() + " in " + file + " is invalid (" + value + "); using the default");
            }
        }
        return config;
    }

    /** One setting in the file: its key, its JSON value, and how it is read back. */
    private record Field(String key, Function<LodConfig, JsonPrimitive> write,
                         BiFunction<LodConfig, JsonPrimitive, Optional<LodConfig>> read) {
    }

    private static List<Field> fields(int maxThreads) {
        return List.of(
                flag(LodConfig.ENABLED, LodConfig::enabled, LodConfig::withEnabled),
                number(LodConfig.RADIUS, RadiusSteps.at(0), RadiusSteps.at(RadiusSteps.count() - 1),
                        LodConfig::radiusChunks, LodConfig::withRadiusChunks),
                choice(LodConfig.QUALITY, LodConfig.Quality.values(), LodConfig.Quality::id,
                        LodConfig::quality, LodConfig::withQuality),
                choice(LodConfig.PACK_QUALITY, LodConfig.PackQuality.values(), LodConfig.PackQuality::id,
                        LodConfig::packQuality, LodConfig::withPackQuality),
                choice(LodConfig.PACK_FAR_DETAIL, LodConfig.PackFarDetail.values(), LodConfig.PackFarDetail::id,
                        LodConfig::packFarDetail, LodConfig::withPackFarDetail),
                flag(LodConfig.SAVED_CHUNKS, LodConfig::useSavedChunks, LodConfig::withUseSavedChunks),
                flag(LodConfig.EXACT_GENERATION, LodConfig::exactGeneration, LodConfig::withExactGeneration),
                number(LodConfig.THREADS, 1, maxThreads, LodConfig::generationThreads,
                        LodConfig::withGenerationThreads),
                number(LodConfig.GPU_MEMORY, LodConfig.MIN_GPU_MEMORY_GIB, LodConfig.MAX_GPU_MEMORY_GIB,
                        LodConfig::gpuMemoryGiB, LodConfig::withGpuMemoryGiB),
                choice(LodConfig.FOG, LodConfig.FogStrength.values(), LodConfig.FogStrength::id,
                        LodConfig::distantFog, LodConfig::withDistantFog),
                flag(LodConfig.ANTI_ALIASING, LodConfig::antiAliasing, LodConfig::withAntiAliasing),
                flag(LodConfig.RIPPLE_FILTER, LodConfig::rippleFilter, LodConfig::withRippleFilter),
                flag(LodConfig.CHUNK_DISSOLVE, LodConfig::chunkDissolve, LodConfig::withChunkDissolve),
                flag(LodConfig.TINT_LEVELS, LodConfig::tintLevels, LodConfig::withTintLevels),
                flag(LodConfig.HORIZON_CULLING, LodConfig::horizonCulling, LodConfig::withHorizonCulling),
                flag(LodConfig.DEBUG_OVERLAY, LodConfig::debugOverlay, LodConfig::withDebugOverlay),
                choice(LodConfig.GENERATION_SPEED, LodConfig.GenerationSpeed.values(), LodConfig.GenerationSpeed::id,
                        LodConfig::generationSpeed, LodConfig::withGenerationSpeed),
                flag(LodConfig.SERVER_LODS, LodConfig::serverLods, LodConfig::withServerLods),
                choice(LodConfig.EXACT_DISTANCE, LodConfig.ExactDistance.values(), LodConfig.ExactDistance::id,
                        LodConfig::exactDistance, LodConfig::withExactDistance));
    }

    private static Field flag(String key, Function<LodConfig, Boolean> get,
                              BiFunction<LodConfig, Boolean, LodConfig> set) {
        return new Field(key, config -> new JsonPrimitive(get.apply(config)),
                (config, value) -> value.isBoolean()
                        ? Optional.of(set.apply(config, value.getAsBoolean())) : Optional.empty());
    }

    private static Field number(String key, int min, int max, Function<LodConfig, Integer> get,
                                BiFunction<LodConfig, Integer, LodConfig> set) {
        return new Field(key, config -> new JsonPrimitive(get.apply(config)), (config, value) -> {
            // Whole numbers within the setting's bounds only: 2.5 or 99999 keep the default.
            if (!value.isNumber()) return Optional.empty();
            double number = value.getAsDouble();
            return number == Math.rint(number) && number >= min && number <= max
                    ? Optional.of(set.apply(config, (int) number)) : Optional.empty();
        });
    }

    private static <E extends Enum<E>> Field choice(String key, E[] values, Function<E, String> id,
                                                    Function<LodConfig, E> get, BiFunction<LodConfig, E, LodConfig> set) {
        return new Field(key, config -> new JsonPrimitive(id.apply(get.apply(config))), (config, value) -> {
            if (!value.isString()) return Optional.empty();
            for (E e : values) {
                if (id.apply(e).equals(value.getAsString())) return Optional.of(set.apply(config, e));
            }
            return Optional.empty();
        });
    }
}
