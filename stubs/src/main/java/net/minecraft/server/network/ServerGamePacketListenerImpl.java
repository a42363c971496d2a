// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's play connection on the server, with its wire to the client.
package net.minecraft.server.network;

import java.util.function.BiConsumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final BiConsumer<Identifier, FriendlyByteBuf> toClient;

    /** Becomes the player's connection. */
    public ServerGamePacketListenerImpl(ServerPlayer player, BiConsumer<Identifier, FriendlyByteBuf> toClient) {
        this.player = player;
        this.toClient = toClient;
        player.connection = this;
    }

    /** Hands an encoded payload on its channel to the client's end. */
    public void send(Identifier channel, FriendlyByteBuf data) {
        toClient.accept(channel, data);
    }
}
