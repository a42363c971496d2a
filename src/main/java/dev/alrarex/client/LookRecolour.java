/*
 * Follows resource-pack colour changes for a session. Mesh workers call noteLiterals to record
 * which tiles still carry literal colours, and forget drops a key. recolour rebuilds the literal
 * sources, renews every tile and starts a timer. track is then called with each selection and logs
 * once no drawn tile is stale, after which the timer stops. looksLine and report expose the
 * counts.
 */
package dev.alrarex.client;

import dev.alrarex.VoxelClient;
import dev.alrarex.lod.ColumnTile;
import dev.alrarex.lod.LodSelector;
import dev.alrarex.lod.LookTiles;
import dev.alrarex.lod.TileKey;
import dev.alrarex.lod.store.LookLogStore;
import dev.alrarex.lod.store.TileStore;
import dev.alrarex.lod.stream.LodWorld;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Follows resource-pack colour changes: tracks which resident tiles carry
 * literal (old) colours and measures how long until every drawn tile shows
 * the new colours.
 * <p>
 * The literal key set is concurrent because mesh workers update it.
 */
final class LookRecolour {

    private final ClientLooks looks;
    private final LodWorld world;
    private final TileStore store;
    private final GenerationDriver generation;
    private final FrameState state;
    /**
     * Zero means no recolour is being timed, and track returns at once.
     */
    private long recolourStartNanos;
    private int recolourRenewed;
    private final Set<TileKey> literalKeys = ConcurrentHashMap.newKeySet();

    LookRecolour(SessionParts session, FrameState state) {
        this.looks = session.looks();
        this.world = session.world();
        this.store = session.store();
        this.generation = session.generation();
        this.state = state;
    }
    private final List<String> recolourLog = new ArrayList<>();

    /**
     * New colours arrived: sources holding literal colours are rebuilt and
     * every tile is renewed.
     */
    void recolour(int epoch) {
        long started = System.nanoTime();
        // The literal count is read before renewal; the store and generation rebuilds run only
        // when some resident tile still holds literal colours.
        int literal = literalKeys.size();
        if (literal > 0) {
            if (store instanceof LookLogStore looked) looked.rebuildLiteralNoise();
            if (generation != null) generation.regenerateLiterals();
        }
        // The number of renewed tiles is kept for the completion line that track logs.
        recolourRenewed = world.renewAll();
        // The start time was taken before the rebuilds, so the measured time includes the recolour
        // work itself.
        recolourStartNanos = started;
        VoxelClient.LOGGER.info("LOD colours follow the resource packs (epoch {}): {} tiles to mesh again, {} drawn now, {} resident tiles in old colours (cached before looks) ({} ms)",
                epoch, recolourRenewed, state.lastVisible, literal,
                String.format(Locale.ROOT, "%.1f", (System.nanoTime() - started) / 1e6));
    }

    /** Measures the time until every drawn tile carries the new colours. */
    void track(LodSelector.Selection selection) {
        if (recolourStartNanos == 0 || selection == null) return;
        // If any drawn tile is still stale, the check is simply repeated on a later selection.
        int stillOld = world.staleCount(selection.draw());
        if (stillOld > 0) return;
        double seconds = (System.nanoTime() - recolourStartNanos) / 1e9;
        String line = String.format(Locale.ROOT,
                "LOD recolour: every drawn tile in the new colours after %.2f s (%d tiles drawn, %d renewed)",
                seconds, selection.draw().size(), recolourRenewed);
        VoxelClient.LOGGER.info(line);
        recolourLog.add(String.format(Locale.ROOT, "%.2f s for %d drawn",
                seconds, selection.draw().size()));
        // Clearing the start time makes the completion line appear once per recolour.
        recolourStartNanos = 0;
    }

    String looksLine() {
        ClientLooks current = looks;
        return current == null ? "looks -"
                : "looks " + (current.table().size() - 1) + " (epoch " + current.epoch()
                + ", " + literalKeys.size() + " resident tiles in old colours)";
    }

    /** Records whether a freshly meshed tile carries literal colours; called
     *  from the mesh worker. */
    void noteLiterals(ColumnTile lookTile) {
        // A tile meshed again without literals is removed, so the set reflects each tile's latest
        // mesh.
        if (LookTiles.hasLiteral(lookTile)) literalKeys.add(lookTile.key());
        else literalKeys.remove(lookTile.key());
    }

    void forget(TileKey key) {
        literalKeys.remove(key);
    }

    int drawnInOldColours(LodSelector.Selection selection) {
        // A null selection or no literal tiles gives 0 without walking the draw list.
        if (selection == null || literalKeys.isEmpty()) return 0;
        int count = 0;
        for (TileKey key : selection.draw()) if (literalKeys.contains(key)) count++;
        return count;
    }

    void report(Map<String, Object> report) {
        if (looks == null) return;
        report.put("looks", looks.table().size() - 1);
        report.put("colourEpoch", looks.epoch());
        report.put("recolours", List.copyOf(recolourLog));
        report.put("residentInOldColours", literalKeys.size());
    }
}
