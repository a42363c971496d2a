// Stand-in for Fabric API's PayloadTypeRegistry: the play payload types and codecs of one direction, by channel id.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry SERVERBOUND = new PayloadTypeRegistry();
    private static final PayloadTypeRegistry CLIENTBOUND = new PayloadTypeRegistry();

    private final Map<Identifier, StreamCodec<FriendlyByteBuf, ? extends CustomPacketPayload>> codecs =
            new ConcurrentHashMap<>();

    private PayloadTypeRegistry() {
    }

    /** Payloads a client sends to the server. */
    public static PayloadTypeRegistry serverboundPlay() {
        return SERVERBOUND;
    }

    /** Payloads the server sends to a client. */
    public static PayloadTypeRegistry clientboundPlay() {
        return CLIENTBOUND;
    }

    /** A channel is registered once. */
    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<FriendlyByteBuf, T> codec) {
        // This register returns nothing, while Fabric API's register returns the type paired with
        // its codec; both throw when a channel is registered twice.
        if (codecs.putIfAbsent(type.id(), codec) != null) {
            throw new IllegalArgumentException("payload " + type.id() + " is already registered");
        }
    }

    public boolean has(Identifier channel) {
        return codecs.containsKey(channel);
    }

    @SuppressWarnings("unchecked")
    public FriendlyByteBuf encode(CustomPacketPayload payload) {
        var codec = (StreamCodec<FriendlyByteBuf, CustomPacketPayload>) codecs.get(payload.type().id());
        if (codec == null) throw new IllegalArgumentException("payload " + payload.type().id() + " is not registered");
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        codec.encode(buffer, payload);
        return buffer;
    }

    public CustomPacketPayload decode(Identifier channel, FriendlyByteBuf data) {
        var codec = codecs.get(channel);
        if (codec == null) throw new IllegalArgumentException("payload " + channel + " is not registered");
        return codec.decode(data);
    }
}
