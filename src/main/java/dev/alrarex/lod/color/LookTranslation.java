/*
 * Rebuilds looks from a remote LookSource as looks in the local LookTable, on demand. translate
 * first translates an entry's child handles, then makes the matching request on the local table,
 * so every child is already local when its parent is interned. Results are cached in an IntIntMap
 * keyed by remote handle, so a repeated handle is answered from the map. The vine and mix helpers
 * rebuild the two kinds whose children sit in a packed list.
 */
package dev.alrarex.lod.color;

/**
 * A view through which a remote table's looks are expressed in the local table. Entries are
 * translated only when asked for, and each translation is remembered.
 *
 * <p>Not thread safe.
 */
public final class LookTranslation {
    private final LookSource from;
    private final LookTable to;
    private final IntIntMap map = new IntIntMap(4096);

    public LookTranslation(LookSource from, LookTable to) {
        this.from = from;
        this.to = to;
    }

    public int translate(int handle) {
        if (handle <= 0) { // Handle 0 and literals pass through unchanged.
            return handle;
        }
        int known = map.get(handle, -1);
        if (known >= 0) {
            return known;
        }
        int translated = switch (from.kind(handle)) {
            // Base looks hold raw state, biome and face values rather than handles, so they pass
            // through untranslated.
            case LookTable.BASE ->
                to.base(from.a(handle), from.b(handle), from.c(handle));
            case LookTable.BLEND ->
                to.blend(translate(from.a(handle)), translate(from.b(handle)));
            // The fraction travels as its bits.
            case LookTable.LERP -> to.lerp(translate(from.a(handle)),
                    translate(from.b(handle)),
                    Float.intBitsToFloat(from.c(handle)));
            case LookTable.VINE -> vine(handle);
            case LookTable.SHADE ->
                to.shade(translate(from.a(handle)), Float.intBitsToFloat(from.c(handle)));
            case LookTable.MIX -> mix(handle);
            default -> throw new IllegalArgumentException("unknown look " + handle);
        };
        map.put(handle, translated);
        return translated;
    }

    /** Entries translated so far. */
    public int size() {
        return map.size();
    }

    private int vine(int handle) {
        int n = from.vineCount(handle);
        int[] vines = new int[n];
        float[] coverages = new float[n];
        for (int i = 0; i < n; i++) {
            vines[i] = translate(from.vineHandle(handle, i));
            coverages[i] = from.vineCoverage(handle, i);
        }
        // Coverages and open bits are plain values and are copied as they are; only the base and
        // each vine layer are handles that need translating.
        return to.vine(translate(from.vineBase(handle)), vines, coverages, n, from.vineOpen(handle));
    }

    private int mix(int handle) {
        int n = from.mixCount(handle);
        int[] handles = new int[n];
        int[] weights = new int[n];
        for (int i = 0; i < n; i++) {
            handles[i] = translate(from.mixHandle(handle, i));
            weights[i] = from.mixWeight(handle, i);
        }
        // The local mix needs strictly ascending handles, and translation need not keep the order:
        // remote components 5 and 9 at 128 each may map to 7 and 3, which sort to (3,128),(7,128).
        for (int i = 1; i < n; i++) { // Translation can reorder: re-sort, merge, and normalize.
            int h = handles[i];
            int w = weights[i];
            int j = i - 1;
            while (j >= 0 && handles[j] > h) {
                handles[j + 1] = handles[j];
                weights[j + 1] = weights[j];
                j--;
            }
            handles[j + 1] = h;
            weights[j + 1] = w;
        }
        // Merge duplicates and track the heaviest; a nested mix falls back to it.
        int count = 0;
        int heaviest = 0;
        boolean nested = false;
        // Components that map to the same local handle add their weights, so the sum is kept; if
        // both map to 4, the result is (4,256) and mix returns 4 bare.
        for (int i = 0; i < n; i++) {
            nested |= to.kind(handles[i]) == LookTable.MIX;
            if (count > 0 && handles[count - 1] == handles[i]) {
                weights[count - 1] += weights[i];
            } else {
                handles[count] = handles[i];
                weights[count] = weights[i];
                count++;
            }
            if (weights[count - 1] > weights[heaviest]) {
                heaviest = count - 1;
            }
        }
        // The local mix rejects MIX components, so the heaviest merged component stands in.
        if (nested) {
            return handles[heaviest];
        }
        return to.mix(handles, weights, count);
    }
}
