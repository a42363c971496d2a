// Stand-in for Minecraft's LevelChunkSection: one 16-block-high slice of a chunk, its block states and its biomes.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Biomes given as a read-only container are copied into a writable one, where Minecraft's section
 * keeps the read-only container it is given.
 */
public class LevelChunkSection {
    private final PalettedContainer<BlockState> states;
    private final PalettedContainer<Holder<Biome>> biomes;
    private int nonAirBlocks;

    public LevelChunkSection(PalettedContainer<BlockState> states, PalettedContainerRO<Holder<Biome>> biomes) {
        this.states = states;
        this.biomes = biomes instanceof PalettedContainer<Holder<Biome>> container ? container : biomes.copy();
        this.nonAirBlocks = states.count(state -> !state.isAir());
    }

    public LevelChunkSection(PalettedContainerFactory containers) {
        this(containers.createForBlockStates(), containers.createForBiomes());
    }

    public boolean hasOnlyAir() {
        return nonAirBlocks == 0;
    }

    public boolean maybeHas(Predicate<BlockState> predicate) {
        return states.maybeHas(predicate);
    }

    public BlockState getBlockState(int x, int y, int z) {
        return states.get(x, y, z);
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        return setBlockState(x, y, z, state, true);
    }

    /** Sets one block and returns the state it replaced; the lock flag has no meaning here. */
    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean useLocks) {
        BlockState old = states.getAndSet(x, y, z, state);
        nonAirBlocks += (state.isAir() ? 0 : 1) - (old.isAir() ? 0 : 1);
        return old;
    }

    public Holder<Biome> getNoiseBiome(int x, int y, int z) {
        return biomes.get(x, y, z);
    }

    public PalettedContainer<BlockState> getStates() {
        return states;
    }

    public PalettedContainerRO<Holder<Biome>> getBiomes() {
        return biomes;
    }

    /** Fills the section's 4x4x4 biome cells from quart (quartX, quartY, quartZ) on. */
    public void fillBiomesFromNoise(Climate.BiomeLookup lookup, Climate.Sampler sampler, int quartX, int quartY, int quartZ) {
        for (int y = 0; y < 4; y++) {
            for (int z = 0; z < 4; z++) {
                for (int x = 0; x < 4; x++) {
                    biomes.set(x, y, z, lookup.getNoiseBiome(quartX + x, quartY + y, quartZ + z, sampler));
                }
            }
        }
    }

    public LevelChunkSection copy() {
        return new LevelChunkSection(states.copy(), biomes.copy());
    }

    public int getSerializedSize() {
        return 2 + states.getSerializedSize() + biomes.getSerializedSize();
    }
}
