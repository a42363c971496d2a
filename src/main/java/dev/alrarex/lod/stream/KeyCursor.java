package dev.alrarex.lod.stream;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A bounded-pass cursor over a {@link ConcurrentHashMap}: an entry concurrently inserted or
 * removed mid-pass may be missed until the next pass, so callers must tolerate missed work.
 */
final class KeyCursor<K, V> {
    private final ConcurrentHashMap<K, V> map;
    private Iterator<Map.Entry<K, V>> iterator;

    KeyCursor(ConcurrentHashMap<K, V> map) {
        this.map = map;
    }

    /** The next batch of entry copies, resuming where the previous call stopped; a new pass starts after one ends. */
    List<Map.Entry<K, V>> next(int max) {
        // Not thread-safe, so one sweeper at a time. The ConcurrentHashMap iterator is weakly
        // consistent and never throws ConcurrentModificationException.
        if (iterator == null) iterator = map.entrySet().iterator();
        List<Map.Entry<K, V>> batch = new ArrayList<>(Math.min(max, 256));
        while (batch.size() < max && iterator.hasNext()) {
            var entry = iterator.next();
            // Copies fix key and value as read, so later map writes do not change a returned
            // batch.
            batch.add(Map.entry(entry.getKey(), entry.getValue()));
        }
        // A batch that ends exactly at the map's end also resets, so the next call starts a fresh
        // pass.
        if (!iterator.hasNext()) iterator = null;
        return batch;
    }
}
