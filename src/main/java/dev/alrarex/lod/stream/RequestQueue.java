package dev.alrarex.lod.stream;

import dev.alrarex.lod.TileKey;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Predicate;

/**
 * One entry per key, moving through QUEUED, RUNNING and READY. The running, ready and refinement
 * counters must always match the entries' states.
 */
final class RequestQueue {
    /**
     * After this many visible starts in a row, the most urgent hidden entry goes next.
     */
    static final int HIDDEN_SHARE = 8;

    /**
     * Refinements at this level or coarser count as coarse refinements.
     */
    static final int COARSE_LEVEL = 3;

    /**
     * While fewer coarse refinements than this run, a queued coarse refinement is preferred over a finer one.
     */
    static final int COARSE_FLOOR = 2;

    enum State {QUEUED, RUNNING, READY}

    enum Urgency {
        /**
         * Work for tiles without resident cover, or ranked by an explicit priority.
         */
        COVER,
        /**
         * Covered work for tiles in view.
         */
        VISIBLE,
        /**
         * Covered work for tiles out of view.
         */
        HIDDEN
    }

    /**
     * The key, refinement flag, urgency and priority decide where an entry sits in the queued set.
     * They may change only while it is out of that set.
     */
    static final class Entry {
        final TileKey key;
        final long seq;
        Urgency urgency;
        double priority;
        volatile long lastRequestedFrame;
        long generation;
        State state = State.QUEUED;
        boolean deep;
        boolean refinement;
        boolean runningRefinement;
        boolean runningCoarse;

        Entry(TileKey key, long seq, Urgency urgency, double priority, long frame) {
            this.key = key;
            this.seq = seq;
            this.urgency = urgency;
            this.priority = priority;
            this.lastRequestedFrame = frame;
        }
    }

    /**
     * Non-refinements come before refinements. Non-refinements sort by urgency in declaration
     * order, and cover work goes coarser level first. Refinements go finer level first. After
     * that, smaller priority first, then coarser level, then request order.
     */
    private static final Comparator<Entry> ORDER = (a, b) -> {
        if (a.refinement != b.refinement) {
            return a.refinement ? 1 : -1;
        }
        if (a.refinement) {
            // Refinements run finer levels first.
            int byLevel = Integer.compare(a.key.level(), b.key.level());
            if (byLevel != 0) {
                return byLevel;
            }
        } else {
            int byUrgency = a.urgency.compareTo(b.urgency);
            if (byUrgency != 0) {
                return byUrgency;
            }
            if (a.urgency == Urgency.COVER) {
                int byLevel = Integer.compare(b.key.level(), a.key.level());
                if (byLevel != 0) {
                    return byLevel;
                }
            }
        }
        int byPriority = Double.compare(a.priority, b.priority);
        if (byPriority != 0) {
            return byPriority;
        }
        int byLevel = Integer.compare(b.key.level(), a.key.level());
        if (byLevel != 0) {
            return byLevel;
        }
        // seq is unique, so two distinct entries never compare equal; the TreeSet would silently
        // drop one if they did.
        return Long.compare(a.seq, b.seq);
    };

    private final HashMap<TileKey, Entry> entries = new HashMap<>();
    private final TreeSet<Entry> queued = new TreeSet<>(ORDER);
    private long nextSeq;
    private int running;
    private int runningRefinements;
    private int runningCoarseRefinements;
    private int ready;
    /**
     * Visible starts made while hidden work waited, since the last hidden start.
     */
    private int visibleStreak;

    Entry get(TileKey key) {
        return entries.get(key);
    }

    List<TileKey> keys() {
        // A copy, so callers may enqueue or remove while iterating over it.
        return new ArrayList<>(entries.keySet());
    }

    Entry enqueue(TileKey key, double priority, long frame) {
        return enqueue(key, Urgency.COVER, priority, frame, false);
    }

    Entry enqueue(TileKey key, double priority, long frame, boolean refinement) {
        return enqueue(key, Urgency.COVER, priority, frame, refinement);
    }

    /**
     * A key holds at most one entry; the old one must be removed before the key is requested
     * again. deep keeps the original refinement flag even after promote clears refinement.
     */
    Entry enqueue(TileKey key, Urgency urgency, double priority, long frame, boolean refinement) {
        if (entries.containsKey(key)) {
            throw new IllegalStateException("Already requested: " + key);
        }
        Entry entry = new Entry(key, nextSeq++, urgency, priority, frame);
        entry.deep = refinement;
        entry.refinement = refinement;
        entries.put(key, entry);
        queued.add(entry);
        return entry;
    }

    /**
     * Turns a refinement into ordinary work, reordering it if it is still queued.
     */
    void promote(Entry entry) {
        if (!entry.refinement) {
            return;
        }
        // The entry must leave the TreeSet before its flag changes, because the set finds it by
        // its ordering fields.
        if (entry.state == State.QUEUED) {
            queued.remove(entry);
            entry.refinement = false;
            queued.add(entry);
        } else {
            // Not in the queued set, so only the flag changes.
            entry.refinement = false;
        }
    }

    /**
     * Whether two priorities are within one percent of each other.
     */
    static boolean close(double a, double b) {
        // 100 and 100.9 are close; 100 and 102 are not. Zero is close only to zero.
        return Math.abs(a - b) <= 0.01 * Math.max(Math.abs(a), Math.abs(b));
    }

    void reprioritize(Entry entry, double priority) {
        reprioritize(entry, entry.urgency, priority);
    }

    void reprioritize(Entry entry, Urgency urgency, double priority) {
        if (entry.urgency == urgency && Double.compare(entry.priority, priority) == 0) {
            return;
        }
        // Same rule: a queued entry is removed before its ordering fields change, then added
        // again.
        if (entry.state == State.QUEUED) {
            queued.remove(entry);
            entry.urgency = urgency;
            entry.priority = priority;
            queued.add(entry);
        } else {
            entry.urgency = urgency;
            entry.priority = priority;
        }
    }

    /**
     * @return the next queued entry, now marked {@link State#RUNNING}, or {@code null} when none is queued
     */
    Entry pollNext() {
        return pollNext(Integer.MAX_VALUE);
    }

    /**
     * @param maxRefinementsRunning cap on simultaneously running refinements; when it is reached and the
     *                              next entry is a refinement, nothing is started
     */
    Entry pollNext(int maxRefinementsRunning) {
        Entry entry = queued.isEmpty() ? null : queued.first();
        if (entry != null && !entry.refinement && entry.urgency == Urgency.VISIBLE) {
            // fence(VISIBLE) sorts after every visible non-refinement, so higher() returns the
            // most urgent hidden entry if one is queued.
            Entry hidden = queued.higher(fence(Urgency.VISIBLE));
            if (hidden != null && !hidden.refinement && hidden.urgency == Urgency.HIDDEN) {
                // With HIDDEN_SHARE 8, seven visible starts are followed by the hidden entry on
                // the eighth call.
                if (++visibleStreak >= HIDDEN_SHARE) {
                    entry = hidden;
                    visibleStreak = 0;
                }
            } else {
                // With no hidden work waiting, the streak starts over.
                visibleStreak = 0;
            }
        }
        // A finer refinement at the head gives way to the first queued refinement at COARSE_LEVEL
        // or coarser, while fewer than COARSE_FLOOR coarse refinements are running.
        if (entry != null && entry.refinement && entry.key.level() < COARSE_LEVEL
                && runningCoarseRefinements < COARSE_FLOOR) {
            Entry coarse = queued.ceiling(COARSE_REFINEMENTS);
            if (coarse != null && coarse.refinement) {
                entry = coarse;
            }
        }
        // The cap is checked after any substitution, so a swapped-in coarse refinement is held
        // back too.
        if (entry != null && entry.refinement && runningRefinements >= maxRefinementsRunning) {
            entry = null;
        }
        if (entry == null) {
            return null;
        }
        queued.remove(entry);
        entry.state = State.RUNNING;
        // Flags are recorded at start so leave() decrements the same counters even if promote
        // clears refinement while the entry runs.
        entry.runningRefinement = entry.refinement;
        entry.runningCoarse = entry.refinement && entry.key.level() >= COARSE_LEVEL;
        running++;
        if (entry.runningRefinement) {
            runningRefinements++;
        }
        if (entry.runningCoarse) {
            runningCoarseRefinements++;
        }
        return entry;
    }

    /** Orders just before the first queued refinement at {@link #COARSE_LEVEL} or coarser. */
    private static final Entry COARSE_REFINEMENTS = coarseFence();

    private static Entry coarseFence() {
        // Lowest priority and seq place this fence before every real refinement at COARSE_LEVEL.
        // It is only used as a search bound and never added.
        Entry fence = new Entry(new TileKey(COARSE_LEVEL, 0, 0),
                Long.MIN_VALUE, Urgency.COVER, Double.NEGATIVE_INFINITY, 0L);
        fence.refinement = true;
        return fence;
    }

    /**
     * Whether the head of the queue is cover work.
     */
    boolean coverQueued() {
        if (queued.isEmpty()) {
            return false;
        }
        Entry first = queued.first();
        return !first.refinement && first.urgency == Urgency.COVER;
    }

    /**
     * Whether the queue is non-empty and every queued entry is a refinement.
     */
    boolean onlyRefinementsQueued() {
        return !queued.isEmpty() && queued.first().refinement;
    }

    /**
     * An entry ordered after every queued non-refinement entry of the given urgency and before those of
     * the next urgency.
     */
    private static Entry fence(Urgency urgency) {
        // Infinite priority, level 0 and the largest seq place it after every real entry of that
        // urgency. It is only used as a search bound.
        return new Entry(new TileKey(0, 0, 0), Long.MAX_VALUE, urgency, Double.POSITIVE_INFINITY, 0L);
    }

    /**
     * Puts an entry back into the queue.
     */
    void requeue(Entry entry) {
        // leave() releases the accounting of whatever state the entry was in, so requeue works
        // from RUNNING or READY alike.
        leave(entry);
        entry.state = State.QUEUED;
        queued.add(entry);
    }

    /**
     * Marks an entry {@link State#READY}.
     */
    void markReady(Entry entry) {
        leave(entry);
        entry.state = State.READY;
        ready++;
    }

    /**
     * Removes an entry from whichever state it occupies; ignored when the key now maps to another entry.
     */
    void remove(Entry entry) {
        // A stale entry whose key was enqueued again leaves the newer entry untouched.
        if (entries.get(entry.key) != entry) {
            return;
        }
        leave(entry);
        entries.remove(entry.key);
    }

    /**
     * The snapshot persists across calls, so one pass can span many calls.
     */
    private Entry[] cancelScan = new Entry[0];
    private int cancelIndex;

    /**
     * Cancels unwanted queued entries from a snapshot of the queue, checking at most {@code maxEntries}
     * per call; entries added after the snapshot are covered by the next pass.
     */
    int cancelSome(Predicate<Entry> wanted, int maxEntries) {
        // A new snapshot is taken only after the previous one is fully walked.
        if (cancelIndex >= cancelScan.length) {
            cancelScan = queued.toArray(new Entry[0]);
            cancelIndex = 0;
        }
        // At least one entry is checked per call, even when maxEntries is zero or negative.
        int end = Math.min(cancelScan.length, cancelIndex + Math.max(1, maxEntries));
        int cancelled = 0;
        while (cancelIndex < end) {
            Entry entry = cancelScan[cancelIndex];
            cancelScan[cancelIndex] = null; // let the snapshot be reclaimed incrementally
            // Entries that started, became ready or were replaced since the snapshot are skipped.
            if (entry.state == State.QUEUED && entries.get(entry.key) == entry && !wanted.test(entry)) {
                queued.remove(entry);
                entries.remove(entry.key);
                cancelled++;
            }
            cancelIndex++;
        }
        return cancelled;
    }

    /**
     * Cancels every {@link State#QUEUED} entry that is not wanted.
     */
    int cancel(Predicate<Entry> wanted) {
        int cancelled = 0;
        // Removing through the iterator keeps the TreeSet consistent during the walk.
        Iterator<Entry> it = queued.iterator();
        while (it.hasNext()) {
            Entry entry = it.next();
            if (!wanted.test(entry)) {
                it.remove();
                entries.remove(entry.key);
                cancelled++;
            }
        }
        return cancelled;
    }

    int queuedCount() {
        return queued.size();
    }

    int runningCount() {
        return running;
    }

    int readyCount() {
        return ready;
    }

    /**
     * Releases the accounting tied to the entry's current state.
     */
    private void leave(Entry entry) {
        // RUNNING flags are cleared so a later leave() cannot decrement the counters twice.
        switch (entry.state) {
            case QUEUED -> queued.remove(entry);
            case RUNNING -> {
                running--;
                if (entry.runningRefinement) {
                    runningRefinements--;
                }
                if (entry.runningCoarse) {
                    runningCoarseRefinements--;
                }
                entry.runningRefinement = false;
                entry.runningCoarse = false;
            }
            case READY -> ready--;
        }
    }
}
