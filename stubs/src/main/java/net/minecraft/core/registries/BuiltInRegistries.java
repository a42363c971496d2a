// Stand-in for Minecraft's BuiltInRegistries: the static block and fluid registries.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;

public final class BuiltInRegistries {
    public static final MappedRegistry<Block> BLOCK = new MappedRegistry<>(Registries.BLOCK);
    public static final MappedRegistry<Fluid> FLUID = new MappedRegistry<>(Registries.FLUID);

    private BuiltInRegistries() {
    }
}
