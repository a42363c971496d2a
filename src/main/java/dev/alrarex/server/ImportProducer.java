package dev.alrarex.server;

import dev.alrarex.lod.ColumnTile;
import dev.alrarex.lod.TileKey;
import dev.alrarex.lod.TileSource;
import dev.alrarex.lod.store.StoredTile;
import dev.alrarex.lod.store.TileStore;
import dev.alrarex.lod.stream.BackgroundProducer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Imports pre-existing saved terrain into the tile store. The work list is
 * driven by the {@link RegionIndex}: only tiles whose windows hold saved
 * chunks are read, and tiles already stored and current are skipped.
 */
final class ImportProducer implements BackgroundProducer {

    /**
     * Full rescan every 30 seconds.
     */
    static final long RESCAN_NANOS = 30_000_000_000L;

    /**
     * Region files are named r.<x>.<z>.mca, and either coordinate may be negative.
     */
    private static final Pattern REGION = Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.mca");

    private final BiFunction<TileKey, ColumnTile, SavedTiles.WithParts> saved;
    private final RegionIndex index;
    private final TileStore store;
    private final Path regionDirectory;
    private final Supplier<List<int[]>> playerChunks;
    private final int radiusChunks;

    private final Set<TileKey> done = ConcurrentHashMap.newKeySet();
    private final Set<TileKey> inFlight = ConcurrentHashMap.newKeySet();
    /** Scan membership — so retiring a tile updates the status counts only for
     *  tiles the scan asked for, never for ad-hoc {@link #produce} work. */
    private Set<TileKey> candidates = Set.of();
    /**
     * remaining, total and candidates change only under the monitor. markDone runs only from the
     * synchronized next() and completed().
     */
    private int remaining;
    private final AtomicLong produced = new AtomicLong();
    private final AtomicLong skipped = new AtomicLong();

    private List<TileKey> order = List.of();
    private int cursor;
    private long scannedNanos = Long.MIN_VALUE / 2;
    private int total;
    /** Progress published as one unit so readers on other threads never see
     *  the two counts from different scans. */
    private record Progress(int total, int remaining) {}
    private volatile Progress progressSnapshot = new Progress(0, 0);

    ImportProducer(SavedTiles saved, RegionIndex index, TileStore store,
                   Path regionDirectory, Supplier<List<int[]>> playerChunks, int radiusChunks) {
        this(index, store, regionDirectory, playerChunks, radiusChunks,
                (key, base) -> saved.buildOver(key, 0, base));
    }

    ImportProducer(RegionIndex index, TileStore store, Path regionDirectory,
                   Supplier<List<int[]>> playerChunks, int radiusChunks,
                   BiFunction<TileKey, ColumnTile, SavedTiles.WithParts> saved) {
        this.saved = saved;
        this.index = index;
        this.store = store;
        this.regionDirectory = regionDirectory;
        this.playerChunks = playerChunks;
        this.radiusChunks = radiusChunks;
    }

    @Override
    public synchronized TileKey next() {
        long now = System.nanoTime();
        // Rescan periodically, and sooner once the current order is exhausted.
        if (now - scannedNanos >= RESCAN_NANOS
                || (cursor >= order.size() && now - scannedNanos >= 5_000_000_000L)) {
            scannedNanos = now;
            order = scan();
            candidates = Set.copyOf(order);
            cursor = 0;
            total = order.size();
            // Tiles finished in earlier scans start as already counted.
            remaining = (int) order.stream().filter(key -> !done.contains(key)).count();
            progressSnapshot = new Progress(total, remaining);
        }
        while (cursor < order.size()) {
            TileKey key = order.get(cursor++);
            if (done.contains(key) || inFlight.contains(key)) continue;
            StoredTile cached = store.read(key).orElse(null);
            // A current stored tile that carries its parts is already done.
            if (cached != null && !cached.stale() && cached.parts().length >= 16) {
                markDone(key);
                skipped.incrementAndGet();
                continue;
            }
            inFlight.add(key);
            return key;
        }
        return null;
    }

    @Override
    public Produced produce(TileKey key) {
        StoredTile cached = store.read(key).orElse(null);
        // A stored tile seeds the build when it was generated or did not come
        // from noise; otherwise the builder starts from scratch.
        boolean generated = cached != null && GenerationProducer.generated(cached.parts());
        // A noise-sourced tile without the marker is discarded, and the builder starts from null.
        ColumnTile base = (cached != null && (generated || cached.tile().source() != TileSource.NOISE))
                ? cached.tile() : null;
        SavedTiles.WithParts built = saved.apply(key, base);
        // Null means nothing could be built. It is not counted as produced.
        if (built == null) return null;
        produced.incrementAndGet();
        long[] parts = built.parts();
        // Keep the generation marker on tiles that were generated before.
        if (generated) {
            // Arrays.copyOf pads to 17 slots into a new array, leaving built.parts() unchanged.
            parts = Arrays.copyOf(parts, GenerationProducer.MARKER_SLOT + 1);
            parts[GenerationProducer.MARKER_SLOT] = GenerationProducer.MARKER;
        }
        return new Produced(built.tile(), parts);
    }

    @Override
    public synchronized void completed(TileKey key, boolean stored) {
        inFlight.remove(key);
        if (stored) markDone(key);
    }

    private void markDone(TileKey key) {
        // done.add is true only once, so each scan candidate lowers remaining exactly once.
        if (done.add(key) && candidates.contains(key)) {
            remaining--;
            // A new record each time, so readers never see total and remaining from different
            // scans.
            progressSnapshot = new Progress(total, remaining);
        }
    }

    @Override
    public double progress() {
        Progress progress = progressSnapshot;
        return progress.total() == 0 ? Double.NaN
                : (double) (progress.total() - progress.remaining()) / progress.total();
    }

    boolean finished() {
        Progress progress = progressSnapshot;
        // An empty scan (total 0) never counts as finished.
        return progress.total() > 0 && progress.remaining() == 0;
    }

    String statusLine() {
        Progress progress = progressSnapshot;
        return "import " + (progress.total() - progress.remaining()) + "/" + progress.total()
                + " (built " + produced.get() + ", cached " + skipped.get() + ")";
    }

    /** Inner tiles whose windows hold saved chunks and that reach any player. */
    private List<TileKey> scan() {
        List<int[]> players = playerChunks.get();
        if (players.isEmpty() || !Files.isDirectory(regionDirectory)) return List.of();

        List<long[]> candidates = new ArrayList<>();
        long r2 = (long) radiusChunks * radiusChunks;
        try (Stream<Path> files = Files.list(regionDirectory)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Matcher name = REGION.matcher(file.getFileName().toString());
                if (!name.matches()) continue;
                int rx;
                int rz;
                try {
                    rx = Integer.parseInt(name.group(1));
                    rz = Integer.parseInt(name.group(2));
                } catch (NumberFormatException e) {
                    continue;
                }
                // Each region holds 8 x 8 tiles of 4 chunks, so it spans 32 chunks. Region -1
                // covers tiles -8..-1.
                for (int tz = 0; tz < 8; tz++) {
                    for (int tx = 0; tx < 8; tx++) {
                        TileKey key = new TileKey(0,
                                rx * 8 + tx,
                                rz * 8 + tz);
                        long scanKey = Long.MAX_VALUE;
                        for (int[] chunk : players) {
                            // Distance is measured from the tile centre chunk (x * 4 + 2), not its
                            // nearest edge as in GenerationProducer.
                            long ex = key.x() * 4L + 2 - chunk[0];
                            long ez = key.z() * 4L + 2 - chunk[1];
                            scanKey = Math.min(scanKey, ex * ex + ez * ez);
                        }
                        // The radius check comes first so the index is consulted only for tiles in
                        // reach.
                        if (scanKey > r2 || !index.anySaved(key)) continue;
                        candidates.add(new long[]{scanKey, key.x(), key.z()});
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // Keep the tiles found before the failure; the next rescan tries again.
        }

        candidates.sort((a, b) -> Long.compare(a[0], b[0]));
        List<TileKey> keys = new ArrayList<>(candidates.size());
        for (long[] candidate : candidates) {
            keys.add(new TileKey(0, (int) candidate[1], (int) candidate[2]));
        }
        return keys;
    }
}
