// Stand-in for Minecraft's PalettedContainer: a section's 16x16x16 block states or 4x4x4 biomes, held as a plain array.
package net.minecraft.world.level.chunk;

import com.mojang.serialization.DataResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.LongStream;

import net.minecraft.util.Mth;
import net.minecraft.util.SimpleBitStorage;

/**
 * Keeps one value per entry in a plain array and builds a palette of distinct values, compared by
 * identity in first-seen order, only when asked; Minecraft's container keeps its entries
 * bit-packed against a palette.
 */
public final class PalettedContainer<T> implements PalettedContainerRO<T> {
    private final Strategy<T> strategy;
    private final Object[] values;

    public PalettedContainer(Strategy<T> strategy) {
        this.strategy = strategy;
        this.values = new Object[strategy.size()];
        Arrays.fill(values, strategy.defaultValue());
    }

    private PalettedContainer(Strategy<T> strategy, Object[] values) {
        this.strategy = strategy;
        this.values = values;
    }

    /** The layout of a container: edge bits (4 for blocks, 2 for biomes) and the value it starts with. */
    public record Strategy<T>(int edgeBits, T defaultValue) {
        public int size() {
            return 1 << 3 * edgeBits;
        }

        /** y, then z, then x, from the most significant bits down. */
        public int index(int x, int y, int z) {
            return (y << edgeBits | z) << edgeBits | x;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get(int x, int y, int z) {
        return (T) values[strategy.index(x, y, z)];
    }

    /** Sets one entry and returns the value it replaced. */
    @SuppressWarnings("unchecked")
    public T getAndSet(int x, int y, int z, T value) {
        int index = strategy.index(x, y, z);
        T old = (T) values[index];
        values[index] = value;
        return old;
    }

    public void set(int x, int y, int z, T value) {
        values[strategy.index(x, y, z)] = value;
    }

    @SuppressWarnings("unchecked")
    private List<T> palette() {
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        List<T> palette = new ArrayList<>();
        for (Object value : values) {
            if (seen.add(value)) {
                palette.add((T) value);
            }
        }
        return palette;
    }

    @Override
    public void getAll(Consumer<T> consumer) {
        palette().forEach(consumer);
    }

    @Override
    public boolean maybeHas(Predicate<T> predicate) {
        return palette().stream().anyMatch(predicate);
    }

    public int count(Predicate<T> predicate) {
        int count = 0;
        for (int i = 0; i < values.length; i++) {
            if (predicate.test(valueAt(i))) count++;
        }
        return count;
    }

    @SuppressWarnings("unchecked")
    private T valueAt(int index) {
        return (T) values[index];
    }

    @Override
    public PalettedContainer<T> copy() {
        return new PalettedContainer<>(strategy, values.clone());
    }

    @Override
    public PackedData<T> pack() {
        List<T> palette = palette();
        if (palette.size() == 1) {
            return new PackedData<>(palette, Optional.empty(), 0);
        }
        Map<Object, Integer> indices = new IdentityHashMap<>();
        palette.forEach(value -> indices.put(value, indices.size()));
        // Uses only as many bits as the palette needs, at least one, where Minecraft saves block
        // states with at least 4 bits per entry.
        int bits = Math.max(1, Mth.ceillog2(palette.size()));
        SimpleBitStorage storage = new SimpleBitStorage(bits, values.length);
        for (int i = 0; i < values.length; i++) {
            storage.set(i, indices.get(values[i]));
        }
        return new PackedData<>(palette, Optional.of(LongStream.of(storage.getRaw())), bits);
    }

    /** Bytes this container takes when sent: the palette and the packed entries. */
    public int getSerializedSize() {
        PackedData<T> packed = pack();
        return 1 + 4 * packed.paletteEntries().size() + (int) (packed.storage().map(LongStream::count).orElse(0L) * 8);
    }

    /** The container the packed data describe; data that do not fit the palette or the size throw. */
    public static <T> DataResult<PalettedContainer<T>> unpack(Strategy<T> strategy, PackedData<T> packed) {
        List<T> palette = packed.paletteEntries();
        Object[] values = new Object[strategy.size()];
        if (packed.storage().isEmpty()) {
            Arrays.fill(values, palette.getFirst());
        } else {
            SimpleBitStorage storage = new SimpleBitStorage(packed.bitsPerEntry(), values.length, packed.storage().get().toArray());
            for (int i = 0; i < values.length; i++) {
                values[i] = palette.get(storage.get(i));
            }
        }
        // Always succeeds, where Minecraft's unpack returns an error result for storage of the
        // wrong length.
        return DataResult.success(new PalettedContainer<>(strategy, values));
    }
}
