// Stand-in for Minecraft's PalettedContainerRO: read access to a section's block states or biomes.
package net.minecraft.world.level.chunk;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.LongStream;

public interface PalettedContainerRO<T> {
    T get(int x, int y, int z);

    /** Each distinct value held. */
    void getAll(Consumer<T> consumer);

    boolean maybeHas(Predicate<T> predicate);

    PalettedContainer<T> copy();

    PackedData<T> pack();

    /** A palette and the entries' palette indices packed at bitsPerEntry bits; no storage means every entry is palette 0. */
    record PackedData<T>(List<T> paletteEntries, Optional<LongStream> storage, int bitsPerEntry) {
    }
}
