package dev.alrarex.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.alrarex.config.ConfigStore;
import dev.alrarex.lod.ColumnTile;
import dev.alrarex.lod.TileKey;
import dev.alrarex.lod.source.BlockColors;
import dev.alrarex.lod.source.DimensionRules;
import dev.alrarex.lod.source.NoiseTileSource;
import dev.alrarex.lod.source.StandInWorld;
import dev.alrarex.lod.store.StoredTile;
import dev.alrarex.lod.store.TileCache;
import dev.alrarex.net.client.ClientNetworking;
import dev.alrarex.net.client.ServerLods;
import dev.alrarex.server.ServerConfig;
import dev.alrarex.world.BlockChangeTracker;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.levelgen.Heightmap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The client's LOD session as the game drives it: opened on a joined level, fed, drawn, changed and closed. */
class LodSessionTest {
    /** A chunk ahead of the player at its spawn, beyond the vanilla render distance. */
    private static final int CHUNK_X = 1;
    private static final int CHUNK_Z = 20;
    /** A column of that chunk, and the tile that holds it. */
    private static final BlockPos COLUMN = new BlockPos(21, 0, 325);
    private static final TileKey TILE = TileKey.containing(0, COLUMN.getX(), COLUMN.getZ());

    private Minecraft minecraft;
    private MinecraftServer server;

    @BeforeEach
    void startTheGame() throws IOException {
        minecraft = ClientGame.start();
    }

    @AfterEach
    void leave() {
        ClientGame.leave();
        if (server instanceof DedicatedServer) ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
    }

    @Test
    void aSessionOpensOnALevelAndHandsMeshedTilesFromTheSeedToTheRenderer() throws IOException {
        ServerLevel served = singleplayer("seeded");
        ClientGame.join(server, null);
        ClientGame.playUntil(server, () -> ClientGame.shown("LOD tiles: ") > 0 && ClientGame.shown("LOD memory: ") >= 16);
        ClientGame.leave();

        NoiseTileSource seed = NoiseTileSource.forLevel(served, BlockColors.create()).orElseThrow();
        int compared = 0;
        try (TileCache cache = cache("seeded")) {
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
    void aLoadedChunkAndAChangedBlockBecomeAnExactTile() throws IOException {
        ServerLevel served = singleplayer("exact");
        ClientLevel level = ClientGame.join(server, null);
        LevelChunk chunk = level.getChunkSource().receive(served.getChunk(CHUNK_X, CHUNK_Z));
        ClientGame.playUntil(server, () -> ClientGame.debugLines().toString().contains("exact tiles 1"));
        int floor = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, COLUMN.getX(), COLUMN.getZ()) + 1;
        for (int y = floor; y < 150; y++) {
            assertTrue(level.setBlock(new BlockPos(COLUMN.getX(), y, COLUMN.getZ()), Blocks.STONE.defaultBlockState(), 3));
        }
        long snapshots = BlockChangeTracker.requested();
        ClientGame.playUntil(server, () -> BlockChangeTracker.requested() > snapshots && quietFor(30));
        ClientGame.leave();

        ColumnTile tile = storedTile("exact", TILE);
        assertEquals(150, tile.surface(index(COLUMN)));
        BlockPos beside = new BlockPos(COLUMN.getX() + 3, 0, COLUMN.getZ());
        assertEquals(chunk.getHeight(Heightmap.Types.WORLD_SURFACE, beside.getX(), beside.getZ()) + 1,
                tile.surface(index(beside)));
    }

    @Test
    void savedChunksAreImportedInSingleplayer() throws IOException {
        ServerLevel served = singleplayer("saved");
        for (int x = CHUNK_X - 1; x <= CHUNK_X + 1; x++) {
            for (int z = CHUNK_Z - 1; z <= CHUNK_Z + 1; z++) {
                LevelChunk chunk = served.getChunk(x, z);
                if (x == CHUNK_X && z == CHUNK_Z) {
                    for (int y = 40; y < 170; y++) {
                        chunk.setBlockState(new BlockPos(COLUMN.getX(), y, COLUMN.getZ()), Blocks.STONE.defaultBlockState(), 3);
                    }
                }
                served.getChunkSource().save(chunk);
            }
        }
        ClientGame.join(server, null);
        ClientGame.playUntil(server, () -> ClientGame.debugLines().toString().contains("import 9 loaded") && quietFor(30));
        ClientGame.leave();

        assertEquals(170, storedTile("saved", TILE).surface(index(COLUMN)));
    }

    @Test
    void aMultiplayerClientGetsItsTilesFromTheServersLodChannel() throws IOException {
        dedicated("served", "{\"exactGeneration\": false}");
        ClientGame.join(server, new ServerData("test", "localhost", ServerData.Type.OTHER));
        ClientGame.playUntil(server, () -> ClientGame.shown("LOD memory: ") >= 8);

        assertEquals(ServerLods.SERVED, ClientNetworking.serverLods());
        // No chunk came and no local source exists: the tiles drawn are the server's, or made of them.
        assertTrue(ClientGame.shown("LOD from the server: ") > 0);
    }

    @Test
    void withTheServersLodsOffAClientKeepsAnObservedCacheUnderItsLimit() throws IOException {
        Path root = ObservedCaches.root();
        Path otherWorld = root.resolve("elsewhere-1").resolve("minecraft_overworld");
        Files.createDirectories(otherWorld.resolve("L0"));
        try (RandomAccessFile region = new RandomAccessFile(otherWorld.resolve("L0").resolve("r.0.0.mvlod").toFile(),
                "rw")) {
            region.setLength(3L << 30);
        }
        dedicated("observed", "{\"enabled\": false}");
        ClientLevel level = ClientGame.join(server, new ServerData("test", "localhost", ServerData.Type.OTHER));
        level.getChunkSource().receive(server.overworld().getChunk(CHUNK_X, CHUNK_Z));
        ClientGame.playUntil(server, () -> ClientGame.debugLines().toString().contains("exact tiles 1") && quietFor(30));
        assertEquals(ServerLods.NOT_SERVED, ClientNetworking.serverLods());
        Path dimension = ObservedCaches.world(minecraft, level).dimensionDirectory(root, "minecraft:overworld");
        ClientGame.leave();
        ObservedCaches.idle().join();

        assertFalse(Files.exists(otherWorld));
        assertTrue(bytes(root) <= LodClient.observedCacheCapBytes());
        try (Stream<Path> regions = Files.list(dimension.resolve("L0"))) {
            assertEquals(1, regions.count(), "the seen tile is kept");
        }
    }

    @Test
    void aSettingsChangeReachesTheOpenSessionAndAReloadKeyReopensIt() throws IOException {
        singleplayer("settings");
        ClientGame.join(server, null);
        ClientGame.playUntil(server, () -> ClientGame.shown("LOD tiles: ") > 0);
        ConfigStore config = ConfigStore.get();
        try {
            config.change(settings -> settings.withRadiusChunks(48));
            assertEquals(48, ClientGame.shown("LOD vitrail: "));

            config.change(settings -> settings.withUseSavedChunks(false));
            ClientGame.play(server, 2);
            assertTrue(ClientGame.debugLines().toString().contains(", import "), "applies when the screen closes");
            LodClient.settingsScreenClosed();
            ClientGame.playUntil(server, () -> ClientGame.shown("LOD vitrail: ") == 48
                    && !ClientGame.debugLines().toString().contains(", import "));
        } finally {
            config.change(settings -> settings.withRadiusChunks(32).withUseSavedChunks(true));
        }
    }

    private ServerLevel singleplayer(String world) {
        server = new IntegratedServer(ClientGame.world(world), StandInWorld.REGISTRIES);
        return StandInWorld.overworld(server);
    }

    private void dedicated(String world, String serverSettings) throws IOException {
        Path config = Files.createDirectories(ClientGame.gameDir().resolve("config"));
        Files.writeString(config.resolve(ServerConfig.FILE_NAME), serverSettings);
        server = new DedicatedServer(ClientGame.world(world), StandInWorld.REGISTRIES);
        StandInWorld.overworld(server);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
    }

    /** Frames in a row that the session's workers had nothing queued or running. */
    private int quietFrames;

    /** Whether the workers have been idle for the given frames in a row, longer than a rebuild waits to be scheduled. */
    private boolean quietFor(int frames) {
        boolean idle = ClientGame.debugLines().stream().anyMatch(line -> line.contains("queue 0, running 0 "));
        quietFrames = idle ? quietFrames + 1 : 0;
        return quietFrames >= frames;
    }

    private static TileCache cache(String world) throws IOException {
        return TileCache.open(TileCache.directoryFor(ClientGame.gameDir(), world, "minecraft:overworld"),
                SharedConstants.getCurrentVersion().name(),
                DimensionRules.of(BuiltinDimensionTypes.OVERWORLD).cacheIdentity("minecraft:overworld"));
    }

    private static ColumnTile storedTile(String world, TileKey key) throws IOException {
        try (TileCache cache = cache(world)) {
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
