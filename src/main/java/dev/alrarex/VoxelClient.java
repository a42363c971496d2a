package dev.alrarex;

import net.fabricmc.api.ClientModInitializer;

import org.slf4j.Logger;

public final class VoxelClient implements ClientModInitializer {
    /**
     * The same logger as the common side, so client messages also go under "alrarex".
     */
    public static final Logger LOGGER = VoxelCommon.LOGGER;

    @Override
    public void onInitializeClient() {
        ClientSetup.run();
    }
}
