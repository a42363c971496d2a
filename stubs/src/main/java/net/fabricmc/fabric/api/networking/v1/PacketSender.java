// Stand-in for Fabric API's PacketSender: encodes payloads with their registered codec and puts them on one connection's wire.
package net.fabricmc.fabric.api.networking.v1;

import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PacketSender {
    private final PayloadTypeRegistry types;
    private final BiConsumer<Identifier, FriendlyByteBuf> wire;

    public PacketSender(PayloadTypeRegistry types, BiConsumer<Identifier, FriendlyByteBuf> wire) {
        this.types = types;
        this.wire = wire;
    }

    public void sendPacket(CustomPacketPayload payload) {
        wire.accept(payload.type().id(), types.encode(payload));
    }

    /** Sends, then hands the callback the send's outcome: done, or failed with the error. */
    public void sendPacket(CustomPacketPayload payload, Consumer<CompletableFuture<Void>> written) {
        CompletableFuture<Void> outcome = new CompletableFuture<>();
        try {
            sendPacket(payload);
            outcome.complete(null);
        } catch (RuntimeException error) {
            outcome.completeExceptionally(error);
        }
        written.accept(outcome);
    }
}
