// Stand-in for Minecraft's BeaconBeamBlock: a block a beacon beam passes through, tinting it.
package net.minecraft.world.level.block;

import net.minecraft.world.item.DyeColor;

public interface BeaconBeamBlock {
    DyeColor getColor();
}
