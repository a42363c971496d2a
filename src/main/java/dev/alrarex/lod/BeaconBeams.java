package dev.alrarex.lod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A set of beacon beams, sorted by position and with at most one beam per position.
 */
public final class BeaconBeams implements Iterable<BeaconBeam> {
    /** The most beams one set keeps. */
    public static final int MAX_PER_TILE = 64;

    /**
     * The one shared empty set; of, union and inside return it rather than allocating.
     */
    public static final BeaconBeams NONE = new BeaconBeams(new BeaconBeam[0]);

    /** Sorted by {@link BeaconBeam#compare}. */
    private final BeaconBeam[] beams;

    private BeaconBeams(BeaconBeam[] sortedUnique) {
        this.beams = sortedUnique;
    }

    /**
     * @param beams any order; a beam at an already taken position is dropped, and so is every
     *              beam past {@link #MAX_PER_TILE}
     */
    public static BeaconBeams of(Collection<BeaconBeam> beams) {
        if (beams.isEmpty()) {
            return NONE;
        }
        // Copies the collection, so on a duplicate position, the first beam in the collection's
        // iteration order wins.
        return sortedUnique(new ArrayList<>(beams));
    }

    /** Union of the parts, taking one beam from each part per round so that, under the cap,
     *  no part loses its beams merely for coming later in the argument list. */
    public static BeaconBeams union(BeaconBeams... parts) {
        BeaconBeams single = null;
        int nonEmpty = 0;
        int total = 0;
        for (BeaconBeams part : parts) {
            if (part == null || part.isEmpty()) {
                continue;
            }
            nonEmpty++;
            total += part.size();
            single = part;
        }
        if (nonEmpty == 0) {
            return NONE;
        }
        // A lone non-empty part is already sorted, unique and capped, so it is returned as is.
        if (nonEmpty == 1) {
            return single;
        }
        // Up to twice the cap is gathered because sortedUnique drops beams at shared positions.
        // The check runs only between rounds, so one round can overshoot it.
        java.util.List<BeaconBeam> taken = new java.util.ArrayList<>(Math.min(total, 2 * MAX_PER_TILE));
        int round = 0;
        while (taken.size() < total && taken.size() < 2 * MAX_PER_TILE) {
            for (BeaconBeams part : parts) {
                // Each part is sorted, so every part contributes its lowest-sorted beams first.
                // Shorter parts simply stop contributing.
                if (part != null && round < part.size()) {
                    taken.add(part.beams[round]);
                }
            }
            round++;
        }
        return sortedUnique(taken);
    }

    /**
     * Keeps the first beam at each position, in list order, up to {@link #MAX_PER_TILE} beams,
     * then sorts them.
     */
    private static BeaconBeams sortedUnique(java.util.List<BeaconBeam> list) {
        java.util.List<BeaconBeam> unique = new java.util.ArrayList<>(list.size());
        // The inner scan is quadratic but bounded, since unique never grows past MAX_PER_TILE.
        keep: for (BeaconBeam beam : list) {
            for (BeaconBeam kept : unique) {
                if (kept.samePosition(beam)) {
                    continue keep;
                }
            }
            unique.add(beam);
            if (unique.size() == MAX_PER_TILE) {
                break;
            }
        }
        BeaconBeam[] array = unique.toArray(new BeaconBeam[0]);
        Arrays.sort(array, BeaconBeam::compare);
        return new BeaconBeams(array);
    }

    /** The beams starting inside the area, or this when all of them do. */
    public BeaconBeams inside(int minX, int minZ, int maxX, int maxZ) {
        // Counts first so that the common all-inside and none-inside cases allocate nothing.
        int kept = 0;
        for (BeaconBeam beam : beams) {
            if (beam.inside(minX, minZ, maxX, maxZ)) {
                kept++;
            }
        }
        if (kept == beams.length) {
            return this;
        }
        if (kept == 0) {
            return NONE;
        }
        BeaconBeam[] out = new BeaconBeam[kept];
        int at = 0;
        for (BeaconBeam beam : beams) {
            if (beam.inside(minX, minZ, maxX, maxZ)) {
                out[at++] = beam;
            }
        }
        return new BeaconBeams(out);
    }

    /** The beams starting inside the tile, or this when all of them do. */
    public BeaconBeams inside(TileKey key) {
        int size = key.sizeBlocks();
        // Covers the half-open block range [min, min + size) on both axes.
        return inside(key.minBlockX(), key.minBlockZ(), key.minBlockX() + size, key.minBlockZ() + size);
    }

    public int size() {
        return beams.length;
    }

    public boolean isEmpty() {
        return beams.length == 0;
    }

    public BeaconBeam get(int i) {
        return beams[i];
    }

    /** The beam whose beacon is at this position, or null. */
    public BeaconBeam at(int x, int y, int z) {
        for (BeaconBeam beam : beams) {
            if (beam.x() == x && beam.y() == y && beam.z() == z) {
                return beam;
            }
        }
        return null;
    }

    /** Folds the beams into a running hash. */
    public long mixInto(long hash) {
        for (BeaconBeam beam : beams) {
            // Beams are folded in sorted order, so equal sets always give the same result; the
            // order matters to the hash.
            hash = BeaconBeam.mix(hash ^ beam.hash() ^ 0x6a09e667f3bcc909L);
        }
        return hash;
    }

    @Override
    public Iterator<BeaconBeam> iterator() {
        return new Iterator<>() {
            private int next;

            @Override
            public boolean hasNext() {
                return next < beams.length;
            }

            @Override
            public BeaconBeam next() {
                if (next >= beams.length) {
                    throw new NoSuchElementException();
                }
                return beams[next++];
            }
        };
    }

    @Override
    public boolean equals(Object o) {
        // Holds for equal contents because both arrays are sorted the same way and deduplicated.
        return o instanceof BeaconBeams other && Arrays.equals(beams, other.beams);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(beams);
    }

    @Override
    public String toString() {
        return Arrays.toString(beams);
    }
}
