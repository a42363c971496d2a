// Stand-in for Minecraft's LivingEntity: an entity with a head and a body that turn apart from its facing.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    public float yHeadRot;
    public float yHeadRotO;
    public float yBodyRot;
    public float yBodyRotO;

    protected LivingEntity(Level level) {
        super(level);
    }
}
