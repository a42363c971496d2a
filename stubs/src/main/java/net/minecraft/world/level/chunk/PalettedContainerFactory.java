// Stand-in for Minecraft's PalettedContainerFactory: makes a level's section containers, air and the registry's first biome to start.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block containers start as air, and biome containers start at the registry's first biome, where
 * Minecraft's factory starts them at plains.
 */
public final class PalettedContainerFactory {
    private final Registry<Biome> biomes;
    private final PalettedContainer.Strategy<BlockState> blockStates;
    private final PalettedContainer.Strategy<Holder<Biome>> biomeStrategy;

    private PalettedContainerFactory(Registry<Biome> biomes) {
        this.biomes = biomes;
        this.blockStates = new PalettedContainer.Strategy<>(4, Blocks.AIR.defaultBlockState());
        this.biomeStrategy = new PalettedContainer.Strategy<>(2, biomes.wrapAsHolder(biomes.byId(0)));
    }

    public static PalettedContainerFactory create(RegistryAccess registries) {
        return new PalettedContainerFactory(registries.lookupOrThrow(Registries.BIOME));
    }

    public BlockState defaultBlockState() {
        return blockStates.defaultValue();
    }

    public PalettedContainer.Strategy<BlockState> blockStatesStrategy() {
        return blockStates;
    }

    public PalettedContainer.Strategy<Holder<Biome>> biomeStrategy() {
        return biomeStrategy;
    }

    /** The biome registry that saved biome palettes are read against. */
    public Registry<Biome> biomeRegistry() {
        return biomes;
    }

    public PalettedContainer<BlockState> createForBlockStates() {
        return new PalettedContainer<>(blockStates);
    }

    public PalettedContainer<Holder<Biome>> createForBiomes() {
        return new PalettedContainer<>(biomeStrategy);
    }
}
