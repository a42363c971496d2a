package dev.alrarex.render.vitrail;

import dev.alrarex.lod.TileKey;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.IntFunction;
import java.util.function.Predicate;

/**
 * Picks the tiles to request layouts for, remembering which requests are still open so
 * none is asked twice, and re-asking for those whose jobs were shed.
 */
final class LayoutRecovery {

    private final Set<TileKey> asked = new HashSet<>();
    private long asks;

    /** Up to {@code max} visible tiles in need of a layout, never one already asked for;
     *  {@code dropped} names jobs shed under overflow, which are forgotten here and may
     *  be picked again within the same call. */
    List<TileKey> pick(List<TileKey> visible, Predicate<TileKey> needsLayout,
                       IntFunction<List<TileKey>> dropped, int max) {
        List<TileKey> out = new ArrayList<>(max);
        for (TileKey key : visible) {
            if (out.size() >= max) break;
            // needsLayout is tested first, so a tile only enters asked once it is actually
            // requested. A false add means the request is still open.
            if (needsLayout.test(key) && asked.add(key)) out.add(key);
        }
        // Draining repeats because shed keys that no longer need a layout add nothing. It stops
        // once a drain comes back empty.
        while (out.size() < max) {
            List<TileKey> batch = dropped.apply(max - out.size());
            if (batch.isEmpty()) break;
            for (TileKey key : batch) {
                // Clearing the key first is what lets a shed key pass the asked check again.
                asked.remove(key);
                if (needsLayout.test(key) && asked.add(key)) out.add(key);
            }
        }
        asks += out.size();
        return out;
    }

    /** A delivery or a rejection closes the request for that key. */
    void settled(TileKey key) {
        asked.remove(key);
    }

    long asks() {
        return asks;
    }
}
