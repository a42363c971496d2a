// Stand-in for Minecraft's Fluids: the fluid types, registered with their tags.
package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Blocks;

public final class Fluids {
    public static final Fluid EMPTY = register("empty", new Fluid(() -> Blocks.AIR));
    /**
     * This stub gives fluid tags at registration; in Minecraft, fluid tags come from data packs,
     * not from registering the fluid.
     */
    public static final Fluid WATER = register("water", new Fluid(() -> Blocks.WATER), FluidTags.WATER);
    public static final Fluid LAVA = register("lava", new Fluid(() -> Blocks.LAVA), FluidTags.LAVA);
    public static final Fluid FLOWING_LAVA = register("flowing_lava", new Fluid(() -> Blocks.LAVA), FluidTags.LAVA);

    private Fluids() {
    }

    @SafeVarargs
    private static Fluid register(String name, Fluid fluid, TagKey<Fluid>... tags) {
        BuiltInRegistries.FLUID.register(ResourceKey.create(Registries.FLUID, Identifier.withDefaultNamespace(name)), fluid, Set.of(tags));
        return fluid;
    }
}
