/*
 * Tracks the tiles that hold output, the bytes they use, and evicts tiles that are not on screen
 * when the total exceeds a budget. put and evict update three things together: the resident map,
 * the packed-key set and the byte counter. The packed set lets RequestRanking test cover by packed
 * key. Keys passed to markVisible are skipped by evict.
 */
package dev.alrarex.lod.stream;

import dev.alrarex.lod.TileKey;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.ToDoubleFunction;

final class Residency {
    static final class Resident {
        final TileKey key;
        final long bytes;
        final long generation;
        final double priority;
        volatile long lastVisibleFrame;

        Resident(TileKey key, long bytes, long generation, double priority, long frame) {
            this.key = key;
            this.bytes = bytes;
            this.generation = generation;
            this.priority = priority;
            this.lastVisibleFrame = frame;
        }
    }

    /**
     * When no keep score separates them, the tiles unseen longest go first, then lower levels,
     * then larger meshes.
     */
    private static final Comparator<Resident> EVICTION_ORDER = Comparator
            .comparingLong((Resident r) -> r.lastVisibleFrame)
            .thenComparingInt(r -> r.key.level())
            .thenComparingLong(r -> -r.bytes);

    /**
     * Pairs a resident with a keep score that is computed once per evict call, so the sort
     * compares fixed values.
     */
    private static final class Candidate {
        final Resident resident;
        final double keep;

        Candidate(Resident resident, double keep) {
            this.resident = resident;
            this.keep = keep;
        }
    }

    private static final Comparator<Candidate> CANDIDATE_ORDER =
            Comparator.comparingDouble((Candidate c) -> c.keep).thenComparing(c -> c.resident, EVICTION_ORDER);

    private final ConcurrentHashMap<TileKey, Resident> residents = new ConcurrentHashMap<>();
    private final PackedKeySet packed = new PackedKeySet();
    private final AtomicLong bytes = new AtomicLong();
    private Set<TileKey> visible = Set.of();
    private List<TileKey> visibleList;

    Resident get(TileKey key) {
        return residents.get(key);
    }

    /**
     * Snapshot of the resident keys.
     */
    List<TileKey> keys() {
        return new ArrayList<>(residents.keySet());
    }

    boolean containsPacked(long packedKey) {
        return packed.contains(packedKey);
    }

    void put(TileKey key, long meshBytes, long generation, double priority, long frame) {
        Resident previous = residents.put(key, new Resident(key, meshBytes, generation, priority, frame));
        packed.add(key.pack());
        // Adds only the change when a key is replaced, so replacing a 4,000-byte mesh with a
        // 6,000-byte one adds 2,000.
        bytes.addAndGet(meshBytes - (previous == null ? 0L : previous.bytes));
    }

    /**
     * Marks the given tiles as shown on this frame; shown tiles are never evicted.
     *
     * @return the residents among the given keys
     */
    List<Resident> markVisible(List<TileKey> keys, long frame) {
        // The visible set is rebuilt only when a different list is passed.
        if (keys != visibleList) {
            // The list is compared by reference, not by contents.
            visible = new HashSet<>(keys);
            visibleList = keys;
        }
        List<Resident> seen = new ArrayList<>(keys.size());
        for (TileKey key : keys) {
            Resident resident = residents.get(key);
            if (resident == null) {
                continue;
            }
            resident.lastVisibleFrame = frame;
            seen.add(resident);
        }
        return seen;
    }

    /**
     * Evicts unshown output while the budget is exceeded.
     */
    int evict(long budgetBytes, Consumer<TileKey> remove) {
        return evict(budgetBytes, key -> 0.0, remove);
    }

    /**
     * Evicts unshown output in increasing {@code keep(key)} order.
     */
    int evict(long budgetBytes, ToDoubleFunction<TileKey> keep, Consumer<TileKey> remove) {
        if (bytes.get() <= budgetBytes) {
            return 0;
        }
        // Every resident that is not visible becomes a candidate, even though eviction may stop
        // after only a few.
        List<Candidate> candidates = new ArrayList<>();
        for (Resident resident : residents.values()) {
            if (!visible.contains(resident.key)) {
                candidates.add(new Candidate(resident, keep.applyAsDouble(resident.key)));
            }
        }
        candidates.sort(CANDIDATE_ORDER);

        int evicted = 0;
        for (Candidate candidate : candidates) {
            Resident resident = candidate.resident;
            // Checked before each removal, so eviction stops as soon as the total fits. With a 10
            // MiB budget, 12 MiB resident and candidates of 1.5 and 1 MiB, both are evicted: 10.5
            // MiB, then 9.5 MiB.
            if (bytes.get() <= budgetBytes) {
                break;
            }
            // Removes the entry only if the key still maps to this same Resident, so a tile
            // replaced by put since the scan is skipped.
            if (!residents.remove(resident.key, resident)) {
                continue;
            }
            // The packed set and byte total follow the map removal so all three stay in step.
            packed.remove(resident.key.pack());
            bytes.addAndGet(-resident.bytes);
            remove.accept(resident.key);
            evicted++;
        }
        return evicted;
    }

    long bytes() {
        return bytes.get();
    }

    int count() {
        return residents.size();
    }
}
