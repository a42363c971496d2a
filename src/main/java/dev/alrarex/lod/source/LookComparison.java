/*
 * Measures how far a look-table encoding of a tile drifts from its ARGB twin, and what it costs to
 * store. Each add call first resolves the look tile through the resolver, then checks that both
 * tiles agree on everything except colors, then compares every color slot, and finally adds up
 * encoded record sizes and compressed definition-closure sizes. The counters only grow, so one
 * instance covers a run of tiles, and line() can be read at any point. describe and deflatedLength
 * are static helpers used for the example strings and the closure costs.
 */
package dev.alrarex.lod.source;

import dev.alrarex.lod.ColumnTile;
import dev.alrarex.lod.LookTiles;
import dev.alrarex.lod.color.Argb;
import dev.alrarex.lod.color.LookCodec;
import dev.alrarex.lod.color.LookResolver;
import dev.alrarex.lod.color.LookSource;
import dev.alrarex.lod.store.StoredTile;
import dev.alrarex.lod.store.TileRecords;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.Deflater;

/**
 * Accumulates the distortion and store-cost record for a look-table query path:
 * per-slot channel error split between positional and other slots, byte costs
 * (ARGB stream, look stream, definition stream cold and warm), and structural agreement
 * between the two paths.
 */
public final class LookComparison {

    /**
     * Non-positional color slots compared: over2 counts those off by more than two levels, exact
     * those with zero error, and maxError holds the largest error seen.
     */
    public long slots;
    public long over2;
    public long exact;
    public int maxError;
    /**
     * The same tallies for slots the resolver reports as positional; these get no exact count.
     */
    public long positionalSlots;
    public long positionalOver2;
    public int positionalMaxError;
    /**
     * Summed lengths of TileRecords.encode for the ARGB twin and the look tile, both encoded with
     * the same flags so the two totals can be compared.
     */
    public long argbBytes;
    public long lookBytes;
    /** Per-record dictionary bytes with a discarded session (every record re-sends everything reachable). */
    public long definitionBytesCold;
    /** Per-record dictionary bytes with one shared session. */
    public long definitionBytesWarm;
    /**
     * Tiles folded in so far; line() uses it as the divisor for per-tile averages.
     */
    public int tiles;
    /** Tiles whose surface, water, materials, light, runs, middles, walls or tops disagree. */
    public long structureMismatches;
    /** The first few mismatching slots, rendered with their recipes. */
    public final List<String> examples = new ArrayList<>();
    /**
     * Cap on examples; once four slots with nonzero error are recorded, later ones are not kept.
     */
    private static final int EXAMPLES = 4;

    /**
     * Set by add before any slot call so slot can render a recipe; while it is null, no examples
     * are collected.
     */
    private LookSource currentSource;

    /**
     * Folds one tile into the record: {@code argb} is the ARGB twin, {@code looks} the
     * look-table encoding, resolved through {@code resolver}. Positional slots are
     * counted separately.
     */
    public void add(ColumnTile argb, ColumnTile looks, LookResolver resolver,
                    LookSource source, LookCodec.KnownHandles warmDefinitions) {
        // The resolved tile supplies the colors actually produced, while looks still holds the
        // handles, so each slot gets both its handle and its outcome.
        ColumnTile resolved = LookTiles.resolve(looks, resolver);
        this.currentSource = source;
        structure(argb, resolved);
        // Cells with no surface add no color slots, but structure() has already compared them.
        for (int i = 0; i < ColumnTile.CELLS; i++) {
            if (argb.surface(i) == ColumnTile.NO_SURFACE) {
                continue;
            }
            slot(resolver, looks.surfaceColor(i), argb.surfaceColor(i), resolved.surfaceColor(i));
            if (argb.water(i) != ColumnTile.NO_WATER) {
                slot(resolver, looks.waterColor(i), argb.waterColor(i), resolved.waterColor(i));
            }
            // A ground slot is counted only when both tiles carry runs and the ARGB cell has a gap
            // bottom.
            if (argb.runs() != null && resolved.runs() != null && argb.bottom(i) != ColumnTile.NO_GAP) {
                slot(resolver, looks.groundColor(i), argb.groundColor(i), resolved.groundColor(i));
            }
            if (argb.walls() != null && resolved.walls() != null && argb.walls().has(i)) {
                slot(resolver, looks.walls().sideColor()[i], argb.walls().sideColor()[i], resolved.walls().sideColor()[i]);
                slot(resolver, looks.walls().subColor()[i], argb.walls().subColor()[i], resolved.walls().subColor()[i]);
                slot(resolver, looks.walls().rockColor()[i], argb.walls().rockColor()[i], resolved.walls().rockColor()[i]);
            }
            if (argb.tops() != null && resolved.tops() != null && argb.tops().has(i)) {
                slot(resolver, looks.tops().color()[i], argb.tops().color()[i], resolved.tops().color()[i]);
            }
            ColumnTile.Middles am = argb.middles();
            ColumnTile.Middles lm = looks.middles();
            ColumnTile.Middles rm = resolved.middles();
            // Middle colors are compared only when all three tiles carry middles and agree on this
            // cell's count, so the flattened index below stays inside each array.
            if (am != null && lm != null && rm != null
                    && am.count(i) == rm.count(i) && am.count(i) == lm.count(i)) {
                for (int r = 0; r < am.count(i); r++) {
                    // Middles are stored flat: cell i owns entries first(i) through
                    // first(i)+count(i)-1 in each tile's color array.
                    slot(resolver, lm.color()[lm.first(i) + r],
                            am.color()[am.first(i) + r], rm.color()[rm.first(i) + r]);
                }
            }
        }
        tiles++;
        argbBytes += TileRecords.encode(argb, false, StoredTile.NO_PARTS).length;
        lookBytes += TileRecords.encode(looks, false, StoredTile.NO_PARTS).length;
        int[] handles = LookTiles.handles(looks);
        // Cold: a fresh session per record -- every record re-sends everything reachable.
        ByteArrayOutputStream cold = new ByteArrayOutputStream();
        // A new KnownHandles per record means nothing counts as already sent, which gives the cold
        // cost.
        LookCodec.writeClosure(source, handles, handles.length, new LookCodec.KnownHandles(), cold);
        definitionBytesCold += deflatedLength(cold.toByteArray());
        // Warm: the caller's shared session.
        ByteArrayOutputStream warm = new ByteArrayOutputStream();
        // The caller's warmDefinitions instance is passed to every add, which makes this the
        // shared-session cost.
        LookCodec.writeClosure(source, handles, handles.length, warmDefinitions, warm);
        definitionBytesWarm += deflatedLength(warm.toByteArray());
    }

    /** Structural agreement: everything besides colors. */
    private void structure(ColumnTile argb, ColumnTile resolved) {
        // Presence of runs, walls and tops must match before their arrays are compared, so the
        // later branches can dereference resolved's parts once argb's are non-null.
        boolean same = Arrays.equals(argb.surfaceArray(), resolved.surfaceArray())
                && Arrays.equals(argb.waterArray(), resolved.waterArray())
                && Arrays.equals(argb.materialArray(), resolved.materialArray())
                && Arrays.equals(argb.lightArray(), resolved.lightArray())
                && (argb.runs() == null) == (resolved.runs() == null)
                && (argb.walls() == null) == (resolved.walls() == null)
                && (argb.tops() == null) == (resolved.tops() == null);
        // Middles are checked only inside the runs branch, and their presence must match too.
        if (same && argb.runs() != null) {
            same &= Arrays.equals(argb.runs().bottom(), resolved.runs().bottom())
                    && Arrays.equals(argb.runs().ground(), resolved.runs().ground())
                    && Arrays.equals(argb.runs().groundMaterial(), resolved.runs().groundMaterial())
                    && Arrays.equals(argb.runs().groundLight(), resolved.runs().groundLight());
            ColumnTile.Middles am = argb.middles();
            ColumnTile.Middles rm = resolved.middles();
            same &= (am == null) == (rm == null);
            if (same && am != null) {
                same = Arrays.equals(am.start(), rm.start()) && Arrays.equals(am.top(), rm.top())
                        && Arrays.equals(am.bottom(), rm.bottom())
                        && Arrays.equals(am.material(), rm.material())
                        && Arrays.equals(am.light(), rm.light());
            }
        }
        if (same && argb.walls() != null) {
            same = Arrays.equals(argb.walls().subDepth(), resolved.walls().subDepth())
                    && Arrays.equals(argb.walls().rockDepth(), resolved.walls().rockDepth())
                    && Arrays.equals(argb.walls().subMaterial(), resolved.walls().subMaterial())
                    && Arrays.equals(argb.walls().rockMaterial(), resolved.walls().rockMaterial());
        }
        if (same && argb.tops() != null) {
            // The loop stops at the first cell where wall-top presence differs.
            for (int i = 0; i < ColumnTile.CELLS && same; i++) {
                same = argb.tops().has(i) == resolved.tops().has(i);
            }
            same &= Arrays.equals(argb.tops().material(), resolved.tops().material());
        }
        // A tile adds at most one mismatch, however many parts differ.
        if (!same) {
            structureMismatches++;
        }
    }

    private void slot(LookResolver resolver, int look, int expected, int actual) {
        // The error is the larger of the channel delta and the alpha difference, taken as the
        // unsigned top byte. For example, 0xB43F76E4 against 0xB23F76E4 has alpha 180 against 178,
        // an error of 2 that is not over 2.
        int error = Math.max(Argb.maxChannelDelta(expected, actual),
                Math.abs((expected >>> 24) - (actual >>> 24)));
        // Examples come from positional and non-positional slots alike, in the order they are met,
        // rendered three levels deep.
        if (error > 0 && examples.size() < EXAMPLES && currentSource != null) {
            examples.add(String.format(Locale.ROOT, "expected %08X got %08X (error %d) from %s",
                    expected, actual, error, describe(currentSource, look, 3)));
        }
        if (resolver.positional(look)) {
            positionalSlots++;
            if (error > 2) {
                positionalOver2++;
            }
            positionalMaxError = Math.max(positionalMaxError, error);
        } else {
            slots++;
            if (error == 0) {
                exact++;
            }
            if (error > 2) {
                over2++;
            }
            maxError = Math.max(maxError, error);
        }
    }

    /** The record as one summary line. */
    public String line(String label) {
        // n is at least 1 so that an empty record does not divide by zero. Per-tile byte figures
        // use integer division, so 1000 ARGB bytes over 3 tiles prints 333. The ratios divide
        // looks plus definitions by ARGB bytes: 600 + 300 against 1000 prints 0.90x.
        int n = Math.max(1, tiles);
        return String.format(Locale.ROOT,
                "%s: %d tiles, %d slots, max error %d, over 2 levels %.3f%%, exact %.2f%%; "
                        + "bytes per tile ARGB %d, looks %d + definitions %d cold / %d warm "
                        + "(%.2fx / %.2fx); positional (sampled over the cell): %d slots, "
                        + "max error %d, over 2 levels %.2f%%; structure mismatches %d",
                label, tiles, slots, maxError,
                100.0 * over2 / Math.max(1L, slots),
                100.0 * exact / Math.max(1L, slots),
                argbBytes / n, lookBytes / n, definitionBytesCold / n, definitionBytesWarm / n,
                (double) (lookBytes + definitionBytesCold) / Math.max(1L, argbBytes),
                (double) (lookBytes + definitionBytesWarm) / Math.max(1L, argbBytes),
                positionalSlots, positionalMaxError,
                100.0 * positionalOver2 / Math.max(1L, positionalSlots), structureMismatches);
    }

    /** One look as a recipe string, nested at most {@code depth} levels deep. */
    static String describe(LookSource source, int handle, int depth) {
        // Handle 0 yields "none" before any kind lookup is made.
        if (handle == 0) {
            return "none";
        }
        int kind = source.kind(handle);
        // When depth is used up, only the handle number is printed. Starting from depth 3, a
        // blend's children are rendered at depth 2, their children at 1, and anything below that
        // as "#handle".
        if (depth <= 0) {
            return "#" + handle;
        }
        // Each kind reads its operands through the source accessors. For lerp and shade, c holds
        // float bits, which are turned back into a float for display. Any other kind prints its
        // number.
        return switch (kind) {
            case 1 -> "base(state " + source.a(handle) + ", biome "
                    + source.b(handle) + ", face " + source.c(handle) + ")";
            case 2 -> "blend(" + describe(source, source.a(handle), depth - 1)
                    + ", " + describe(source, source.b(handle), depth - 1) + ")";
            case 3 -> "lerp(" + describe(source, source.a(handle), depth - 1)
                    + ", " + describe(source, source.b(handle), depth - 1) + ", "
                    + Float.intBitsToFloat(source.c(handle)) + ")";
            case 5 -> "shade(" + describe(source, source.a(handle), depth - 1)
                    + ", " + Float.intBitsToFloat(source.c(handle)) + ")";
            case 6 -> {
                StringBuilder text = new StringBuilder("mix(");
                for (int i = 0; i < source.mixCount(handle); i++) {
                    if (i > 0) {
                        text.append(", ");
                    }
                    text.append(source.mixWeight(handle, i)).append('*')
                            .append(describe(source, source.mixHandle(handle, i), depth - 1));
                }
                yield text.append(')').toString();
            }
            case 4 -> {
                StringBuilder text = new StringBuilder("vine(" + describe(source,
                        source.vineBase(handle), depth - 1) + ", open " + source.vineOpen(handle));
                for (int i = 0; i < source.vineCount(handle); i++) {
                    text.append(", ").append(describe(source, source.vineHandle(handle, i), depth - 1))
                            .append(" x").append(source.vineCoverage(handle, i));
                }
                yield text.append(')').toString();
            }
            default -> "kind " + kind;
        };
    }

    /** Compressed size of {@code raw}, so repetition in definition closures is not charged. */
    static int deflatedLength(byte[] raw) {
        // An empty closure costs nothing, rather than being charged for deflate framing bytes.
        if (raw.length == 0) {
            return 0;
        }
        Deflater deflater = new Deflater();
        try {
            deflater.setInput(raw);
            deflater.finish();
            // The buffer leaves 64 bytes of headroom beyond the input, because incompressible data
            // can come out slightly larger than it went in.
            byte[] buffer = new byte[raw.length + 64];
            return deflater.deflate(buffer);
        } finally {
            // end() in finally frees the deflater's native memory, even when deflate throws.
            deflater.end();
        }
    }
}
