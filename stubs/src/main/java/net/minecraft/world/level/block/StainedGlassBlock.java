// Stand-in for Minecraft's StainedGlassBlock: glass of one dye colour, tinting beacon beams.
package net.minecraft.world.level.block;

import net.minecraft.world.item.DyeColor;

public class StainedGlassBlock extends Block implements BeaconBeamBlock {
    private final DyeColor color;

    public StainedGlassBlock(DyeColor color, Properties properties) {
        super(properties.noOcclusion());
        this.color = color;
    }

    @Override
    public DyeColor getColor() {
        return color;
    }
}
