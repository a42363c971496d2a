package dev.alrarex.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.alrarex.Launched;
import dev.alrarex.lod.ColumnTile;
import dev.alrarex.lod.TileKey;
import dev.alrarex.lod.source.BlockColors;
import dev.alrarex.lod.source.DimensionRules;
import dev.alrarex.lod.source.NoiseTileSource;
import dev.alrarex.lod.source.StandInWorld;
import dev.alrarex.lod.store.LookLog;
import dev.alrarex.lod.store.StoredTile;
import dev.alrarex.lod.store.TileCache;
import dev.alrarex.server.ServerConfig;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.SharedConstants;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.levelgen.Heightmap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The client's LOD session as the program runs it from the start: the launcher, the game stand-in played by typed
 * lines, the mod's own wiring and mixins, read through the debug screen, the log and the caches left on disk.
 */
class LodSessionTest {
    /** A chunk ahead of the player at its spawn, beyond the vanilla render distance. */
    private static final int CHUNK_X = 1;
    private static final int CHUNK_Z = 20;
    /** A column of that chunk, and the tile that holds it. */
    private static final BlockPos COLUMN = new BlockPos(21, 0, 325);
    private static final TileKey TILE = TileKey.containing(0, COLUMN.getX(), COLUMN.getZ());

    @TempDir
    Path gameDir;

    @Test
    void aSessionOpensOnALevelAndHandsMeshedTilesFromTheSeedToTheRenderer() throws Exception {
        settings();
        try (Launched game = Launched.client(gameDir, Launched.VITRAIL, Launched.PACK)) {
            game.until(shown("LOD tiles: ", n -> n > 0).and(shown("LOD memory: ", n -> n >= 16)));
            game.type("quit").end();
        }

        NoiseTileSource seed = NoiseTileSource.forLevel(overworld(), BlockColors.create()).orElseThrow();
        int compared = 0;
        try (TileCache cache = cache()) {
            for (TileKey root : List.of(new TileKey(3, -1, -1), new TileKey(3, 0, -1), new TileKey(3, -1, 0),
                    new TileKey(3, 0, 0))) {
                for (TileKey key : List.of(root, root.child(0), root.child(1), root.child(2), root.child(3))) {
                    Optional<StoredTile> stored = cache.read(key);
                    if (stored.isEmpty()) continue;
                    assertArrayEquals(seed.build(key, 0L).surfaceArray(), stored.get().tile().surfaceArray(),
                            key.toString());
                    compared++;
                }
            }
        }
        assertTrue(compared >= 4, compared + " tiles stored");
    }

    @Test
    void aLookStoreThatCannotOpenLeavesTheLooksInMemoryAndTheTilesDrawn() throws Exception {
        settings();
        // A folder stands where the world's look store goes.
        Files.createDirectories(gameDir.resolve("alrarex/cache/world").resolve(LookLog.FILE).resolve("in the way"));
        try (Launched game = Launched.client(gameDir, Launched.VITRAIL, Launched.PACK)) {
            game.until(shown("LOD tiles: ", n -> n > 0));
            String printed = game.type("quit").end();
            assertTrue(printed.contains("LOD look table unavailable; this world's LODs are kept in memory only"), printed);
        }
    }

    @Test
    void aLoadedChunkAndAPlacedBlockBecomeAnExactTile() throws Exception {
        settings();
        try (Launched game = Launched.client(gameDir, Launched.VITRAIL, Launched.PACK)) {
            game.type("load " + CHUNK_X + " " + CHUNK_Z);
            game.until(answer -> answer.contains("exact tiles 1"));
            // The block changes reach the tracker through ClientLevelBlockChangeMixin; it flushes them after 20 ticks.
            game.type("place " + COLUMN.getX() + " 149 " + COLUMN.getZ() + " stone", "tick 40");
            game.until(quiet());
            game.type("quit").end();
        }

        ColumnTile tile = storedTile(TILE);
        assertEquals(150, tile.surface(index(COLUMN)));
        LevelChunk chunk = overworld().getChunk(CHUNK_X, CHUNK_Z);
        BlockPos beside = new BlockPos(COLUMN.getX() + 3, 0, COLUMN.getZ());
        assertEquals(chunk.getHeight(Heightmap.Types.WORLD_SURFACE, beside.getX(), beside.getZ()) + 1,
                tile.surface(index(beside)));
    }

    @Test
    void chunksTheGameSavedAreImportedOnTheNextStart() throws Exception {
        settings();
        // On Linux, without Vitrail, the session cannot open: only the region files the game saves on its stop keep
        // the placed block.
        try (Launched game = Launched.client(gameDir)) {
            game.type("load " + CHUNK_X + " " + CHUNK_Z + " 1", "place " + COLUMN.getX() + " 169 " + COLUMN.getZ()
                    + " stone", "quit");
            assertTrue(game.end().contains("Saving chunks for level 'minecraft:overworld'"));
        }
        try (Launched game = Launched.client(gameDir, Launched.VITRAIL, Launched.PACK)) {
            game.until(answer -> answer.contains("import 9 loaded"));
            game.until(quiet());
            assertTrue(game.type("quit").end().contains("Saved-chunk import finished: 9 of "));
        }

        assertEquals(170, storedTile(TILE).surface(index(COLUMN)));
    }

    @Test
    void aMultiplayerClientIsServedTilesAndToldOfAChunkTheGameSaved() throws Exception {
        settings();
        serverSettings("{\"exactGeneration\": false}");
        try (Launched game = Launched.client(gameDir, Launched.VITRAIL, Launched.PACK, "--multiplayer")) {
            // No chunk came and no local source exists: the tiles drawn are the server's, or made of them.
            String served = game.until(shown("LOD memory: ", n -> n >= 8).and(shown("LOD from the server: ", n -> n > 0)));
            assertTrue(served.contains("\n  LOD server: protocol "), served);
            assertTrue(game.printed().contains("server LODs SERVED"), game.printed());

            game.type("load 0 0", "place 3 149 3 stone", "/save-all");
            game.until(answer -> changed(answer) > 0);
            String printed = game.type("quit").end();
            assertTrue(printed.contains("[CHAT] Saved the game"), printed);
            // The leaving player's disconnect reaches the LOD server before it stops.
            assertTrue(printed.contains("LOD server stopped: sessions 0 (hello 1,"), printed);
        }
    }

    @Test
    void withTheServersLodsOffAClientKeepsAnObservedCacheUnderItsLimit() throws Exception {
        Path root = gameDir.resolve("alrarex/observed-cache");
        Path otherWorld = root.resolve("elsewhere-1").resolve("minecraft_overworld");
        Files.createDirectories(otherWorld.resolve("L0"));
        try (RandomAccessFile region = new RandomAccessFile(otherWorld.resolve("L0").resolve("r.0.0.mvlod").toFile(),
                "rw")) {
            region.setLength(3L << 30);
        }
        settings();
        serverSettings("{\"enabled\": false}");
        try (Launched game = Launched.client(gameDir, Launched.VITRAIL, Launched.PACK, "--multiplayer")) {
            game.type("load " + CHUNK_X + " " + CHUNK_Z);
            game.until(answer -> answer.contains("exact tiles 1"));
            game.until(quiet());
            assertTrue(game.printed().contains("server LODs NOT_SERVED"), game.printed());
            game.type("quit").end();
        }

        assertFalse(Files.exists(otherWorld));
        assertTrue(bytes(root) <= LodClient.observedCacheCapBytes());
        try (Stream<Path> levels = Files.find(root, 3, (path, attributes) -> path.endsWith("L0"))) {
            List<Path> kept = levels.toList();
            assertEquals(1, kept.size(), kept.toString());
            try (Stream<Path> regions = Files.list(kept.getFirst())) {
                assertEquals(1, regions.count(), "the seen tile is kept");
            }
        }
    }

    @Test
    void onTheMacOsStandInTheMetalRendererDrawsTheTilesAndReportsItsNativeCounts() throws Exception {
        settings();
        String printed;
        try (Launched game = Launched.client(gameDir, Launched.MACOS, "-Dalrarex.benchSeconds=3",
                "-Dalrarex.benchWarmup=2")) {
            // No quit: the benchmark stops the game, which closes the session.
            printed = game.type("load 0 0 2").end();
        }
        assertTrue(printed.contains("LOD session opened for minecraft:overworld: renderer metal,"), printed);
        assertTrue(printed.contains("Metal LOD targets #1: 2 x TextureInfo[width=854, height=480, pixelFormat=70, usage=5,"),
                printed);
        JsonObject lod = benchSection("lod");
        assertEquals("metal", lod.get("renderer").getAsString());
        // The triangles the native frames drew, read back from mv_stats.
        assertTrue(lod.get("triangles").getAsLong() > 0, lod.toString());
        Matcher released = Pattern.compile("context destroyed: (\\d+) meshes").matcher(printed);
        assertTrue(released.find() && Integer.parseInt(released.group(1)) > 0, printed);
    }

    @Test
    void aShaderPackSessionPatchesTheDistantTerrainSourcesAndHoistsItsUniformWork() throws Exception {
        settings();
        String printed;
        try (Launched game = Launched.client(gameDir, Launched.VITRAIL, Launched.PACK,
                "-Dalrarex.vitrailPackPatch=flat,matvec")) {
            game.type("load 0 0 1");
            game.await("Vitrail: the pack's far depth row is ");
            printed = game.type("quit").end();
        }
        assertTrue(printed.contains("Pack patch 'flat' applied to dh_terrain.glsl (6 lines)"), printed);
        assertTrue(printed.contains("Pack patch 'matvec' applied to dh_terrain.glsl (2 lines)"), printed);
        assertTrue(printed.contains("Far-terrain hoist, dh_terrain: recomputes [lmCoord, upVec, sunVec, northVec, eastVec]"),
                printed);
        assertTrue(printed.contains("PACK_REFINEMENT=6/6 applied"), printed);
        // DhDepth answers with the LOD volume's far render distance, and the shadow pass takes its casters.
        assertTrue(printed.contains("its far render distance 512 blocks (DhDepth); the shadow pass drew "), printed);
    }

    @Test
    void onTheMacOsStandInMetalFxUpscalesThePacksScaledWorld() throws Exception {
        settings();
        try (Launched game = Launched.client(gameDir, Launched.MACOS, Launched.VITRAIL, Launched.PACK,
                "-Dalrarex.metalFx=0.5")) {
            game.await("MetalFX: {upscales=");
            String printed = game.type("quit").end();
            assertTrue(printed.contains("MetalFX spatial upscale 427x240 -> 854x480 (perceptual colour)"), printed);
            assertTrue(printed.contains("gpuErrors=0, scalerBuilds=1}"), printed);
        }
    }

    @Test
    void onMetalWithSodiumTheNearSectionsDissolveOverTheLodSurfaceNatively() throws Exception {
        dissolving(Launched.MACOS, Launched.SODIUM);
        JsonObject refinement = benchSection("blockRefinement");
        // Mesh updates follow the chunks loaded; the far surface is restored behind the sections still fading in.
        assertTrue(refinement.get("eligibleMeshUpdates").getAsLong() > 0, refinement.toString());
        assertTrue(refinement.getAsJsonObject("surfaces").get("resolvedFrames").getAsLong() > 0, refinement.toString());
        assertEquals(1, refinement.get("managers").getAsInt(), refinement.toString());
    }

    @Test
    void withAShaderPackTheSodiumDrawnPackTerrainIsRefinedAndHandsOverItsSurface() throws Exception {
        String printed = dissolving(Launched.VITRAIL_AND_SODIUM, Launched.PACK);
        assertTrue(printed.contains(
                "Block refinement, vitrail_sodium:pipeline/pack/1/solid/gbuffers_terrain: compiled PACK_TERRAIN"), printed);
        JsonObject surfaces = benchSection("blockRefinement").getAsJsonObject("surfaces");
        assertTrue(surfaces.get("snapshots").getAsLong() > 0, surfaces.toString());
        assertTrue(surfaces.get("resolvedFrames").getAsLong() > 0, surfaces.toString());
    }

    /** With Chunk dissolve on, chunks loaded once the LODs cover the view, during a benchmark; returns what was printed. */
    private String dissolving(String... options) throws Exception {
        Files.writeString(Files.createDirectories(gameDir.resolve("config")).resolve("alrarex.json"),
                "{\"radiusChunks\": 32, \"quality\": \"low\", \"exactGeneration\": false, \"chunkDissolve\": true}");
        List<String> all = new ArrayList<>(List.of(options));
        all.addAll(List.of("-Dalrarex.benchSeconds=6", "-Dalrarex.benchWarmup=6"));
        try (Launched game = Launched.client(gameDir, all.toArray(String[]::new))) {
            // No quit: the benchmark stops the game.
            return game.type("tick 100", "load 6 6 2", "tick 40", "load -6 3 2", "tick 40", "load 0 8 2").end();
        }
    }

    /** A section of the extra figures of the (first) benchmark report. */
    private JsonObject benchSection(String name) throws IOException {
        try (Stream<Path> reports = Files.list(gameDir.resolve("bench"))) {
            return JsonParser.parseString(Files.readString(reports.findFirst().orElseThrow())).getAsJsonObject()
                    .getAsJsonObject("extra").getAsJsonObject(name);
        }
    }

    /** Small, coarse LODs, no exact generation (the tests bring their exact terrain themselves), the debug lines on. */
    private void settings() throws IOException {
        Files.writeString(Files.createDirectories(gameDir.resolve("config")).resolve("alrarex.json"),
                "{\"radiusChunks\": 32, \"quality\": \"low\", \"exactGeneration\": false, \"debugOverlay\": true}");
    }

    private void serverSettings(String json) throws IOException {
        Files.writeString(Files.createDirectories(gameDir.resolve("config")).resolve(ServerConfig.FILE_NAME), json);
    }

    /** Whether the debug screen's line starting with prefix shows a first count that holds the condition. */
    private static Predicate<String> shown(String prefix, Predicate<Integer> count) {
        return answer -> {
            Matcher shown = Pattern.compile("\n  " + Pattern.quote(prefix) + "(\\d+)").matcher(answer);
            return shown.find() && count.test(Integer.parseInt(shown.group(1)));
        };
    }

    /** The tiles the server said changed, from the debug screen's line of the server's LODs. */
    private static int changed(String answer) {
        Matcher changed = Pattern.compile("\n  LOD from the server: .*?, (\\d+) changed,").matcher(answer);
        return changed.find() ? Integer.parseInt(changed.group(1)) : 0;
    }

    /** True once the session's workers had nothing queued or running in ten debug screens in a row. */
    private static Predicate<String> quiet() {
        int[] rounds = {0};
        return answer -> {
            rounds[0] = answer.contains("queue 0, running 0 ") ? rounds[0] + 1 : 0;
            return rounds[0] >= 10;
        };
    }

    /** The game's overworld from the seed, made again in this JVM in a folder of its own. */
    private ServerLevel overworld() {
        return StandInWorld.gameOverworld(new IntegratedServer(gameDir.resolve("again"), StandInWorld.REGISTRIES));
    }

    private TileCache cache() throws IOException {
        return TileCache.open(TileCache.directoryFor(gameDir, "world", "minecraft:overworld"),
                SharedConstants.getCurrentVersion().name(),
                DimensionRules.of(BuiltinDimensionTypes.OVERWORLD).cacheIdentity("minecraft:overworld"));
    }

    private ColumnTile storedTile(TileKey key) throws IOException {
        try (TileCache cache = cache()) {
            return cache.read(key).orElseThrow().tile();
        }
    }

    private static int index(BlockPos pos) {
        return ColumnTile.index(pos.getX() - TILE.minBlockX(), pos.getZ() - TILE.minBlockZ());
    }

    private static long bytes(Path root) throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            return files.filter(Files::isRegularFile).mapToLong(file -> file.toFile().length()).sum();
        }
    }
}
