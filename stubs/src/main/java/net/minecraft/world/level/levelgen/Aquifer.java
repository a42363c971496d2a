// Stand-in for Minecraft's Aquifer: turns a density into a block: solid (null, the default block), fluid below the fluid level, or air.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public interface Aquifer {
    /** The block for a density at a position; null stands for the generator's default block. */
    BlockState computeSubstance(int x, int y, int z, double density);

    boolean shouldScheduleFluidUpdate();

    /** An aquifer that fills every open position with what the fluid picker says. */
    static Aquifer createDisabled(FluidPicker fluids) {
        return new Aquifer() {
            @Override
            public BlockState computeSubstance(int x, int y, int z, double density) {
                return density > 0.0 ? null : fluids.computeFluid(x, y, z).at(y);
            }

            @Override
            public boolean shouldScheduleFluidUpdate() {
                return false;
            }
        };
    }

    @FunctionalInterface
    interface FluidPicker {
        FluidStatus computeFluid(int x, int y, int z);
    }

    /** A fluid up to (not including) fluidLevel. */
    record FluidStatus(int fluidLevel, BlockState fluidType) {
        public BlockState at(int y) {
            return y < fluidLevel ? fluidType : Blocks.AIR.defaultBlockState();
        }
    }
}
