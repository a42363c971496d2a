// Stand-in for Minecraft's Fluid: a fluid type, its tags (through the fluid registry) and the block it places.
package net.minecraft.world.level.material;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public final class Fluid {
    private final Supplier<Block> legacyBlock;
    private final FluidState defaultState;

    /** legacyBlock is read lazily, since blocks and fluids refer to each other. */
    public Fluid(Supplier<Block> legacyBlock) {
        this.legacyBlock = legacyBlock;
        this.defaultState = new FluidState(this);
    }

    public FluidState defaultFluidState() {
        return defaultState;
    }

    Block legacyBlock() {
        return legacyBlock.get();
    }

    boolean is(TagKey<Fluid> tag) {
        return BuiltInRegistries.FLUID.wrapAsHolder(this).is(tag);
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.FLUID.getKey(this));
    }
}
