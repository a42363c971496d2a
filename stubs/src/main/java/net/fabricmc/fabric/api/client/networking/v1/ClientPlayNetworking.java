// Stand-in for Fabric API's ClientPlayNetworking: the client's payload receivers by channel, and its sender to the server.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static volatile PacketSender toServer;
    private static volatile Predicate<Identifier> serverReceives = channel -> false;

    private ClientPlayNetworking() {
    }

    /** False when the channel already has a receiver, which stays. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** Whether the connected server registered the type and listens on its channel. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return toServer != null && PayloadTypeRegistry.serverboundPlay().has(type.id()) && serverReceives.test(type.id());
    }

    public static void send(CustomPacketPayload payload) {
        PacketSender sender = toServer;
        if (sender == null) throw new IllegalStateException("not connected to a server");
        sender.sendPacket(payload);
    }

    /** The play connection is up: the sender to the server and the channels the server listens on. */
    public static void connected(PacketSender sender, Predicate<Identifier> receives) {
        serverReceives = receives;
        toServer = sender;
    }

    public static void disconnected() {
        toServer = null;
        serverReceives = channel -> false;
    }

    /** Decodes a payload from the server and hands it to the channel's receiver; false if none. */
    @SuppressWarnings("unchecked")
    public static boolean receive(Minecraft client, Identifier channel, FriendlyByteBuf data) {
        var handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(channel);
        if (handler == null) return false;
        handler.receive(PayloadTypeRegistry.clientboundPlay().decode(channel, data), new Context(client));
        return true;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(Minecraft client) {
    }
}
