package dev.alrarex.net;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

/** Registers the LOD channel's two directions with Fabric's payload registry. */
public final class LodNetworking {
    private LodNetworking() {}

    /** Play-phase registration of the payload, both directions. */
    public static void registerPayloads() {
        // Both directions share one type and codec, so one channel id carries every message.
        PayloadTypeRegistry.serverboundPlay().register(LodPayload.TYPE, LodPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(LodPayload.TYPE, LodPayload.CODEC);
    }
}
