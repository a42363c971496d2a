package dev.alrarex.server;

import dev.alrarex.lod.ColumnTile;
import dev.alrarex.lod.TileKey;
import dev.alrarex.lod.source.GeneratedChunks;
import dev.alrarex.lod.store.TileStore;
import dev.alrarex.lod.stream.BackgroundProducer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

/**
 * Produces inner tiles from the world generator for the area around players,
 * overlaid with any saved tile data. The resulting parts are tagged with
 * {@link #MARKER} so a stored generated tile is recognised and skipped later.
 */
final class GenerationProducer implements BackgroundProducer {

    /**
     * Rescan the players' surroundings at most every 20 seconds (20_000_000_000 ns).
     */
    static final long RESCAN_NANOS = 20_000_000_000L;

    /** Value stored at {@link #MARKER_SLOT} to mark a payload as generated. */
    static final long MARKER = 7887618732835930113L;

    /** Index of the marker inside a parts payload. */
    static final int MARKER_SLOT = 16;

    private final GeneratedChunks generated;
    private final SavedTiles saved;
    private final TileStore store;
    private final Supplier<List<int[]>> playerChunks;
    private final int radiusChunks;

    /** Tiles this session has stored or found already generated on disk. */
    private final Set<TileKey> done = ConcurrentHashMap.newKeySet();
    /** Tiles dispatched and not yet completed — never handed out twice. */
    private final Set<TileKey> inFlight = ConcurrentHashMap.newKeySet();
    private final AtomicLong produced = new AtomicLong();
    private final AtomicLong skipped = new AtomicLong();
    private final AtomicLong nanos = new AtomicLong();

    private List<TileKey> order = List.of();
    private int cursor;
    /**
     * Starts far in the past so the first next() scans at once, and halved so now - scannedNanos
     * cannot overflow.
     */
    private long scannedNanos = Long.MIN_VALUE / 2;
    /** Size of the last spiral scan; {@link #progress} divides against it. */
    private volatile int total;

    GenerationProducer(GeneratedChunks generated, SavedTiles saved, TileStore store,
                       Supplier<List<int[]>> playerChunks, int radiusChunks) {
        this.generated = generated;
        this.saved = saved;
        this.store = store;
        this.playerChunks = playerChunks;
        this.radiusChunks = radiusChunks;
    }

    @Override
    public synchronized TileKey next() {
        // order, cursor and total change only here, under the monitor. done and inFlight are
        // concurrent because completed() is not synchronized.
        long now = System.nanoTime();
        if (now - scannedNanos >= RESCAN_NANOS) {
            scannedNanos = now;
            order = scan();
            cursor = 0;
            total = order.size();
        }
        while (cursor < order.size()) {
            TileKey key = order.get(cursor++);
            if (done.contains(key) || inFlight.contains(key)) continue;
            // A tile already stored with the generation marker counts as done.
            if (store.readParts(key).map(GenerationProducer::generated).orElse(false)) {
                done.add(key);
                skipped.incrementAndGet();
                continue;
            }
            inFlight.add(key);
            return key;
        }
        return null;
    }

    /** True when a stored parts payload carries the generation marker. */
    static boolean generated(long[] parts) {
        // Payloads of MARKER_SLOT entries or fewer have no marker slot and are treated as not
        // generated.
        return parts.length > MARKER_SLOT && parts[MARKER_SLOT] == MARKER;
    }

    @Override
    public void completed(TileKey key, boolean stored) {
        if (stored) done.add(key);
        inFlight.remove(key);
    }

    @Override
    public Produced produce(TileKey key) {
        long t0 = System.nanoTime();
        ColumnTile base = generated.generate(key, 0);
        // MARKER_SLOT + 1 = 17 slots. Without an overlay the first 16 stay zero.
        long[] parts = new long[MARKER_SLOT + 1];
        SavedTiles.WithParts overlaid = saved == null ? null : saved.buildOver(key, 0, base);
        ColumnTile tile = base;
        if (overlaid != null) {
            tile = overlaid.tile();
            // Copies exactly 16 entries, so an overlay's parts must hold at least MARKER_SLOT
            // entries or arraycopy throws.
            System.arraycopy(overlaid.parts(), 0, parts, 0, MARKER_SLOT);
        }
        parts[MARKER_SLOT] = MARKER;
        produced.incrementAndGet();
        nanos.addAndGet(System.nanoTime() - t0);
        return new Produced(tile, parts);
    }

    /** Whether the tile lies within the radius of any player and still wants work. */
    boolean plans(TileKey key) {
        // A tile spans 4 << level chunks per side. dx and dz are the chunk's distance outside that
        // span, 0 when inside. Example: level 0, x = 3 covers 12..16, and a player at chunk 20
        // gives dx = 4.
        int tileChunks = 4 << key.level();
        for (int[] chunk : playerChunks.get()) {
            long dx = Math.max(0, Math.max(key.x() * (long) tileChunks - chunk[0],
                    chunk[0] - (key.x() * (long) tileChunks + tileChunks)));
            long dz = Math.max(0, Math.max(key.z() * (long) tileChunks - chunk[1],
                    chunk[1] - (key.z() * (long) tileChunks + tileChunks)));
            if (dx * dx + dz * dz <= (long) radiusChunks * radiusChunks) {
                // Tiles above level 0 always want work while in range. Level 0 wants work only
                // until done.
                return key.level() > 0 || !done.contains(key);
            }
        }
        return false;
    }

    @Override
    public double progress() {
        int all = total;
        // NaN until a scan has found tiles. Capped at 1 because done keeps tiles from earlier
        // scans that the current order may no longer hold.
        return all == 0 ? Double.NaN : Math.min(1, (double) done.size() / all);
    }

    String statusLine() {
        long count = produced.get();
        // Average milliseconds per produced tile, shown as 0 before anything has been produced.
        return String.format(Locale.ROOT, "generation %d/%d (made %d, %.0f ms each, cached %d)",
                done.size(), total, count,
                count == 0 ? 0 : nanos.get() / 1e6 / count, skipped.get());
    }

    /** The inner tiles within the radius of any player, nearest first. */
    private List<TileKey> scan() {
        List<int[]> players = playerChunks.get();
        if (players.isEmpty()) return List.of();

        // Radius rounded up to whole 4-chunk tiles, e.g. 10 chunks gives 3 tiles.
        int reach = (radiusChunks + 3) / 4;
        Map<TileKey, Long> sortKey = new HashMap<>();
        for (int[] chunk : players) {
            // floorDiv keeps negative chunks in the right tile: chunk -1 is tile -1, not 0.
            int cx = Math.floorDiv(chunk[0], 4);
            int cz = Math.floorDiv(chunk[1], 4);
            for (int z = -reach; z <= reach; z++) {
                for (int x = -reach; x <= reach; x++) {
                    long d2 = (long) x * x + (long) z * z;
                    if (d2 > (long) reach * reach) continue;
                    // With several players, a tile keeps its distance to the nearest one.
                    sortKey.merge(new TileKey(0, cx + x, cz + z), d2, Math::min);
                }
            }
        }

        List<Map.Entry<TileKey, Long>> ranked = new ArrayList<>(sortKey.entrySet());
        ranked.sort(Map.Entry.comparingByValue());

        List<TileKey> keys = new ArrayList<>(ranked.size());
        for (Map.Entry<TileKey, Long> entry : ranked) keys.add(entry.getKey());
        return keys;
    }
}
