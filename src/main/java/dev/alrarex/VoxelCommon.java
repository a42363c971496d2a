package dev.alrarex;

import dev.alrarex.server.LodServerHooks;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VoxelCommon implements ModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("alrarex");

    @Override
    public void onInitialize() {
        // First of all: move the files of the old mod id to the new names before anything below
        // reads a config or a cache.
        FabricLoader loader = FabricLoader.getInstance();
        // Migration messages, failures included, are logged at info level. The server hooks are
        // installed only after the move.
        IdMigration.runOnce(loader.getGameDir(), loader.getConfigDir(), LOGGER::info);
        LodServerHooks.install();
    }
}
