// Stand-in for Minecraft's LiquidBlock: the block of a fluid (water, lava).
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.Fluid;

public class LiquidBlock extends Block {
    private final Fluid fluid;

    public LiquidBlock(Fluid fluid, Properties properties) {
        super(properties.liquid());
        this.fluid = fluid;
    }

    public Fluid fluid() {
        return fluid;
    }
}
