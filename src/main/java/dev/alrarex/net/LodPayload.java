/*
 * Carries one encoded LodMessage as the whole packet body under the LOD channel identifier, which
 * LodNetworking registers for both directions; the bytes pass through unchanged and their count is
 * bounded on read.
 */
package dev.alrarex.net;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The LOD channel's single packet type: the raw bytes of one encoded {@link LodMessage}.
 * Payloads larger than {@link LodProtocol#MAX_CLIENTBOUND_BYTES} are rejected on read.
 */
public record LodPayload(byte[] data) implements CustomPacketPayload {
    public static final Type<LodPayload> TYPE =
            new Type<>(Identifier.parse(LodProtocol.CHANNEL));

    public static final StreamCodec<FriendlyByteBuf, LodPayload> CODEC = CustomPacketPayload.codec(
            (value, buffer) -> value.write(buffer),
            buffer -> read(buffer));

    /**
     * There is no length prefix; the body is the rest of the buffer.
     */
    private void write(FriendlyByteBuf buffer) {
        buffer.writeBytes(data);
    }

    /**
     * The same ceiling applies in both directions, and decodeServerbound checks its tighter limit
     * separately.
     */
    private static LodPayload read(FriendlyByteBuf buffer) {
        int length = buffer.readableBytes();
        // The length is checked before the array is allocated.
        if (length > LodProtocol.MAX_CLIENTBOUND_BYTES) {
            throw new IllegalArgumentException("LOD payload of " + length + " bytes");
        }
        byte[] data = new byte[length];
        buffer.readBytes(data);
        return new LodPayload(data);
    }

    @Override
    public Type<LodPayload> type() {
        return TYPE;
    }
}
