// Stand-in for Minecraft's SegmentableBlock: blocks made of up to four segments (leaf litter, wildflowers).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.IntegerProperty;

public interface SegmentableBlock {
    IntegerProperty AMOUNT = IntegerProperty.create("segment_amount", 1, 4);

    default IntegerProperty getSegmentAmountProperty() {
        return AMOUNT;
    }
}
