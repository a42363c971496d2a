package dev.alrarex.client;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.device.DeviceInfo;
import com.mojang.renderpearl.api.device.GpuDevice;

import dev.alrarex.VoxelCommon;
import dev.alrarex.config.ConfigStore;
import dev.alrarex.config.LodConfig;
import dev.alrarex.hooks.MixinHooks;
import dev.alrarex.lod.source.StandInWorld;
import dev.alrarex.mixin.BiomeManagerAccessor;
import dev.alrarex.net.LodPayload;
import dev.alrarex.net.client.ClientNetworking;
import dev.alrarex.world.BlockChangeTracker;
import dev.alrarex.world.ChunkIntake;

import dev.vitrail.render.PackChoice;
import dev.vitrail.settings.PackFile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * The game as a player runs it: the mod's main and client entrypoints once per test run, with Vitrail loaded and a
 * shader pack active, then one client that joins worlds served in this process and plays them tick by tick and frame
 * by frame.
 */
final class ClientGame {
    private static Path gameDir;
    private static Minecraft minecraft;

    private ClientGame() {
    }

    /** The client, started on first use; each call points the loader at its folders again. */
    static synchronized Minecraft start() throws IOException {
        if (minecraft == null) gameDir = Files.createTempDirectory("alrarex-client");
        loader();
        RenderSystem.initRenderer(new GpuDevice(new DeviceInfo(1.0), (id, type) -> null));
        if (minecraft == null) {
            MixinHooks.Feature.VITRAIL_BRIDGE.mixins().forEach(MixinHooks::applied);
            minecraft = new Minecraft(new ReloadableResourceManager(ClientGame.class.getClassLoader()), new ModelManager());
            minecraft.gameRenderer = new GameRenderer(new TextureTarget("Main", 854, 480, true), new Camera());
            // The game runs the main entrypoint once; another test of this run may have done so already.
            if (!PayloadTypeRegistry.serverboundPlay().has(LodPayload.TYPE.id())) new VoxelCommon().onInitialize();
            if (ClientNetworking.link() == null) setUpTheClient(ConfigStore.get());
            // The smallest distance and the coarsest detail keep the worlds small; the tests bring their exact
            // terrain themselves.
            ConfigStore.get().change(config -> config.withRadiusChunks(32).withQuality(LodConfig.Quality.LOW)
                    .withExactGeneration(false));
        }
        choosePack(gameDir, true);
        return minecraft;
    }

    /** Turns the game folder's shader pack on or off and has Vitrail read the choice again. */
    static void choosePack(Path gameDir, boolean enabled) throws IOException {
        PackFile.write(PackChoice.packFile(gameDir), new PackFile("test pack", enabled));
        PackChoice.reload(gameDir);
    }

    /**
     * The LOD half of the client entrypoint's setup, in its order; the rest of it installs the screens and the debug
     * entry through mixin accessors, which only the game's launcher applies.
     */
    private static void setUpTheClient(ConfigStore config) {
        ClientNetworking.install(config.settings().radiusChunks());
        ChunkIntake intake = new ChunkIntake();
        ClientChunkEvents.CHUNK_LOAD.register(intake::onLoad);
        ClientChunkEvents.CHUNK_UNLOAD.register(intake::onUnload);
        ClientTickEvents.END_CLIENT_TICK.register(intake::tick);
        ClientTickEvents.END_CLIENT_TICK.register(client -> BlockChangeTracker.tick(client, intake));
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> intake.close());
        LodClient.register(intake, config);
    }

    static Path gameDir() {
        return gameDir;
    }

    private static void loader() {
        new FabricLoader.Launch(gameDir, gameDir.resolve("config"), EnvType.CLIENT, false,
                Set.of("alrarex", "vitrail")).install();
    }

    /** A world folder under the game folder. */
    static Path world(String name) {
        return gameDir.resolve("saves").resolve(name);
    }

    /** Joins the server's overworld; the entry is null for a singleplayer world. */
    static ClientLevel join(MinecraftServer server, ServerData entry) {
        ServerLevel served = server.overworld();
        ClientLevel level = new MixedInLevel(served);
        minecraft.joinServer(server, entry, level, UUID.randomUUID(), "player");
        return level;
    }

    /** Ticks and frames of the client, and ticks of the server, until the condition holds; fails after 60 s. */
    static void playUntil(MinecraftServer server, BooleanSupplier done) {
        long deadline = System.nanoTime() + 60_000_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > deadline) throw new AssertionError("not reached in 60 s: " + debugLines());
            server.tickServer();
            server.runAllTasks();
            minecraft.runAllTasks();
            minecraft.tick();
            minecraft.renderFrame(true);
            try {
                Thread.sleep(5);
            } catch (InterruptedException interrupted) {
                throw new AssertionError(interrupted);
            }
        }
    }

    /** A number of passes of the game. */
    static void play(MinecraftServer server, int passes) {
        int[] left = {passes};
        playUntil(server, () -> left[0]-- <= 0);
    }

    /** The LOD lines of the debug screen. */
    static List<String> debugLines() {
        List<String> lines = new ArrayList<>();
        LodClient.debugLines(lines);
        return lines;
    }

    /** The count the debug line starting with prefix shows first, or -1 when no such line is shown. */
    static int shown(String prefix) {
        for (String line : debugLines()) {
            if (line.startsWith(prefix)) return Integer.parseInt(line.substring(prefix.length()).split("[^0-9]")[0]);
        }
        return -1;
    }

    /** Leaves the world; a tick lets the mod close what it opened for it. */
    static void leave() {
        minecraft.disconnect();
        minecraft.tick();
    }

    /**
     * A client level as the mod's mixins leave it: its biome manager tells the seed hash it zooms with, and its block
     * updates reach the tracker.
     */
    private static final class MixedInLevel extends ClientLevel {
        private final BiomeManager biomes = new Accessed((x, y, z) -> {
            LevelChunk chunk = getChunkSource().getChunkNow(x >> 2, z >> 2);
            return chunk == null ? null : chunk.getNoiseBiome(x, y, z);
        });

        MixedInLevel(ServerLevel served) {
            super(served.dimension(), served.dimensionType(), served.registryAccess(), served.getSeaLevel(),
                    BiomeManager.obfuscateSeed(StandInWorld.SEED));
        }

        @Override
        public BiomeManager getBiomeManager() {
            return biomes;
        }

        /** With what ClientLevelBlockChangeMixin adds at the method's return. */
        @Override
        public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
            super.sendBlockUpdated(pos, oldState, newState, flags);
            if (oldState != newState) BlockChangeTracker.blockChanged(this, pos.getX(), pos.getZ());
        }
    }

    private static final class Accessed extends BiomeManager implements BiomeManagerAccessor {
        Accessed(BiomeResolver quarts) {
            super(quarts, BiomeManager.obfuscateSeed(StandInWorld.SEED));
        }

        @Override
        public long macosVoxel$biomeZoomSeed() {
            return BiomeManager.obfuscateSeed(StandInWorld.SEED);
        }
    }
}
