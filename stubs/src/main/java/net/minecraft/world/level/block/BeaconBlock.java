// Stand-in for Minecraft's BeaconBlock: the beacon, itself the white start of its beam.
package net.minecraft.world.level.block;

import net.minecraft.world.item.DyeColor;

public class BeaconBlock extends Block implements BeaconBeamBlock {
    public BeaconBlock(Properties properties) {
        super(properties.noOcclusion());
    }

    @Override
    public DyeColor getColor() {
        return DyeColor.WHITE;
    }
}
