package dev.alrarex.render.vitrail;

import dev.alrarex.lod.TileKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

/**
 * The visible tiles that have a layout, derived once per draw set and layout epoch and
 * shared by every caller that needs it.
 */
final class LayoutKeys {

    private List<TileKey> visible;
    /**
     * -1 is never a valid epoch, so nothing matches before the first build.
     */
    private long epoch = -1;
    private List<TileKey> keys = List.of();
    private int builds;

    /** The keys for {@code visible} at layout {@code residentEpoch}, rebuilt only when
     *  either changes. Identity, not equality, on the list: a changed draw set is
     *  expected to carry a new list. */
    List<TileKey> get(List<TileKey> visible, long residentEpoch, Predicate<TileKey> hasLayout) {
        // A list changed in place without a new epoch is not noticed.
        if (visible != this.visible || residentEpoch != this.epoch) {
            List<TileKey> out = new ArrayList<>(visible.size());
            for (TileKey key : visible) {
                if (hasLayout.test(key)) out.add(key);
            }
            // Unmodifiable because the same list is handed to every caller until the next rebuild.
            this.keys = Collections.unmodifiableList(out);
            this.visible = visible;
            this.epoch = residentEpoch;
            builds++;
        }
        return keys;
    }

    /** How many times the keys were rebuilt. */
    int builds() {
        return builds;
    }
}
