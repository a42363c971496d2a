// Stand-in for Minecraft's NoiseGeneratorSettings: what a noise generator builds from, with the overworld's and the nether's.
package net.minecraft.world.level.levelgen;

import java.util.List;

import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.generator.ConstantFunction;
import net.minecraft.world.level.levelgen.densityfunction.generator.HeightFunction;
import net.minecraft.world.level.levelgen.densityfunction.generator.NoiseFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.BinaryFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.InterpolatedFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.UnaryFunction;

/**
 * Builds overworld and nether settings in code, with Minecraft's heights, sea levels and flags,
 * but with a single noise height field (two for the nether's floor and roof) in place of
 * Minecraft's data-driven noise routers.
 */
public record NoiseGeneratorSettings(NoiseSettings noiseSettings, BlockState defaultBlock, BlockState defaultFluid,
        NoiseRouter noiseRouter, SurfaceRules.RuleSource surfaceRule, List<Climate.ParameterPoint> spawnTarget,
        int seaLevel, boolean disableMobGeneration, boolean aquifersEnabled, boolean oreVeinsEnabled,
        boolean useLegacyRandomSource) {

    /** Rolling land and sea around sea level 63: ground at 64 +- 48 blocks. */
    public static NoiseGeneratorSettings overworld() {
        NoiseFunction continents = new NoiseFunction(1, 320.0);
        DensityFunction ground = new HeightFunction(64, 48.0, continents, false);
        // The spawn target is empty here, while Minecraft's overworld lists climate points for
        // choosing where players spawn.
        return new NoiseGeneratorSettings(new NoiseSettings(-64, 384, 1, 2), Blocks.STONE.defaultBlockState(),
                Blocks.WATER.defaultBlockState(),
                new NoiseRouter(new NoiseFunction(2, 640.0), new NoiseFunction(3, 480.0), continents,
                        surfaceLevel(64, 48.0, continents), terrain(ground)),
                SurfaceRules.overworld(), List.of(), 63, false, true, true, false);
    }

    /** A floor around 40 and a roof around 100 with lava below 32. */
    public static NoiseGeneratorSettings nether() {
        NoiseFunction floorNoise = new NoiseFunction(4, 96.0);
        DensityFunction floor = new HeightFunction(40, 12.0, floorNoise, false);
        DensityFunction roof = new HeightFunction(100, 12.0, new NoiseFunction(5, 96.0), true);
        return new NoiseGeneratorSettings(new NoiseSettings(0, 128, 1, 2), Blocks.NETHERRACK.defaultBlockState(),
                Blocks.LAVA.defaultBlockState(),
                new NoiseRouter(new NoiseFunction(6, 160.0), new NoiseFunction(7, 160.0), new ConstantFunction(0.0),
                        surfaceLevel(40, 12.0, floorNoise), terrain(new BinaryFunction(BinaryFunction.Type.MAX, floor, roof))),
                SurfaceRules.nether(), List.of(), 32, false, false, false, true);
    }

    /** Nothing: the settings behind generators that are not noise based. */
    public static NoiseGeneratorSettings dummy() {
        ConstantFunction zero = new ConstantFunction(0.0);
        return new NoiseGeneratorSettings(new NoiseSettings(0, 0, 1, 1), Blocks.STONE.defaultBlockState(),
                Blocks.AIR.defaultBlockState(), new NoiseRouter(zero, zero, zero, zero, zero),
                (biome, depth, underwater, y) -> null, List.of(), 63, true, false, false, false);
    }

    /** The ground's height as a function: baseY + amplitude * noise, as the shape's HeightFunction puts it. */
    private static DensityFunction surfaceLevel(int baseY, double amplitude, DensityFunction noise) {
        return new BinaryFunction(BinaryFunction.Type.ADD, new ConstantFunction(baseY),
                new BinaryFunction(BinaryFunction.Type.MUL, new ConstantFunction(amplitude), noise));
    }

    /** The final density over a shape: squeezed, scaled, interpolated over 4 x 8 cells. */
    private static DensityFunction terrain(DensityFunction shape) {
        return new UnaryFunction(UnaryFunction.Type.SQUEEZE, new BinaryFunction(BinaryFunction.Type.MUL,
                new ConstantFunction(0.64), new InterpolatedFunction(shape, 4, 8)));
    }
}
