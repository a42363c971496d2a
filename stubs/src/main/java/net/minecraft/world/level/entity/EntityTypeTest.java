// Stand-in for Minecraft's EntityTypeTest: the type only; no entities exist here.
package net.minecraft.world.level.entity;

public interface EntityTypeTest<B, T extends B> {
}
