/*
 * Drives the LOD server inside a DedicatedServer built over StandInWorld: each case installs a
 * server-side loader in a temporary game folder, writes a config, builds an overworld, fires the
 * lifecycle events and talks to the server through its commands and payload channel. Clientbound
 * payloads are decoded into a queue that next reads against a deadline, so a case sends a message
 * and then waits for the answer. start must run before commands find the server running, and stop
 * fires the stopping event after each case.
 */
package dev.alrarex.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.alrarex.VoxelCommon;
import dev.alrarex.lod.ColumnTile;
import dev.alrarex.lod.TileKey;
import dev.alrarex.lod.source.StandInWorld;
import dev.alrarex.lod.store.TileRecords;
import dev.alrarex.net.LodCodec;
import dev.alrarex.net.LodMessage;
import dev.alrarex.net.LodPayload;
import dev.alrarex.net.ProtocolException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.EnvType;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The LOD server as the mod joins it to a dedicated stand-in server: its events, commands and payload channel. */
class LodServerTest {
    /**
     * The one tile the cases ask for, at the origin.
     */
    private static final TileKey KEY = new TileKey(0, 0, 0);

    @TempDir
    Path game;
    private DedicatedServer server;
    /**
     * Filled by the packet listener that join installs and drained by next.
     */
    private final BlockingQueue<LodMessage> toClient = new LinkedBlockingQueue<>();

    @BeforeEach
    void makeServer() throws IOException {
        // Installs a server-side loader rooted in the temporary folder with alrarex as the only
        // mod.
        new FabricLoader.Launch(game, game.resolve("config"), EnvType.SERVER, false, Set.of("alrarex")).install();
        // The game runs the main entrypoint once; another test of this run may have done so already.
        if (!PayloadTypeRegistry.serverboundPlay().has(LodPayload.TYPE.id())) new VoxelCommon().onInitialize();
        // No background generation, so the tiles change only as a test changes the world.
        Files.createDirectories(game.resolve("config"));
        // The config is written before start fires the started event.
        Files.writeString(game.resolve("config").resolve(ServerConfig.FILE_NAME), "{\"exactGeneration\": false}");
        server = new DedicatedServer(game.resolve("world"), StandInWorld.REGISTRIES);
        // Gives the server the overworld that the welcome names and whose floor heights the tile
        // must match.
        StandInWorld.overworld(server);
    }

    @AfterEach
    void stop() {
        // Runs after every case, so a server started by one case is stopped before the next builds
        // another.
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
    }

    private void start() {
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
    }

    /**
     * Runs a command at permission level 4 and collects each reply's text in order.
     */
    private List<String> run(String command) {
        List<String> replies = new ArrayList<>();
        server.getCommands().performPrefixedCommand(
                new CommandSourceStack(message -> replies.add(message.getString()), 4, false), command);
        return replies;
    }

    @Test
    void reloadAppliesTheLiveSettingsAndNamesThoseThatNeedARestart() throws IOException {
        // Before start the command finds no running server.
        assertEquals(List.of("The Alrarex LOD server is not running."), run("/lod reload"));
        start();
        // One live setting and one restart-only setting change together.
        Files.writeString(game.resolve("config").resolve(ServerConfig.FILE_NAME),
                "{\"playerKiBps\": 512, \"serveSavedChunks\": false}");
        assertEquals(List.of("Applied: playerKiBps", "Needs a server restart: serveSavedChunks"), run("/lod reload"));
        // Reloading the same file changes nothing live, but the restart-only change is named again
        // on every reload.
        assertEquals(List.of("No live setting changed.", "Needs a server restart: serveSavedChunks"), run("/lod reload"));
    }

    @Test
    void helloGetsAWelcomeAndAWantGetsTilesFromTheSeed() throws InterruptedException {
        start();
        ServerPlayer player = join();
        send(player, new LodMessage.Hello(4, 4, 1, 8, 32, 0));
        // The welcome carries the dimension and a session that each Want must quote.
        LodMessage.Welcome welcome = next(LodMessage.Welcome.class);
        assertEquals("minecraft:overworld", welcome.dimension());
        ColumnTile tile = want(player, welcome.session());
        ServerLevel level = server.overworld();
        // The tile holds 64 by 64 columns with index i at x = i % 64 and z = i / 64, so index 65
        // is x 1, z 1; each surface must equal the world's floor there.
        for (int i = 0; i < 4096; i++) {
            assertEquals(StandInWorld.floor(level, i % 64, i / 64), tile.surface(i), "floor at column " + i);
        }
    }

    private ServerPlayer join() {
        // Placed above the columns of the origin tile that the cases ask for.
        ServerPlayer player = new ServerPlayer(server.overworld(), UUID.randomUUID(), "guest");
        player.setPos(8, 100, 8);
        // Each clientbound packet is decoded as a LodPayload and then as a LodMessage; a
        // ProtocolException fails the case from inside the send instead of being lost.
        new ServerGamePacketListenerImpl(player, (channel, data) -> {
            LodPayload payload = (LodPayload) PayloadTypeRegistry.clientboundPlay().decode(channel, data);
            try {
                toClient.add(LodCodec.decodeClientbound(payload.data()));
            } catch (ProtocolException error) {
                throw new AssertionError(error);
            }
        });
        server.getPlayerList().getPlayers().add(player);
        return player;
    }

    private void send(ServerPlayer player, LodMessage message) {
        // Fails if receive reports the payload as unhandled.
        assertTrue(ServerPlayNetworking.receive(player, LodPayload.TYPE.id(),
                PayloadTypeRegistry.serverboundPlay().encode(new LodPayload(LodCodec.encode(message)))));
    }

    /** The tile's answer, which the server sends once the tile is built. */
    private ColumnTile want(ServerPlayer player, int session) throws InterruptedException {
        send(player, new LodMessage.Want(session, List.of(new LodMessage.WantEntry(KEY, 0, true, 0L))));
        // Only the first entry of the first Tiles message is read, and it must carry the tile
        // itself.
        LodMessage.TileEntry entry = next(LodMessage.Tiles.class).entries().getFirst();
        assertEquals(LodMessage.Status.TILE, entry.status());
        try {
            // A record that fails to decode fails the case.
            return TileRecords.decode(entry.record(), KEY).tile();
        } catch (IOException error) {
            throw new AssertionError(error);
        }
    }

    private <T extends LodMessage> T next(Class<T> kind) throws InterruptedException {
        // One deadline covers the whole wait: each poll gets only the time left, and once that
        // reaches zero or less an empty queue returns null at once and the loop ends.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        for (LodMessage message; (message = toClient.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS)) != null; ) {
            // Messages of other kinds are dropped while waiting.
            if (kind.isInstance(message)) return kind.cast(message);
        }
        throw new AssertionError("no " + kind.getSimpleName() + " within 60 s");
    }
}
