// Stand-in for Minecraft's FluidState: the fluid in a block position.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    private final Fluid type;

    FluidState(Fluid type) {
        this.type = type;
    }

    public Fluid getType() {
        return type;
    }

    public boolean isEmpty() {
        return type == Fluids.EMPTY;
    }

    public boolean is(TagKey<Fluid> tag) {
        return type.is(tag);
    }

    /** The block this fluid stands as on its own: the liquid block, or air for no fluid. */
    public BlockState createLegacyBlock() {
        return type.legacyBlock().defaultBlockState();
    }
}
