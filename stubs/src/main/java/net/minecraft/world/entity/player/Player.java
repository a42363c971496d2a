// Stand-in for Minecraft's Player: an entity a person plays, with a name and abilities.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final String name;
    private final Abilities abilities = new Abilities();

    protected Player(Level level, UUID id, String name) {
        super(level);
        setUUID(id);
        this.name = name;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    /** The player's name as the scoreboard and chat show it. */
    public String getScoreboardName() {
        return name;
    }
}
