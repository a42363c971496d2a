/*
 * Tests ConfigStore's file round trip, its fallback to defaults value by value, and how developer
 * overrides interact with saving and editing. Each store is built on the same temp file for one
 * fixed Machine, with log::add collecting messages so that tests can count them. A test re-reads
 * the file by building a fresh store and calling current().
 */
package dev.alrarex.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigStoreTest {
    private static final Machine MACHINE = new Machine(8, 16L << 30);
    /**
     * Built from the same Machine as the stores, so an equality check against it matches what a
     * store falls back to.
     */
    private static final LodConfig DEFAULTS = LodConfig.defaults(MACHINE);

    @TempDir
    Path config;
    /**
     * Shared by every store a test builds. JUnit makes a new test instance per method, so each
     * test starts with an empty log.
     */
    private final List<String> log = new ArrayList<>();

    private ConfigStore store(DevOverrides dev) {
        return new ConfigStore(config.resolve(ConfigStore.FILE), MACHINE, dev, log::add);
    }

    @Test
    void theWrittenFileReadsBackAndABadFileGivesTheDefaults() throws IOException {
        ConfigStore written = store(DevOverrides.none());
        // values()[0] picks the first ExactDistance constant.
        written.change(settings -> settings.withRadiusChunks(96).withQuality(LodConfig.Quality.ULTRA)
                .withExactDistance(LodConfig.ExactDistance.values()[0]).withServerLods(false));
        written.save();
        assertEquals(written.current(), store(DevOverrides.none()).current());

        Files.writeString(config.resolve(ConfigStore.FILE), "{ not json");
        assertEquals(DEFAULTS, store(DevOverrides.none()).current());
        // A count of 1 also shows that the earlier save and reads logged nothing. Only the
        // malformed file produced a message, and it fell back to the full defaults.
        assertEquals(1, log.size(), log.toString());
    }

    @Test
    void aBadValueKeepsItsDefaultAndTheOthersAreRead() throws IOException {
        Files.writeString(config.resolve(ConfigStore.FILE),
                "{\"radiusChunks\": 99999, \"quality\": \"low\", \"gpuMemoryGiB\": 2.5, \"horizonCulling\": \"no\"}");
        // Only quality differs from the defaults afterwards: "low" is read as Quality.LOW, while
        // the other three keys keep their defaults and leave three log messages between them.
        LodConfig read = store(DevOverrides.none()).current();
        assertEquals(DEFAULTS.withQuality(LodConfig.Quality.LOW), read);
        assertEquals(3, log.size(), log.toString());
    }

    @Test
    void overridesAreNeverSavedAndAnEditedSettingDropsItsOverride() throws IOException {
        // parse looks names up through Map.get, so a property missing from the map reads as null.
        DevOverrides dev = DevOverrides.parse(Map.of("alrarex.lodRadius", "64")::get, log::add);
        ConfigStore store = store(dev);
        assertEquals(64, store.current().radiusChunks());
        store.save();
        // A fresh store without overrides still reads the default radius, so the override's 64 was
        // not written by save.
        assertEquals(DEFAULTS.radiusChunks(), store(DevOverrides.none()).current().radiusChunks());

        List<String> changed = new ArrayList<>();
        store.addListener((previous, next, keys) -> changed.addAll(keys));
        store.change(settings -> settings.withRadiusChunks(80));
        // The listener gets only the keys that changed, so editing the radius reports just RADIUS.
        // The edit also drops the radius override, leaving no dev keys and 80 as the setting.
        assertEquals(List.of(LodConfig.RADIUS), changed);
        assertEquals(80, store.settings().radiusChunks());
        assertTrue(store.snapshot().dev().keys().isEmpty());
    }
}
