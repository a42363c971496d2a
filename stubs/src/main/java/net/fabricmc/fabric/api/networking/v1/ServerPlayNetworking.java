// Stand-in for Fabric API's ServerPlayNetworking: the server's payload receivers by channel, and senders to its players.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {
    }

    /** False when the channel already has a receiver, which stays. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** The sender to the player's client, over the player's connection. */
    public static PacketSender getSender(ServerPlayer player) {
        return new PacketSender(PayloadTypeRegistry.clientboundPlay(), player.connection::send);
    }

    /** Whether a receiver listens on the channel. */
    public static boolean receives(Identifier channel) {
        return RECEIVERS.containsKey(channel);
    }

    /** Decodes a payload that came from the player's client and hands it to the channel's receiver; false if none. */
    @SuppressWarnings("unchecked")
    public static boolean receive(ServerPlayer player, Identifier channel, FriendlyByteBuf data) {
        var handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(channel);
        if (handler == null) return false;
        handler.receive(PayloadTypeRegistry.serverboundPlay().decode(channel, data), new Context(player));
        return true;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** The player whose client sent the payload. */
    public record Context(ServerPlayer player) {
    }
}
