// Stand-in for Minecraft's ServerPlayer: a player as the server sees it, in a server level, with its connection.
package net.minecraft.server.level;

import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    /** Set when the player's play connection is made. */
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(ServerLevel level, UUID id, String name) {
        super(level, id, name);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    /**
     * Moves the player, into another level if given one; the parts named in relative add to the current position and facing.
     * A change of level is announced as Fabric does, after the move.
     */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relative, float yaw, float pitch,
            boolean setCamera) {
        ServerLevel origin = level();
        setPos(relative.contains(Relative.X) ? getX() + x : x, relative.contains(Relative.Y) ? getY() + y : y,
                relative.contains(Relative.Z) ? getZ() + z : z);
        setYRot(relative.contains(Relative.Y_ROT) ? getYRot() + yaw : yaw);
        setXRot(relative.contains(Relative.X_ROT) ? getXRot() + pitch : pitch);
        if (level != origin) {
            setLevel(level);
            ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.invoker().afterChangeLevel(this, origin, level);
        }
        return true;
    }

    /** Tells the player's client of changed abilities; the stand-in carries no game packets, so there is nothing to send. */
    public void onUpdateAbilities() {
    }
}
