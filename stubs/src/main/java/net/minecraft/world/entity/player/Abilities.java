// Stand-in for Minecraft's Abilities: whether a player may fly and whether it does.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean mayfly;
    public boolean flying;
}
