/*
 * Wires up the client side once at startup: it reads the config once, installs the platform,
 * networking (sized by the configured chunk radius), the options and debug entries and the dev
 * tools, then builds a single chunk intake that the chunk, tick and shutdown events feed. The LOD
 * renderer is registered last, after the dev-tool loader has reported whether it took over LOD
 * drawing.
 */
package dev.alrarex;

import dev.alrarex.client.GcAdvice;
import dev.alrarex.client.LodClient;
import dev.alrarex.compat.RefinementPlatform;
import dev.alrarex.config.ConfigStore;
import dev.alrarex.config.LodDebugEntry;
import dev.alrarex.config.OptionsButton;
import dev.alrarex.dev.DevToolLoader;
import dev.alrarex.dev.DevTools;
import dev.alrarex.net.client.ClientNetworking;
import dev.alrarex.world.BlockChangeTracker;
import dev.alrarex.world.ChunkIntake;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;

/** The client-only setup, run by {@code VoxelClient}. */
final class ClientSetup {
    private ClientSetup() {
    }

    static void run() {
        ConfigStore config = ConfigStore.get();

        RefinementPlatform.install();

        ClientNetworking.install(config.settings().radiusChunks());

        OptionsButton.install();
        LodDebugEntry.install();
        GcAdvice.logAtStartup();
        DevTools.install();
        LevelRenderEvents.END_MAIN.register(context ->
                DevTools.afterLevelComposite(context.gameRenderer()));

        // One intake instance is shared by the chunk load and unload events, both tick handlers,
        // the shutdown hook and the LOD renderer, so all of them see the same chunk state.
        ChunkIntake intake = new ChunkIntake();
        ClientChunkEvents.CHUNK_LOAD.register(intake::onLoad);
        ClientChunkEvents.CHUNK_UNLOAD.register(intake::onUnload);
        ClientTickEvents.END_CLIENT_TICK
                .register(intake::tick);
        // Registered after intake::tick, so on each client tick the intake's own tick runs before
        // the block-change tracker is handed the intake.
        ClientTickEvents.END_CLIENT_TICK
                .register(client -> BlockChangeTracker.tick(client, intake));
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> intake.close());
        boolean devToolDrawsLods = DevToolLoader.installClientTools();
        if (!devToolDrawsLods) {
            // The LOD renderer registers only when no dev-tool harness took over the client.
            LodClient.register(intake, config);
        }
    }
}
