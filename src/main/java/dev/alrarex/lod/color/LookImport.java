/*
 * Rebuilds a serialised range of look definitions inside a LookTable. Acting as the codec's Sink,
 * it interns each definition as it arrives and records which table handle each source handle
 * became. Each definition refers only to earlier handles, so its references can be translated
 * through map before the new look is interned. Afterwards, callers use map to translate handles
 * from the same range.
 */
package dev.alrarex.lod.color;

import java.util.function.Consumer;

/** Re-points a replayed definition range at an interner's handles. */
public final class LookImport implements LookCodec.Sink {
    private final LookTable table;
    private final IntIntMap map = new IntIntMap(4096);

    private LookImport(LookTable table) {
        this.table = table;
    }

    /** Interns a self-contained build range; the returned importer translates handles through it. */
    public static LookImport into(LookTable table, byte[] definitions, int offset, int length) {
        LookImport importer = new LookImport(table);
        LookCodec.read(definitions, offset, length, importer);
        return importer;
    }

    /** {@code reader} replays the range's definitions into the importer it was handed. */
    public static LookImport intoWith(LookTable table, Consumer<LookCodec.Sink> reader) {
        // The reader decides where the definitions come from, for instance by passing the importer
        // to LookCodec.read over some buffer.
        LookImport importer = new LookImport(table);
        reader.accept(importer);
        return importer;
    }

    public int map(int handle) {
        // 0 means no look and maps to itself. Any other handle not imported so far throws, because
        // -1 marks a miss.
        if (handle == 0) {
            return 0;
        }

        int mapped = map.get(handle, -1);
        if (mapped < 0) {
            throw new IllegalArgumentException("look " + handle + " was not defined");
        }
        return mapped;
    }

    public int size() {
        return map.size();
    }

    @Override
    public void base(int handle, int state, int biome, int face) {
        map.put(handle, table.base(state, biome, face));
    }

    @Override
    public void composite(int handle, int kind, int first, int second, int third) {
        int mapped =
            switch (kind) {
                case LookTable.BLEND -> table.blend(map(first), map(second));
                case LookTable.LERP -> table.lerp(map(first), map(second), Float.intBitsToFloat(third));
                case LookTable.SHADE -> table.shade(map(first), Float.intBitsToFloat(third));
                default -> throw new IllegalArgumentException("look kind " + kind);
            };
        map.put(handle, mapped);
    }

    @Override
    public void vine(int handle, int base, int openMask, int[] vines, float[] coverages, int count) {
        int[] mapped = new int[count];
        for (int i = 0; i < count; i++) {
            mapped[i] = map(vines[i]);
        }
        // The arguments are reordered for table.vine, which takes the open mask last.
        map.put(handle, table.vine(map(base), mapped, coverages, count, openMask));
    }

    @Override
    public void mix(int handle, int[] looks, int[] weights, int count) {
        int[] mapped = new int[count];
        // The weights are copied so the sort below leaves the caller's array untouched.
        int[] w = weights.clone();
        for (int i = 0; i < count; i++) {
            mapped[i] = map(looks[i]);
        }
        // Insertion sort by mapped handle, carrying the weights along.
        for (int i = 1; i < count; i++) {
            int h = mapped[i];
            int wi = w[i];
            int j = i - 1;
            while (j >= 0 && mapped[j] > h) {
                mapped[j + 1] = mapped[j];
                w[j + 1] = w[j];
                j--;
            }
            mapped[j + 1] = h;
            w[j + 1] = wi;
        }
        // Entries reach table.mix in ascending table-handle order, so the same parts and weights
        // give the same arguments whatever order the source listed them in.
        map.put(handle, table.mix(mapped, w, count));
    }
}
