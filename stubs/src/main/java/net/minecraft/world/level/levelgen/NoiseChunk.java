// Stand-in for Minecraft's NoiseChunk: density sampling over a volume (current shape) or walked cell by cell (older shape), turned into blocks by an aquifer.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;

public class NoiseChunk implements AutoCloseable, DensityFunction.FunctionContext {
    private final RandomState random;
    private final NoiseGeneratorSettings settings;
    private final Aquifer aquifer;
    private final DensityVolume volume;
    private final DensitySampler samplers;
    private final DensityFunctions.BeardifierOrMarker beardifier;
    private int blockX;
    private int blockY;
    private int blockZ;

    /** A chunk over a volume of sample points; the structure term (null) is not used here. */
    public NoiseChunk(RandomState random, Beardifier beardifier, NoiseGeneratorSettings settings,
            Aquifer.FluidPicker fluids, Blender blender, DensityVolume volume) {
        this.random = random;
        this.settings = settings;
        this.aquifer = Aquifer.createDisabled(fluids);
        this.volume = volume;
        this.samplers = new DensitySampler(random.seed(), null, true);
        this.beardifier = null;
    }

    /**
     * The older shape: a chunk of cellCountXZ cells a side from (minX, minZ), walked with the cell methods below; it reads
     * the density block by block, so it has no volume and no samplers.
     */
    protected NoiseChunk(int cellCountXZ, RandomState random, int minX, int minZ, NoiseSettings noise,
            DensityFunctions.BeardifierOrMarker beardifier, NoiseGeneratorSettings settings,
            Aquifer.FluidPicker fluids, Blender blender) {
        this.random = random;
        this.settings = settings;
        this.aquifer = Aquifer.createDisabled(fluids);
        this.volume = null;
        this.samplers = null;
        this.beardifier = beardifier;
    }

    public Aquifer aquifer() {
        return aquifer;
    }

    public DensitySampler cachingSamplers() {
        return samplers;
    }

    public DensityVolume volume() {
        return volume;
    }

    @Override
    public void close() {
    }

    /** The cell walk only tracks the block position here: the density is read at the block itself. */
    protected void initializeForFirstCellX() {
    }

    protected void advanceCellX(int cellX) {
    }

    protected void selectCellYZ(int cellY, int cellZ) {
    }

    protected void updateForY(int blockY, double fraction) {
        this.blockY = blockY;
    }

    protected void updateForX(int blockX, double fraction) {
        this.blockX = blockX;
    }

    protected void updateForZ(int blockZ, double fraction) {
        this.blockZ = blockZ;
    }

    /** The block at the current position: final density plus the structure term; null for the default block. */
    protected BlockState getInterpolatedState() {
        double density = settings.noiseRouter().finalDensity().compute(random.seed(), blockX, blockY, blockZ)
                + (beardifier == null ? 0.0 : beardifier.compute(this));
        return aquifer.computeSubstance(blockX, blockY, blockZ, density);
    }

    protected void swapSlices() {
    }

    protected void stopInterpolation() {
    }
}
