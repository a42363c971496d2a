/*
 * Turns a 64 by 64 column tile into one raw byte payload and back, and deflates and inflates that
 * payload. coding picks the optional sections a tile needs. encode writes the palette section
 * first and appends the chosen sections in ascending bit order. decode reads them back in that
 * same order, passing one int array cursor from reader to reader, and requires the cursor to land
 * exactly on the payload's end. The coding value is not part of the payload, so decode must be
 * given the value coding produced; the base layer is written into caller-supplied arrays and the
 * optional layers come back in Extras.
 */
package dev.alrarex.lod.store;

import dev.alrarex.lod.BeaconBeam;
import dev.alrarex.lod.BeaconBeams;
import dev.alrarex.lod.ColumnTile;
import dev.alrarex.lod.TileKey;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Tile bytes. Surface and water heights are stored as zigzagged residuals
 * against a neighbouring cell. Colours, materials and light are
 * dictionary-encoded. The payload is deflated, and an inflated length outside
 * {@link #MAX_RAW_LENGTH} is refused. Coding bit 1 is the palette; 2 adds the
 * ground runs section, 4 the walls section, 8 the tops section, 16 the beams
 * section, 32 the middle-runs section, 64 the ceiling section. A set bit wider
 * than these is refused.
 */
final class TileCodec {
    /**
     * The bits combine by OR; sections follow the palette in ascending bit order, which is both
     * the order encode writes them and the order decode reads them.
     */
    static final int CODING_PALETTE = 1;
    static final int CODING_RUNS = 2;
    static final int CODING_WALLS = 4;
    static final int CODING_TOPS = 8;
    static final int CODING_BEAMS = 16;
    static final int CODING_MIDDLES = 32;
    static final int CODING_CEILING = 64;

    /**
     * Entry widths in bytes: a ceiling, middle or ground entry is a four-byte colour plus material
     * and light; a beam header is three shorts (x offset, z offset, y) plus a segment count; a
     * segment is three colour bytes plus a uint16 start; a wall entry is three colours plus four
     * single bytes; a top entry is a colour plus material.
     */
    private static final int CEILING_ENTRY_BYTES = 6, MIDDLE_ENTRY_BYTES = 6, BEAM_HEADER_BYTES = 7,
            BEAM_SEGMENT_BYTES = 5, WALL_ENTRY_BYTES = 16, TOP_ENTRY_BYTES = 5,
                    GROUND_ENTRY_BYTES = 6;
    /**
     * Entry count, up to 4096 ceiling entries, two index bytes per cell and two height bytes per
     * covered cell: 2 + 24576 + 8192 + 8192 = 40962 bytes.
     */
    private static final int MAX_CEILING_LENGTH = 2 + CEILING_ENTRY_BYTES * 4096 + 4096 * 2 + 4096 * 2;
    /**
     * The longest well-formed beams section: the count byte, then at most 64
     * beams at 7 bytes of header plus 8 segments at 5 bytes each.
     */
    private static final int MAX_BEAMS_LENGTH =
            1 + 64 * (BEAM_HEADER_BYTES + 8 * BEAM_SEGMENT_BYTES);
    /** The surface and water residuals, the palette count and the cell indices. */
    private static final int FIXED_BYTES = 4096 * 6 + 2;
    /**
     * Surface colour and water colour as four bytes each, then one material byte and one light
     * byte.
     */
    private static final int PALETTE_ENTRY_BYTES = 10;
    /**
     * Cells are numbered row by row, so cell = row * 64 + column; predict relies on this layout to
     * find the cell above.
     */
    private static final int SIDE = 64;
    private static final int CELLS = SIDE * SIDE;

    /**
     * Upper bounds on each section's length before deflate. The palette adds
     * one ten-byte entry per cell at most; runs add the split flags, two
     * uint16 values per split cell, the entry count, six bytes per distinct
     * ground entry and two index bytes per split cell; walls and tops add
     * the entry count, their entries and two index bytes per cell.
     */
    private static final int MAX_PALETTE_LENGTH = FIXED_BYTES + PALETTE_ENTRY_BYTES * CELLS;
    /**
     * With the sizes above this comes to 4096 + 16384 + 2 + 24576 + 8192 = 53250 bytes.
     */
    private static final int MAX_RUNS_LENGTH = CELLS + CELLS * 4 + 2 + GROUND_ENTRY_BYTES * CELLS + CELLS * 2;
    private static final int MAX_WALLS_LENGTH = 2 + WALL_ENTRY_BYTES * CELLS + CELLS * 2;
    private static final int MAX_TOPS_LENGTH = 2 + TOP_ENTRY_BYTES * CELLS + CELLS * 2;
    /**
     * At most two middle runs per cell: the count map, two uint16 deltas per
     * run, the entry count, the palette and two index bytes per run.
     */
    private static final int MAX_MIDDLES_LENGTH =
            CELLS + 8192 * 2 * 2 + 2 + MIDDLE_ENTRY_BYTES * 8192 + 8192 * 2;
    /**
     * Adding the seven bounds gives 65538 + 53250 + 73730 + 28674 + 3009 + 102402 + 40962 = 367565
     * bytes; inflate refuses any declared raw length above this before allocating its buffer.
     */
    static final int MAX_RAW_LENGTH = MAX_PALETTE_LENGTH + MAX_RUNS_LENGTH + MAX_WALLS_LENGTH
            + MAX_TOPS_LENGTH + MAX_BEAMS_LENGTH + MAX_MIDDLES_LENGTH + MAX_CEILING_LENGTH;

    /** The decoded extra layers; runs, walls, tops and ceiling may be null. */
    record Extras(ColumnTile.Runs runs, ColumnTile.Walls walls, ColumnTile.Tops tops,
            BeaconBeams beams, ColumnTile.Ceiling ceiling) {}

    private TileCodec() {}

    /**
     * Chooses the section bits from what the tile holds. An optional section is left out when its
     * layer is empty, because each decoder rejects an empty section: decodeRuns refuses zero split
     * cells, decodeTops and decodeCeiling a zero-entry palette, decodeBeams a count of zero and
     * decodeMiddles zero runs. Walls are coded whenever present.
     */
    static int coding(ColumnTile tile) {
        int coding = CODING_PALETTE;
        if (tile.runs() != null && tile.runs().splitCells() > 0) {
            coding |= CODING_RUNS;
        }
        if (tile.walls() != null) {
            coding |= CODING_WALLS;
        }
        if (tile.tops() != null && tile.tops().count() > 0) {
            coding |= CODING_TOPS;
        }
        if (!tile.beams().isEmpty()) {
            coding |= CODING_BEAMS;
        }
        // Middle runs ride on a column's ground runs, so they are never coded
        // without them even if a tile came to hold them without any.
        if ((coding & CODING_RUNS) != 0 && tile.middles() != null && tile.middles().size() > 0) {
            coding |= CODING_MIDDLES;
        }
        if (tile.ceiling() != null && tile.ceiling().count() > 0) {
            coding |= CODING_CEILING;
        }
        return coding;
    }

    /**
     * Builds the payload by concatenating the palette section and the sections coding selected.
     * The coding value is not written into the bytes, so whoever stores them must keep it
     * alongside and pass it to decode, which uses it to know which sections follow.
     */
    static byte[] encode(ColumnTile tile) {
        int coding = coding(tile);
        byte[] palette = encodePalette(tile);
        // A tile with no optional layers is just the palette section, returned as it is.
        if (coding == CODING_PALETTE) {
            return palette;
        }
        // One slot per set bit, the palette included; for example coding 1 | 2 | 16 = 19 has three
        // set bits and gives three sections.
        byte[][] sections = new byte[Integer.bitCount(coding)][];
        int n = 0;
        sections[n++] = palette;
        if ((coding & CODING_RUNS) != 0) {
            sections[n++] = encodeRuns(tile);
        }
        if ((coding & CODING_WALLS) != 0) {
            sections[n++] = encodeWalls(tile.walls());
        }
        if ((coding & CODING_TOPS) != 0) {
            sections[n++] = encodeTops(tile.tops());
        }
        if ((coding & CODING_BEAMS) != 0) {
            sections[n++] = encodeBeams(tile);
        }
        if ((coding & CODING_MIDDLES) != 0) {
            sections[n++] = encodeMiddles(tile);
        }
        if ((coding & CODING_CEILING) != 0) {
            sections[n++] = encodeCeiling(tile.ceiling());
        }
        // Sums the section lengths first so the output is allocated once at its final size.
        int length = 0;
        for (byte[] section : sections) {
            length += section.length;
        }
        byte[] out = new byte[length];
        int offset = 0;
        for (byte[] section : sections) {
            System.arraycopy(section, 0, out, offset, section.length);
            offset += section.length;
        }
        return out;
    }

    /**
     * The void runs folded to a palette of distinct (colour, material,
     * light) triples, two uint16 deltas per run: the gap down from the run
     * above (or from this column's bottom) and the run's thickness. A gap or
     * thickness of zero is rejected at decode.
     */
    private static byte[] encodeMiddles(ColumnTile tile) {
        ColumnTile.Runs runs = tile.runs();
        ColumnTile.Middles middles = runs.middles();
        int m = middles.size();
        // Groups runs by attribute triple: the colour fills bits 16 to 47, material bits 8 to 15
        // and light bits 0 to 7, so two different triples never share a key.
        HashMap<Long, Integer> seen = new HashMap<>();
        // entryOf maps each run to its palette entry, and firstOf records the first run carrying
        // each entry so the palette can be written from that run's own values.
        int[] entryOf = new int[m];
        int[] firstOf = new int[m];
        int entries = 0;
        for (int k = 0; k < m; k++) {
            long attributes = ((long) middles.color()[k] & 0xFFFFFFFFL) << 16
                    | (long) (middles.material()[k] & 0xFF) << 8
                    | middles.light()[k] & 0xFF;
            Integer entry = seen.get(attributes);
            if (entry == null) {
                entry = entries;
                firstOf[entries++] = k;
                seen.put(attributes, entry);
            }
            entryOf[k] = entry;
        }
        // Count map of one byte per cell, four bytes per run for the two uint16 deltas, the
        // two-byte entry count, six bytes per entry and two index bytes per run.
        byte[] out = new byte[CELLS + 4 * m + 2 + MIDDLE_ENTRY_BYTES * entries + 2 * m];
        int pos = CELLS;
        for (int cell = 0; cell < CELLS; cell++) {
            int count = middles.count(cell);
            // The per-cell count is one byte; decodeMiddles accepts 0 to ColumnTile.MAX_MIDDLES
            // and rejects any byte that reads as negative.
            out[cell] = (byte) count;
            int r = 0;
            // A cell's runs are taken from middles.first(cell) onward, and k is the run's global
            // index; decodeMiddles walks runs cell by cell with one running index, so it reads
            // back from the same k positions only when runs are stored in cell order.
            for (int k = middles.first(cell); r < count; r++, k++) {
                // The first run's gap is measured from the column's runs bottom, each later one
                // from the bottom of the run above. Example: column bottom 40 and runs spanning 30
                // to 25 and 20 to 18 give gap 10 and thickness 5, then gap 5 and thickness 2.
                int above = r == 0 ? runs.bottom()[cell] : middles.bottom()[k - 1];
                // Masking keeps the low 16 bits so the delta is written as a uint16; decode
                // rebuilds tops and bottoms by subtraction.
                int gap = (above - middles.top()[k]) & 0xFFFF;
                int thickness = (middles.top()[k] - middles.bottom()[k]) & 0xFFFF;
                // Four planar sheets of m bytes each: gap low bytes, gap high bytes, thickness low
                // bytes, thickness high bytes.
                out[pos + k] = (byte) gap;
                out[pos + m + k] = (byte) (gap >>> 8);
                out[pos + 2 * m + k] = (byte) thickness;
                out[pos + 3 * m + k] = (byte) (thickness >>> 8);
            }
        }
        pos += 4 * m;
        // The entry count is big-endian, unlike the per-run sheets, which put the low byte first.
        out[pos++] = (byte) (entries >>> 8);
        out[pos++] = (byte) entries;
        for (int e = 0; e < entries; e++) {
            int k = firstOf[e];
            pos = putInt(out, pos, middles.color()[k]);
            out[pos++] = middles.material()[k];
            out[pos++] = middles.light()[k];
        }
        // One palette index per run, low-byte sheet then high-byte sheet, in the same k order as
        // the deltas.
        for (int k = 0; k < m; k++) {
            out[pos + k] = (byte) entryOf[k];
            out[pos + m + k] = (byte) (entryOf[k] >>> 8);
        }
        return out;
    }

    /**
     * Reads the middle runs. Each run's top is the bottom of the run above
     * it, or the column's bottom for the first run, less its gap, and its
     * bottom is its top less its thickness, so the deltas carry no absolute Y.
     */
    private static ColumnTile.Middles decodeMiddles(byte[] raw, int[] end, ColumnTile.Runs runs)
            throws CacheFormatException {
        int start = end[0];
        // Middle runs are positioned from the ground runs' column bottoms, so they cannot be read
        // without them.
        if (runs == null) {
            throw CacheFormatException.corrupt("Middle runs without runs");
        }
        // At minimum the count map and the two-byte entry count must be present.
        if (raw.length - start < CELLS + 2) {
            throw CacheFormatException.corrupt("Middle-runs section too short");
        }
        int m = 0;
        for (int cell = 0; cell < CELLS; cell++) {
            // The count is read as a signed byte, so a stored 128 or more shows up negative and is
            // refused by the range check.
            int count = raw[start + cell];
            if (count < 0 || count > ColumnTile.MAX_MIDDLES) {
                throw CacheFormatException.corrupt("Bad middle count " + count);
            }
            // A middle run only hangs in the gap between the column's bottom
            // and its ground.
            if (count > 0 && (runs.bottom()[cell] == Short.MIN_VALUE
                    || runs.ground()[cell] >= runs.bottom()[cell])) {
                throw CacheFormatException.corrupt("Middle runs in cell " + cell + " without a gap");
            }
            m += count;
        }
        int pos = start + CELLS;
        // Zero runs is refused, matching coding, which sets the middles bit only when
        // tile.middles() is non-empty; the delta sheets and the entry count must also fit.
        if (m == 0 || raw.length - pos < 4 * m + 2) {
            throw CacheFormatException.corrupt("Middle-runs section of " + m + " runs");
        }
        int countAt = pos + 4 * m;
        int entries = ((raw[countAt] & 0xFF) << 8) | (raw[countAt + 1] & 0xFF);
        int paletteStart = countAt + 2;
        int indicesStart = paletteStart + entries * MIDDLE_ENTRY_BYTES;
        // entries must lie in 1 to m, since a palette cannot hold more distinct triples than there
        // are runs, and the index sheets must fit inside the payload.
        if (entries < 1 || entries > m || raw.length < indicesStart + 2 * m) {
            throw CacheFormatException.corrupt("Bad middle-run palette: " + entries + " entries for " + m + " runs");
        }
        ColumnTile.Middles.Builder out = new ColumnTile.Middles.Builder(CELLS);
        int k = 0;
        for (int cell = 0; cell < CELLS; cell++) {
            int count = raw[start + cell];
            // The first run hangs below the column's bottom; afterwards above tracks the bottom of
            // the last run read.
            int above = runs.bottom()[cell];
            for (int r = 0; r < count; r++, k++) {
                int gap = (raw[pos + k] & 0xFF) | ((raw[pos + m + k] & 0xFF) << 8);
                int thickness = (raw[pos + 2 * m + k] & 0xFF)
                        | ((raw[pos + 3 * m + k] & 0xFF) << 8);
                // Inverse of encodeMiddles: with column bottom 40, gap 10 and thickness 5 the run
                // spans top 30 to bottom 25.
                int top = above - gap;
                int bottom = top - thickness;
                // Zero gaps and thicknesses are refused, so runs never touch and never have zero
                // height. A bottom at or below Short.MIN_VALUE would leave the short range or hit
                // the empty sentinel: above -32700, gap 50 and thickness 30 give bottom -32780 and
                // fail.
                if (gap < 1 || thickness < 1 || bottom <= Short.MIN_VALUE) {
                    throw CacheFormatException.corrupt("Bad middle run " + r + " in cell " + cell);
                }
                int entry = (raw[indicesStart + k] & 0xFF)
                        | ((raw[indicesStart + m + k] & 0xFF) << 8);
                if (entry >= entries) {
                    throw CacheFormatException.corrupt("Middle-run index " + entry + " >= " + entries);
                }
                int at = paletteStart + entry * MIDDLE_ENTRY_BYTES;
                out.add(cell, top, bottom, getInt(raw, at), raw[at + 4], raw[at + 5]);
                // The next run in this cell is measured from this run's bottom.
                above = bottom;
            }
            // After the loop, above holds the lowest run's bottom, which has to stay strictly
            // above a present ground.
            short ground = runs.ground()[cell];
            if (count > 0 && ground != Short.MIN_VALUE && above <= ground) {
                throw CacheFormatException.corrupt("Middle runs of cell " + cell + " reach its ground");
            }
        }
        // Moves the shared cursor past the index sheets.
        end[0] = indicesStart + 2 * m;
        return out.build();
    }

    /**
     * Writes a count byte, then per beam its x and z relative to the tile's minimum block corner,
     * its absolute y and a segment count, then per segment a 24-bit colour and a uint16 start.
     * Example: a beam at x 130 in a tile whose minBlockX is 128 stores 2.
     */
    private static byte[] encodeBeams(ColumnTile tile) {
        BeaconBeams beams = tile.beams();
        // Sized exactly: one count byte plus, for each beam, seven header bytes and five bytes per
        // segment.
        int bytes = 1;
        for (BeaconBeam beam : beams) {
            bytes += BEAM_HEADER_BYTES + beam.segments() * BEAM_SEGMENT_BYTES;
        }
        byte[] out = new byte[bytes];
        int pos = 0;
        // The count is one byte; decodeBeams accepts 1 to BeaconBeams.MAX_PER_TILE.
        out[pos++] = (byte) beams.size();
        TileKey key = tile.key();
        for (BeaconBeam beam : beams) {
            pos = putShort(out, pos, beam.x() - key.minBlockX());
            pos = putShort(out, pos, beam.z() - key.minBlockZ());
            pos = putShort(out, pos, beam.y());
            out[pos++] = (byte) beam.segments();
            for (int segment = 0; segment < beam.segments(); segment++) {
                int color = beam.color(segment);
                // Only red, green and blue are kept; decodeBeams sets alpha to 0xFF on every
                // segment colour.
                out[pos++] = (byte) (color >>> 16);
                out[pos++] = (byte) (color >>> 8);
                out[pos++] = (byte) color;
                pos = putShort(out, pos, beam.start(segment));
            }
        }
        return out;
    }

    /**
     * Reads the beams section at end[0], turning the stored offsets back into world coordinates
     * with the tile key, and checks each beam against the tile size and minY before building it.
     */
    private static BeaconBeams decodeBeams(byte[] raw, int[] end, TileKey key, int minY)
            throws CacheFormatException {
        int pos = end[0];
        if (raw.length - pos < 1) {
            throw CacheFormatException.corrupt("Beams section too short");
        }
        // The count is unsigned; zero is refused because coding writes this section only when the
        // tile has beams.
        int count = raw[pos++] & 0xFF;
        if (count < 1 || count > BeaconBeams.MAX_PER_TILE) {
            throw CacheFormatException.corrupt("Bad beam count " + count);
        }
        List<BeaconBeam> list = new ArrayList<>(count);
        int size = key.sizeBlocks();
        for (int b = 0; b < count; b++) {
            if (raw.length - pos < BEAM_HEADER_BYTES) {
                throw CacheFormatException.corrupt("Beam " + b + " cut short");
            }
            // Offsets are masked to unsigned, so a value written from a negative offset reads as
            // 32768 or more and fails the size check; y stays signed.
            int dx = getShort(raw, pos) & 0xFFFF;
            int dz = getShort(raw, pos + 2) & 0xFFFF;
            int y = getShort(raw, pos + 4);
            int segments = raw[pos + 6] & 0xFF;
            pos += BEAM_HEADER_BYTES;
            // The beam must sit inside the tile, strictly above minY, carry 1 to
            // BeaconBeam.MAX_SEGMENTS segments, and all its segment bytes must be present before
            // any are read.
            if (dx >= size || dz >= size || y <= minY || segments < 1
                    || segments > BeaconBeam.MAX_SEGMENTS
                    || raw.length - pos < segments * BEAM_SEGMENT_BYTES) {
                throw CacheFormatException.corrupt("Bad beam " + b + " at " + dx + ", " + y + ", " + dz
                        + " with " + segments + " segments in a tile " + size + " blocks wide");
            }
            int[] colors = new int[segments];
            int[] starts = new int[segments];
            for (int segment = 0; segment < segments; segment++) {
                // Alpha is forced opaque because only the three colour bytes are stored.
                colors[segment] = 0xFF000000 | (raw[pos] & 0xFF) << 16
                        | (raw[pos + 1] & 0xFF) << 8 | (raw[pos + 2] & 0xFF);
                starts[segment] = getShort(raw, pos + 3) & 0xFFFF;
                pos += BEAM_SEGMENT_BYTES;
            }
            // The constructor's IllegalArgumentException is turned into a corrupt-format error so
            // callers see one failure type.
            try {
                list.add(new BeaconBeam(key.minBlockX() + dx, y, key.minBlockZ() + dz,
                        colors, starts));
            } catch (IllegalArgumentException malformed) {
                throw CacheFormatException.corrupt("Bad beam " + b + ": " + malformed.getMessage());
            }
        }
        // When BeaconBeams.of returns fewer beams than were read, this code reports it as two
        // beams sharing a position.
        BeaconBeams beams = BeaconBeams.of(list);
        if (beams.size() != count) {
            throw CacheFormatException.corrupt("Two beams at one position");
        }
        end[0] = pos;
        return beams;
    }

    /**
     * Writes the low 16 bits of value big-endian and returns the next position.
     */
    private static int putShort(byte[] out, int pos, int value) {
        out[pos] = (byte) (value >>> 8);
        out[pos + 1] = (byte) value;
        return pos + 2;
    }

    /**
     * Reads a big-endian 16-bit value and sign-extends it; callers mask with 0xFFFF where they
     * need it unsigned.
     */
    private static int getShort(byte[] raw, int pos) {
        return (short) (((raw[pos] & 0xFF) << 8) | (raw[pos + 1] & 0xFF));
    }

    /**
     * Writes the distinct (colour, material) pairs of the topped cells, then one index per cell
     * where 0 means no top and entry e is stored as e + 1. The scratch arrays are sized for the
     * worst case of every cell being distinct.
     */
    private static byte[] encodeTops(ColumnTile.Tops tops) {
        HashMap<Long, Integer> seen = new HashMap<>();
        int[] colors = new int[CELLS];
        byte[] materials = new byte[CELLS];
        int[] indexOf = new int[CELLS];
        int entries = 0;
        for (int cell = 0; cell < CELLS; cell++) {
            // Cells without a top keep index 0 and add nothing to the palette.
            if (!tops.has(cell)) {
                continue;
            }
            // Colour in bits 8 to 39 and material in bits 0 to 7, so distinct pairs get distinct
            // keys.
            long key = ((long) tops.color()[cell] & 0xFFFFFFFFL) << 8
                    | (long) (tops.material()[cell] & 0xFF);
            Integer entry = seen.get(key);
            if (entry == null) {
                entry = entries++;
                seen.put(key, entry);
                colors[entry] = tops.color()[cell];
                materials[entry] = tops.material()[cell];
            }
            indexOf[cell] = entry + 1;
        }
        byte[] out = new byte[2 + TOP_ENTRY_BYTES * entries + CELLS * 2];
        out[0] = (byte) (entries >>> 8);
        out[1] = (byte) entries;
        int pos = 2;
        for (int entry = 0; entry < entries; entry++) {
            pos = putInt(out, pos, colors[entry]);
            out[pos++] = materials[entry];
        }
        for (int cell = 0; cell < CELLS; cell++) {
            // Index low bytes for all cells, then high bytes.
            out[pos + cell] = (byte) indexOf[cell];
            out[pos + CELLS + cell] = (byte) (indexOf[cell] >>> 8);
        }
        return out;
    }

    /**
     * Reads the tops section at end[0]: the palette, then per-cell indices, filling an empty Tops
     * only where the index is nonzero, then moves the cursor past the index sheets.
     */
    private static ColumnTile.Tops decodeTops(byte[] raw, int[] end)
            throws CacheFormatException {
        int pos = end[0];
        if (raw.length - pos < 2) {
            throw CacheFormatException.corrupt("Tops section too short");
        }
        int count = ((raw[pos] & 0xFF) << 8) | (raw[pos + 1] & 0xFF);
        int paletteStart = pos + 2;
        int indicesStart = paletteStart + count * TOP_ENTRY_BYTES;
        // Between 1 and 4096 entries, and both index sheets must fit; count is below 65536, so
        // count * 5 cannot overflow.
        if (count < 1 || count > CELLS || raw.length - indicesStart < CELLS * 2) {
            throw CacheFormatException.corrupt("Bad top palette: " + count + " entries");
        }
        ColumnTile.Tops tops = ColumnTile.Tops.empty();
        for (int cell = 0; cell < CELLS; cell++) {
            int index = (raw[indicesStart + cell] & 0xFF)
                    | ((raw[indicesStart + CELLS + cell] & 0xFF) << 8);
            if (index == 0) {
                continue;
            }
            if (index > count) {
                throw CacheFormatException.corrupt("Top index " + index + " > " + count);
            }
            // Indices are one-based, so index 1 is the first palette entry.
            int at = paletteStart + (index - 1) * TOP_ENTRY_BYTES;
            tops.color()[cell] = getInt(raw, at);
            tops.material()[cell] = raw[at + 4];
            // A cell indexed as topped may not carry colour 0.
            if (tops.color()[cell] == 0) {
                throw CacheFormatException.corrupt("Top colour 0 at cell " + cell);
            }
        }
        end[0] = indicesStart + CELLS * 2;
        return tops;
    }

    /**
     * The ceiling layer: one palette entry per distinct (colour, material,
     * light), a cell index per column with 0 for none, then the underside Y
     * of each covered column in order.
     */
    private static byte[] encodeCeiling(ColumnTile.Ceiling ceiling) {
        HashMap<Long, Integer> seen = new HashMap<>();
        int[] colors = new int[CELLS];
        byte[] materials = new byte[CELLS];
        byte[] lights = new byte[CELLS];
        int[] indexOf = new int[CELLS];
        int entries = 0;
        int undersides = 0;
        for (int cell = 0; cell < CELLS; cell++) {
            if (!ceiling.has(cell)) {
                continue;
            }
            // Counts covered cells, which sets the size of the two height sheets written at the
            // end.
            undersides++;
            // Same key layout as the middle and ground palettes: colour in bits 16 to 47, material
            // 8 to 15, light 0 to 7.
            long key = ((long) ceiling.color()[cell] & 0xFFFFFFFFL) << 16
                    | (long) (ceiling.material()[cell] & 0xFF) << 8
                    | ceiling.light()[cell] & 0xFF;
            Integer entry = seen.get(key);
            if (entry == null) {
                entry = entries++;
                seen.put(key, entry);
                colors[entry] = ceiling.color()[cell];
                materials[entry] = ceiling.material()[cell];
                lights[entry] = ceiling.light()[cell];
            }
            // One-based like the tops section, leaving 0 for uncovered cells.
            indexOf[cell] = entry + 1;
        }
        byte[] out = new byte[2 + CEILING_ENTRY_BYTES * entries + CELLS * 2 + 2 * undersides];
        out[0] = (byte) (entries >>> 8);
        out[1] = (byte) entries;
        int pos = 2;
        for (int entry = 0; entry < entries; entry++) {
            pos = putInt(out, pos, colors[entry]);
            out[pos++] = materials[entry];
            out[pos++] = lights[entry];
        }
        for (int cell = 0; cell < CELLS; cell++) {
            out[pos + cell] = (byte) indexOf[cell];
            out[pos + CELLS + cell] = (byte) (indexOf[cell] >>> 8);
        }
        pos += CELLS * 2;
        // Heights are written only for covered cells, in cell order: low bytes in the first
        // undersides slots, high bytes in the next. With three covered cells, the second cell's
        // high byte sits at pos + 3 + 1.
        int k = 0;
        for (int cell = 0; cell < CELLS; cell++) {
            if (ceiling.has(cell)) {
                out[pos + k] = (byte) ceiling.y()[cell];
                out[pos + undersides + k] = (byte) (ceiling.y()[cell] >>> 8);
                k++;
            }
        }
        return out;
    }

    /** end[0] is the decode cursor: the offset just past this section. */
    private static ColumnTile.Ceiling decodeCeiling(byte[] raw, int[] end)
            throws CacheFormatException {
        int pos = end[0];
        if (raw.length - pos < 2) {
            throw CacheFormatException.corrupt("Ceiling section too short");
        }
        int count = ((raw[pos] & 0xFF) << 8) | (raw[pos + 1] & 0xFF);
        int paletteStart = pos + 2;
        int indicesStart = paletteStart + count * CEILING_ENTRY_BYTES;
        // Same checks as decodeTops: 1 to 4096 entries and room for both index sheets.
        if (count < 1 || count > CELLS || raw.length - indicesStart < CELLS * 2) {
            throw CacheFormatException.corrupt("Bad ceiling palette: " + count + " entries");
        }
        ColumnTile.Ceiling ceiling = ColumnTile.Ceiling.empty();
        // The first pass fills the attributes and counts covered cells; the heights can only be
        // located once that count is known, since the high-byte sheet starts undersides bytes
        // after the low-byte one.
        int undersides = 0;
        for (int cell = 0; cell < CELLS; cell++) {
            int index = (raw[indicesStart + cell] & 0xFF)
                    | ((raw[indicesStart + CELLS + cell] & 0xFF) << 8);
            if (index == 0) {
                continue;
            }
            if (index > count) {
                throw CacheFormatException.corrupt("Ceiling index " + index + " > " + count);
            }
            int at = paletteStart + (index - 1) * CEILING_ENTRY_BYTES;
            ceiling.color()[cell] = getInt(raw, at);
            ceiling.material()[cell] = raw[at + 4];
            ceiling.light()[cell] = raw[at + 5];
            undersides++;
        }
        int heights = indicesStart + CELLS * 2;
        // A ceiling with no covered cells is refused, matching coding, which writes this section
        // only when the ceiling count is above zero.
        if (undersides == 0 || raw.length - heights < 2 * undersides) {
            throw CacheFormatException.corrupt("Bad ceiling: " + undersides + " undersides");
        }
        int k = 0;
        // A second pass over the indices visits covered cells in the same cell order encodeCeiling
        // used, so k lines up with the written heights.
        for (int cell = 0; cell < CELLS; cell++) {
            int index = (raw[indicesStart + cell] & 0xFF)
                    | ((raw[indicesStart + CELLS + cell] & 0xFF) << 8);
            if (index == 0) {
                continue;
            }
            // The two bytes form a signed short, so heights below zero come back intact.
            short y = (short) ((raw[heights + k] & 0xFF)
                    | ((raw[heights + undersides + k] & 0xFF) << 8));
            if (y == Short.MIN_VALUE) {
                // The empty-height sentinel is not a valid underside.
                throw CacheFormatException.corrupt("Ceiling at cell " + cell + " has no Y");
            }
            ceiling.y()[cell] = y;
            k++;
        }
        // The section ends after both height sheets, two bytes per covered cell.
        end[0] = heights + 2 * undersides;
        return ceiling;
    }

    /**
     * The surface and water residuals, then the distinct (surface colour,
     * water colour, material, light) palette, then one index per cell.
     */
    private static byte[] encodePalette(ColumnTile tile) {
        // Palette gives each cell an index into the distinct (surface colour, water colour,
        // material, light) entries.
        Palette palette = new Palette(tile);
        byte[] out = new byte[FIXED_BYTES + palette.count * PALETTE_ENTRY_BYTES];
        // Surface residuals fill bytes 0 to 8191 and water residuals 8192 to 16383; the two-byte
        // count follows at 16384.
        int pos = putResiduals(tile.surfaceArray(), out, 0);
        pos = putResiduals(tile.waterArray(), out, pos);
        out[pos++] = (byte) (palette.count >>> 8);
        out[pos++] = (byte) palette.count;
        for (int i = 0; i < palette.count; i++) {
            pos = putInt(out, pos, palette.surfaceColor[i]);
            pos = putInt(out, pos, palette.waterColor[i]);
            out[pos++] = palette.material[i];
            out[pos++] = palette.light[i];
        }
        // Cell indices as a low-byte sheet then a high-byte sheet after the palette entries; their
        // 8192 bytes are counted in FIXED_BYTES.
        for (int cell = 0; cell < CELLS; cell++) {
            int index = palette.cellIndex[cell];
            out[pos + cell] = (byte) index;
            out[pos + CELLS + cell] = (byte) (index >>> 8);
        }
        return out;
    }

    /**
     * Rebuilds the base layer into the caller's arrays, each of which must hold at least 4096
     * cells, then reads the optional sections the coding names and returns them. Malformed input
     * ends in a CacheFormatException; the caller's arrays may already have been written when it is
     * thrown.
     */
    static Extras decode(byte[] raw, int coding, TileKey key, int minY, short[] surface,
            short[] water, int[] surfaceColor, int[] waterColor, byte[] material, byte[] light)
            throws CacheFormatException {
        // The palette bit is required, and any bit outside 0x7F names an unknown section; this is
        // reported as a mismatch rather than as corruption.
        if ((coding & CODING_PALETTE) == 0 || (coding & ~0x7F) != 0) {
            throw CacheFormatException.mismatch("Unknown tile coding " + coding);
        }
        // FIXED_BYTES is the smallest possible payload, so the residuals and the palette count can
        // be read before any other check.
        if (raw.length < FIXED_BYTES) {
            throw CacheFormatException.corrupt("Tile payload too short: " + raw.length);
        }
        int pos = getResiduals(raw, 0, surface);
        pos = getResiduals(raw, pos, water);
        int count = ((raw[pos] & 0xFF) << 8) | (raw[pos + 1] & 0xFF);
        pos += 2;
        // The indices come after the palette entries, so with count 3 the palette section ends at
        // 24578 + 30 = 24608.
        int paletteEnd = FIXED_BYTES + count * PALETTE_ENTRY_BYTES;
        // A bare palette fills the payload exactly; any other coding must
        // leave bytes for its further sections.
        boolean sized = coding == CODING_PALETTE
                ? raw.length == paletteEnd : raw.length > paletteEnd;
        if (count < 1 || count > CELLS || !sized) {
            throw CacheFormatException.corrupt("Bad palette: " + count + " entries in " + raw.length + " bytes");
        }
        int paletteStart = pos;
        pos += count * PALETTE_ENTRY_BYTES;
        for (int cell = 0; cell < CELLS; cell++) {
            int index = (raw[pos + cell] & 0xFF)
                    | ((raw[pos + CELLS + cell] & 0xFF) << 8);
            // Indices are zero-based here, unlike tops and ceiling, since every cell has a palette
            // entry.
            if (index >= count) {
                throw CacheFormatException.corrupt("Palette index " + index + " >= " + count);
            }
            int at = paletteStart + index * PALETTE_ENTRY_BYTES;
            surfaceColor[cell] = getInt(raw, at);
            waterColor[cell] = getInt(raw, at + 4);
            material[cell] = raw[at + 8];
            light[cell] = raw[at + 9];
        }
        // The later sections share one cursor; each reader checks its own
        // bounds and advances it, and the tail check below requires it to
        // reach the payload's end.
        int[] end = {paletteEnd};
        // Runs store depths below the surface, so they are decoded after the surface heights
        // above.
        ColumnTile.Runs runs = (coding & CODING_RUNS) != 0 ? decodeRuns(raw, end, surface) : null;
        ColumnTile.Walls walls = (coding & CODING_WALLS) != 0 ? decodeWalls(raw, end) : null;
        ColumnTile.Tops tops = (coding & CODING_TOPS) != 0 ? decodeTops(raw, end) : null;
        BeaconBeams beams = (coding & CODING_BEAMS) != 0
                ? decodeBeams(raw, end, key, minY) : BeaconBeams.NONE;
        // Middle runs are read against the ground runs decoded above.
        if ((coding & CODING_MIDDLES) != 0) {
            // If the runs bit was clear, runs stays null, decodeMiddles is skipped and the check
            // below rejects the payload.
            runs = runs == null ? null : runs.withMiddles(decodeMiddles(raw, end, runs));
        }
        if ((coding & CODING_MIDDLES) != 0 && runs == null) {
            throw CacheFormatException.corrupt("Middle runs without runs");
        }
        ColumnTile.Ceiling ceiling =
                (coding & CODING_CEILING) != 0 ? decodeCeiling(raw, end) : null;
        // Every byte must belong to a section; leftover trailing bytes are treated as corruption.
        if (end[0] != raw.length) {
            throw CacheFormatException.corrupt("Payload of " + raw.length
                    + " bytes ends at " + end[0]);
        }
        return new Extras(runs, walls, tops, beams, ceiling);
    }

    /** Per-thread scratch for grouping wall records in encodeWalls. */
    private static final class WallScratch {
        /**
         * 8192 slots for at most 4096 distinct records keeps the table at most half full, so a
         * linear probe always reaches an empty slot; the power-of-two length lets a mask replace a
         * modulo.
         */
        final int[] table = new int[8192];
        /**
         * firstCell holds the first cell of each entry and entryOf each cell's entry; both are
         * written before being read, so only table needs clearing per call.
         */
        final int[] firstCell = new int[CELLS];
        final int[] entryOf = new int[CELLS];
    }

    /**
     * One scratch per thread, so concurrent encodes never share arrays and repeated encodes on one
     * thread reuse them.
     */
    private static final ThreadLocal<WallScratch> WALL_SCRATCH =
            ThreadLocal.withInitial(WallScratch::new);

    /** Distinct wall records, then one index per cell. A per-thread
     *  open-addressed table groups identical records without a HashMap. */
    private static byte[] encodeWalls(ColumnTile.Walls walls) {
        int[] side = walls.sideColor();
        int[] sub = walls.subColor();
        int[] rock = walls.rockColor();
        byte[] subMaterial = walls.subMaterial();
        byte[] subDepth = walls.subDepth();
        byte[] rockMaterial = walls.rockMaterial();
        byte[] rockDepth = walls.rockDepth();
        WallScratch scratch = WALL_SCRATCH.get();
        int[] table = scratch.table;
        int[] firstCell = scratch.firstCell;
        int[] entryOf = scratch.entryOf;
        // Clears entries left by the previous encode on this thread; a stale nonzero slot would
        // point at an entry that does not exist in this call.
        Arrays.fill(table, 0);
        int mask = table.length - 1;
        int count = 0;
        for (int cell = 0; cell < CELLS; cell++) {
            // Combines all seven fields; the four byte fields are packed into one int first.
            int hash = side[cell];
            hash = 31 * hash + sub[cell];
            hash = 31 * hash + rock[cell];
            hash = 31 * hash + ((subMaterial[cell] & 0xFF) | ((subDepth[cell] & 0xFF) << 8)
                    | ((rockMaterial[cell] & 0xFF) << 16) | ((rockDepth[cell] & 0xFF) << 24));
            // Folds the high half into the low bits before masking to a slot.
            int slot = (hash ^ (hash >>> 16)) & mask;
            while (true) {
                // Slots hold entry + 1, so 0 marks an empty slot.
                int entry = table[slot] - 1;
                if (entry < 0) {
                    table[slot] = count + 1;
                    firstCell[count] = cell;
                    entryOf[cell] = count++;
                    break;
                }
                int other = firstCell[entry];
                // Different records can land on the same slot, so all seven fields are compared
                // against the entry's first cell before the entry is shared.
                if (side[other] == side[cell] && sub[other] == sub[cell]
                        && rock[other] == rock[cell]
                        && subMaterial[other] == subMaterial[cell]
                        && subDepth[other] == subDepth[cell]
                        && rockMaterial[other] == rockMaterial[cell]
                        && rockDepth[other] == rockDepth[cell]) {
                    entryOf[cell] = entry;
                    break;
                }
                // Linear probing to the next slot, wrapping at the end of the table.
                slot = (slot + 1) & mask;
            }
        }
        // Unlike tops and ceiling, every cell gets a wall record, so indices are zero-based and
        // there is no none value.
        byte[] out = new byte[2 + WALL_ENTRY_BYTES * count + CELLS * 2];
        int pos = 0;
        out[pos++] = (byte) (count >>> 8);
        out[pos++] = (byte) count;
        for (int entry = 0; entry < count; entry++) {
            int cell = firstCell[entry];
            pos = putInt(out, pos, side[cell]);
            pos = putInt(out, pos, sub[cell]);
            pos = putInt(out, pos, rock[cell]);
            out[pos++] = subMaterial[cell];
            out[pos++] = subDepth[cell];
            out[pos++] = rockMaterial[cell];
            out[pos++] = rockDepth[cell];
        }
        for (int cell = 0; cell < CELLS; cell++) {
            out[pos + cell] = (byte) entryOf[cell];
            out[pos + CELLS + cell] = (byte) (entryOf[cell] >>> 8);
        }
        return out;
    }

    /**
     * Reads the walls section at end[0] into a fresh Walls, giving every cell the record its index
     * names, and moves the cursor past the index sheets.
     */
    private static ColumnTile.Walls decodeWalls(byte[] raw, int[] end) throws CacheFormatException {
        int pos = end[0];
        if (raw.length - pos < 2) {
            throw CacheFormatException.corrupt("Walls section too short");
        }
        int count = ((raw[pos] & 0xFF) << 8) | (raw[pos + 1] & 0xFF);
        int paletteStart = pos + 2;
        int indicesStart = paletteStart + count * WALL_ENTRY_BYTES;
        // 1 to 4096 entries and room for both index sheets.
        if (count < 1 || count > CELLS || raw.length - indicesStart < CELLS * 2) {
            throw CacheFormatException.corrupt("Bad wall palette: " + count + " entries");
        }
        ColumnTile.Walls walls = ColumnTile.Walls.empty();
        for (int cell = 0; cell < CELLS; cell++) {
            int entry = (raw[indicesStart + cell] & 0xFF)
                    | ((raw[indicesStart + CELLS + cell] & 0xFF) << 8);
            if (entry >= count) {
                throw CacheFormatException.corrupt("Wall index " + entry + " >= " + count);
            }
            int at = paletteStart + entry * WALL_ENTRY_BYTES;
            walls.sideColor()[cell] = getInt(raw, at);
            walls.subColor()[cell] = getInt(raw, at + 4);
            walls.rockColor()[cell] = getInt(raw, at + 8);
            walls.subMaterial()[cell] = raw[at + 12];
            walls.subDepth()[cell] = raw[at + 13];
            walls.rockMaterial()[cell] = raw[at + 14];
            walls.rockDepth()[cell] = raw[at + 15];
        }
        end[0] = indicesStart + CELLS * 2;
        return walls;
    }

    /** One split flag per cell, then for each split cell its depth below the
     *  surface and the gap down to its ground as uint16 sheets, then the
     *  distinct (colour, material, light) ground palette and one index per
     *  split cell. */
    private static byte[] encodeRuns(ColumnTile tile) {
        ColumnTile.Runs runs = tile.runs();
        short[] surface = tile.surfaceArray();
        short[] bottom = runs.bottom();
        short[] ground = runs.ground();
        // n is the number of split cells; the loops below treat a cell as split when its bottom is
        // not Short.MIN_VALUE.
        int n = runs.splitCells();
        int[] entryOf = new int[n];
        int[] colors = new int[n];
        byte[] materials = new byte[n];
        byte[] lights = new byte[n];
        int entries = 0;
        HashMap<Long, Integer> seen = new HashMap<>();
        int k = 0;
        for (int cell = 0; cell < CELLS; cell++) {
            // Short.MIN_VALUE marks a cell with no split; it gets flag 0 and no other bytes.
            if (bottom[cell] == Short.MIN_VALUE) {
                continue;
            }
            // Same key layout as the middle and ceiling palettes: colour in bits 16 to 47,
            // material 8 to 15, light 0 to 7.
            long attributes = ((long) runs.groundColor()[cell] & 0xFFFFFFFFL) << 16
                    | (long) (runs.groundMaterial()[cell] & 0xFF) << 8
                    | runs.groundLight()[cell] & 0xFF;
            Integer entry = seen.get(attributes);
            if (entry == null) {
                entry = entries++;
                seen.put(attributes, entry);
                colors[entry] = runs.groundColor()[cell];
                materials[entry] = runs.groundMaterial()[cell];
                lights[entry] = runs.groundLight()[cell];
            }
            entryOf[k++] = entry;
        }
        // Flags, four delta bytes per split cell, the entry count, six bytes per ground entry and
        // two index bytes per split cell.
        byte[] out = new byte[CELLS + 4 * n + 2 + GROUND_ENTRY_BYTES * entries + 2 * n];
        int pos = CELLS;
        k = 0;
        for (int cell = 0; cell < CELLS; cell++) {
            if (bottom[cell] == Short.MIN_VALUE) {
                continue;
            }
            out[cell] = 1;
            // Depth is how far the bottom sits below the surface and gap how far the ground sits
            // below the bottom, each kept to 16 bits. Example: surface 70, bottom 60 and ground 52
            // give depth 10 and gap 8.
            int depth = (surface[cell] - bottom[cell]) & 0xFFFF;
            int gap = (bottom[cell] - ground[cell]) & 0xFFFF;
            out[pos + k] = (byte) depth;
            out[pos + n + k] = (byte) (depth >>> 8);
            out[pos + 2 * n + k] = (byte) gap;
            out[pos + 3 * n + k] = (byte) (gap >>> 8);
            k++;
        }
        pos += 4 * n;
        out[pos++] = (byte) (entries >>> 8);
        out[pos++] = (byte) entries;
        for (int e = 0; e < entries; e++) {
            pos = putInt(out, pos, colors[e]);
            out[pos++] = materials[e];
            out[pos++] = lights[e];
        }
        for (k = 0; k < n; k++) {
            out[pos + k] = (byte) entryOf[k];
            out[pos + n + k] = (byte) (entryOf[k] >>> 8);
        }
        return out;
    }

    /**
     * Reads the ground runs at end[0], rebuilding each split cell's bottom and ground from the
     * surface heights decoded just before, and moves the cursor past the index sheets.
     */
    private static ColumnTile.Runs decodeRuns(byte[] raw, int[] end, short[] surface)
            throws CacheFormatException {
        int start = end[0];
        if (raw.length - start < CELLS + 2) {
            throw CacheFormatException.corrupt("Runs section too short");
        }
        int n = 0;
        for (int cell = 0; cell < CELLS; cell++) {
            // Flags must be exactly 0 or 1.
            byte flag = raw[start + cell];
            if (flag == 1) {
                n++;
            } else if (flag != 0) {
                throw CacheFormatException.corrupt("Bad split flag " + flag);
            }
        }
        int pos = start + CELLS;
        // A runs section with no split cells is refused, matching coding, which writes it only
        // when splitCells is above zero.
        if (n == 0 || raw.length - pos < 4 * n + 2) {
            throw CacheFormatException.corrupt("Runs section of " + n + " cells");
        }
        int countAt = pos + 4 * n;
        int entries = ((raw[countAt] & 0xFF) << 8) | (raw[countAt + 1] & 0xFF);
        int paletteStart = countAt + 2;
        int indicesStart = paletteStart + entries * GROUND_ENTRY_BYTES;
        // entries must lie in 1 to n, since there cannot be more distinct ground triples than
        // split cells, and the index sheets must fit.
        if (entries < 1 || entries > n || raw.length < indicesStart + 2 * n) {
            throw CacheFormatException.corrupt("Bad ground palette: " + entries + " entries for " + n + " cells");
        }
        // Cells whose flag is 0 keep what allOneRun gives them; only flagged cells are
        // overwritten.
        ColumnTile.Runs runs = ColumnTile.Runs.allOneRun();
        int k = 0;
        for (int cell = 0; cell < CELLS; cell++) {
            if (raw[start + cell] == 0) {
                continue;
            }
            int depth = (raw[pos + k] & 0xFF) | ((raw[pos + n + k] & 0xFF) << 8);
            int gap = (raw[pos + 2 * n + k] & 0xFF) | ((raw[pos + 3 * n + k] & 0xFF) << 8);
            // Inverse of encodeRuns: surface 70 less depth 10 gives bottom 60, and less gap 8
            // gives ground 52. The short casts wrap the same way the encoder's 16-bit mask did, so
            // bottom and ground come back exactly.
            short bottom = (short) (surface[cell] - depth);
            runs.bottom()[cell] = bottom;
            runs.ground()[cell] = (short) (bottom - gap);
            int entry = (raw[indicesStart + k] & 0xFF) | ((raw[indicesStart + n + k] & 0xFF) << 8);
            if (entry >= entries) {
                throw CacheFormatException.corrupt("Ground index " + entry + " >= " + entries);
            }
            int at = paletteStart + entry * GROUND_ENTRY_BYTES;
            runs.groundColor()[cell] = getInt(raw, at);
            runs.groundMaterial()[cell] = raw[at + 4];
            runs.groundLight()[cell] = raw[at + 5];
            k++;
        }
        end[0] = indicesStart + 2 * n;
        return runs;
    }

    /**
     * Compresses raw in one pass with the caller's Deflater; reset lets one Deflater serve many
     * calls, and this method never ends it.
     */
    static byte[] deflate(byte[] raw, Deflater deflater) {
        deflater.reset();
        deflater.setInput(raw);
        deflater.finish();
        // The starting capacity is only an estimate; the stream grows as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(raw.length / 4 + 64);
        byte[] chunk = new byte[16_384];
        // With finish() called, deflate keeps producing output until all input is compressed and
        // the stream is closed off.
        while (!deflater.finished()) {
            int n = deflater.deflate(chunk);
            out.write(chunk, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Inflates a payload to exactly its declared length: anything shorter,
     * anything longer, or a stream that never terminates is a corrupt tile,
     * not a fact about the world.
     */
    static byte[] inflate(byte[] source, int offset, int length, int rawLength)
            throws CacheFormatException {
        // The declared length is checked before the buffer is allocated, capping it at
        // MAX_RAW_LENGTH, about 359 KiB, and refusing anything shorter than the fixed part every
        // payload has.
        if (rawLength < FIXED_BYTES || rawLength > MAX_RAW_LENGTH) {
            throw CacheFormatException.corrupt("Implausible payload length " + rawLength);
        }
        // A fresh Inflater per call, released in the finally block on every path.
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(source, offset, length);
            byte[] raw = new byte[rawLength];
            int filled = 0;
            while (filled < rawLength) {
                int n = inflater.inflate(raw, filled, rawLength - filled);
                // No output while the stream is finished, starved of input or asking for a preset
                // dictionary means no more bytes can come, so the loop stops and the length check
                // below reports the shortfall.
                if (n == 0 && (inflater.finished() || inflater.needsInput()
                        || inflater.needsDictionary())) {
                    break;
                }
                filled += n;
            }
            if (filled != rawLength) {
                throw CacheFormatException.corrupt("Payload inflated to " + filled
                        + " of " + rawLength + " bytes");
            }
            // The buffer is full; if the stream is not yet finished, one more inflate decides: any
            // extra byte means the data is longer than declared, and still not finished afterwards
            // means the stream has no proper end.
            if (!inflater.finished() && (inflater.inflate(new byte[1]) != 0
                    || !inflater.finished())) {
                throw CacheFormatException.corrupt("Payload longer than "
                        + rawLength + " bytes or unterminated");
            }
            return raw;
        } catch (DataFormatException e) {
            throw CacheFormatException.corrupt("Bad deflate stream: " + e.getMessage());
        } finally {
            inflater.end();
        }
    }

    /**
     * Writes each cell's difference from its predicted neighbour as a zigzag uint16, low bytes for
     * all cells then high bytes, and returns the position after those 8192 bytes.
     */
    private static int putResiduals(short[] values, byte[] out, int pos) {
        for (int cell = 0; cell < CELLS; cell++) {
            // The short cast wraps the difference into 16 bits; getResiduals wraps the same way on
            // the way back.
            short residual = (short) (values[cell] - predict(values, cell));
            // Zigzag maps 0, -1, 1, -2 to 0, 1, 2, 3. Example: a cell of 97 after a neighbour of
            // 100 has residual -3, stored as 5.
            int zigzag = ((residual << 1) ^ (residual >> 15)) & 0xFFFF;
            out[pos + cell] = (byte) zigzag;
            out[pos + CELLS + cell] = (byte) (zigzag >>> 8);
        }
        return pos + 2 * CELLS;
    }

    /**
     * Reverses putResiduals in cell order; each prediction reads cells already rebuilt in values,
     * so the loop cannot be reordered.
     */
    private static int getResiduals(byte[] raw, int pos, short[] values) {
        for (int cell = 0; cell < CELLS; cell++) {
            int zigzag = (raw[pos + cell] & 0xFF) | ((raw[pos + CELLS + cell] & 0xFF) << 8);
            // Undoes the zigzag: 5 gives 2 ^ -1 = -3.
            int residual = (zigzag >>> 1) ^ -(zigzag & 1);
            // Adding the residual to the same prediction and casting to short restores the encoded
            // value, because the neighbours used for prediction were restored exactly first.
            values[cell] = (short) (predict(values, cell) + residual);
        }
        return pos + 2 * CELLS;
    }

    /** The previous cell in its row, the cell one row up at a row's start, 0 for the first cell. */
    private static int predict(short[] values, int cell) {
        if (cell == 0) {
            return 0;
        }
        // Example: cell 64 starts the second row and is predicted from cell 0; cell 65 from cell
        // 64.
        return cell % SIDE == 0 ? values[cell - SIDE] : values[cell - 1];
    }

    /**
     * Writes value as four big-endian bytes and returns the next position.
     */
    private static int putInt(byte[] out, int pos, int value) {
        out[pos] = (byte) (value >>> 24);
        out[pos + 1] = (byte) (value >>> 16);
        out[pos + 2] = (byte) (value >>> 8);
        out[pos + 3] = (byte) value;
        return pos + 4;
    }

    /**
     * Reads four big-endian bytes back into an int, the inverse of putInt.
     */
    private static int getInt(byte[] raw, int pos) {
        return (raw[pos] & 0xFF) << 24 | (raw[pos + 1] & 0xFF) << 16
                | (raw[pos + 2] & 0xFF) << 8 | (raw[pos + 3] & 0xFF);
    }

    /** Builds the palette with a fixed open-addressed table. */
    private static final class Palette {
        /**
         * Twice the cell count, so the table is at most half full and probing always finds a free
         * slot.
         */
        private static final int SLOTS = 8192;

        /**
         * Sized for the worst case of every cell being distinct; only the first count entries are
         * in use.
         */
        final int[] surfaceColor = new int[CELLS];
        final int[] waterColor = new int[CELLS];
        final byte[] material = new byte[CELLS];
        final byte[] light = new byte[CELLS];
        final int[] cellIndex = new int[CELLS];
        int count;

        /**
         * Gives each cell, in order, the index of the identical (surface colour, water colour,
         * material, light) entry, adding a new entry when none matches, so entries appear in order
         * of first occurrence.
         */
        Palette(ColumnTile tile) {
            // A new table per palette, so no clearing is needed.
            int[] slots = new int[SLOTS];
            int[] sc = tile.surfaceColorArray();
            int[] wc = tile.waterColorArray();
            byte[] mat = tile.materialArray();
            byte[] lit = tile.lightArray();
            for (int cell = 0; cell < CELLS; cell++) {
                // Each field is multiplied by its own odd constant before mixing, and the fold
                // below brings high bits into the masked slot.
                int hash = sc[cell] * 0x9E3779B1 ^ wc[cell] * 0x85EBCA77
                        ^ ((mat[cell] & 0xFF) << 8 | lit[cell] & 0xFF) * 0xC2B2AE3D;
                int slot = (hash ^ (hash >>> 15)) & (SLOTS - 1);
                while (true) {
                    // Slots store entry index + 1, leaving 0 for empty.
                    int stored = slots[slot];
                    if (stored == 0) {
                        surfaceColor[count] = sc[cell];
                        waterColor[count] = wc[cell];
                        material[count] = mat[cell];
                        light[count] = lit[cell];
                        // The slot records the new count, which is the new entry's index plus one.
                        slots[slot] = ++count;
                        cellIndex[cell] = count - 1;
                        break;
                    }
                    int i = stored - 1;
                    // Colliding slots are told apart by comparing all four fields.
                    if (surfaceColor[i] == sc[cell] && waterColor[i] == wc[cell]
                            && material[i] == mat[cell] && light[i] == lit[cell]) {
                        cellIndex[cell] = i;
                        break;
                    }
                    slot = (slot + 1) & (SLOTS - 1);
                }
            }
        }
    }
}
