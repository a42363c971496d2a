// Stand-in for Minecraft's PlayerList: the players on a server, in join order.
package net.minecraft.server.players;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    /** The online player with this id, or null. */
    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(id)) return player;
        }
        return null;
    }
}
