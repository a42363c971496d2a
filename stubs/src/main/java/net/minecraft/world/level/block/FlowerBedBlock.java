// Stand-in for Minecraft's FlowerBedBlock: ground flowers in one to four segments.
package net.minecraft.world.level.block;

public class FlowerBedBlock extends VegetationBlock implements SegmentableBlock {
    public FlowerBedBlock(Properties properties) {
        super(properties.replaceable(), AMOUNT);
    }
}
