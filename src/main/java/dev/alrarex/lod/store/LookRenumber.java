package dev.alrarex.lod.store;

import dev.alrarex.lod.color.LookCodec;
import dev.alrarex.lod.color.LookImport;
import dev.alrarex.lod.color.LookTable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/// Carrying a cache's looks across a pack change.
///
/// * The **log** holds the looks themselves as length-prefixed blocks, so a replay rebuilds every look.
/// * The **ids file** records the state and biome names each id in the log stood for.
///
/// When the pack changes, old ids are translated to the ids of the same names under the new pack ([#plan]); names the pack
/// lacks are appended after the pack's own.
public final class LookRenumber {

    /// Prefix of every ids file.
    static final String IDS_PREFIX = "looks-ids-";

    /**
     * Checked first by readIds; a file whose leading long differs is rejected before anything else
     * is read.
     */
    private static final long IDS_MAGIC = 5569910725385933617L;
    /**
     * Written after the magic, and readIds accepts only this exact value, so any change to the ids
     * layout must raise it.
     */
    private static final int FORMAT = 1;

    private LookRenumber() {
    }

    /// States and biomes in id order: the names a cache's ids were dealt for.
    public record Names(List<String> states, List<String> biomes) {
    }

    /// Every old id translated to the id for the same name under a new pack.
    ///
    /// Old names the pack does not know are appended after the pack's names; `unknownStates` and `unknownBiomes` count them.
    ///
    /// @param states     old state id -&gt; new state id
    /// @param biomes     old biome id -&gt; new biome id
    /// @param stateNames the pack's states followed by the unknown old ones, for the new ids file
    /// @param biomeNames the pack's biomes followed by the unknown old ones, for the new ids file
    public record Plan(int[] states, int[] biomes, List<String> stateNames, List<String> biomeNames, int unknownStates,
                       int unknownBiomes) {
    }

    /// The ids file for a log with the given fingerprint.
    public static Path idsFile(Path directory, long fingerprint) {
        // toHexDigits gives all 16 lowercase hex digits of the long, so fingerprint 255 names
        // "looks-ids-00000000000000ff.dat".
        return directory.resolve(IDS_PREFIX + HexFormat.of().toHexDigits(fingerprint) + ".dat");
    }

    /// Plan the renumbering from a cache's old names to a pack's.
    public static Plan plan(Names old, List<String> states, List<String> biomes) {
        // Copies, because renumber appends unknown names to these lists; the caller's lists are
        // never changed, and the growth in size is the unknown count.
        var stateNames = new ArrayList<>(states);
        var biomeNames = new ArrayList<>(biomes);
        var stateMap = renumber(old.states(), stateNames);
        var biomeMap = renumber(old.biomes(), biomeNames);
        return new Plan(stateMap, biomeMap, stateNames, biomeNames,
            stateNames.size() - states.size(), biomeNames.size() - biomes.size());
    }

    /**
     * Maps each old id to the id of its name in `names`, appending names not found. With names [a,
     * b] and old [b, c, c], the map is [1, 2, 2] and names becomes [a, b, c].
     */
    static int[] renumber(List<String> oldNames, List<String> names) {
        var byName = new HashMap<String, Integer>(names.size() * 2);
        for (var id = 0; id < names.size(); id++) {
            // If a name repeats in the pack, the first (lowest) id wins.
            byName.putIfAbsent(names.get(id), id);
        }
        var map = new int[oldNames.size()];
        for (var id = 0; id < oldNames.size(); id++) {
            var name = oldNames.get(id);
            var known = byName.get(name);
            if (known == null) {
                known = names.size();
                names.add(name);
                // Registering the appended name makes a later duplicate old name reuse this id
                // instead of being appended again.
                byName.put(name, known);
            }
            map[id] = known;
        }
        return map;
    }

    /// Replay a log's looks from a byte array into a table, translating ids through `plan` when one is given.
    ///
    /// `from` is where the blocks start. Reading stops at the first block whose length is not positive or runs past the data.
    ///
    /// Returns the byte position after the last block fully read.
    ///
    /// @param plan  id translation, or null to replay the ids unchanged
    /// @throws IOException if a look does not come back at its own handle
    public static int replay(byte[] data, int from, LookTable table, Plan plan) throws IOException {
        // A one-element array so the lambda can update it; it stays at `from` when no block is
        // read.
        int[] end = {from};
        var imported = LookImport.intoWith(table, sink -> {
            // Without a plan, ids pass through as stored.
            LookCodec.Sink target = plan == null ? sink : new Renumbered(sink, plan.states(), plan.biomes());
            var in = ByteBuffer.wrap(data);
            in.position(from);
            while (in.remaining() >= 4) {
                var length = in.getInt();
                // A non-positive or overrunning length ends the replay as if the log ended there,
                // so a cut tail loses only its last block and the earlier blocks still count.
                if (length <= 0 || length > in.remaining() ) {
                    break;
                }
                LookCodec.read(data, in.position(), length, target);
                in.position(in.position() + length);
                // Advanced only after a whole block was read, so the result never points into a
                // partial block.
                end[0] = in.position();
            }
        });
        // Replay must not move any look. Every handle from 1 up must import to itself, or the
        // whole replay fails. Handle 0 is skipped, matching block(), which writes from handle 1.
        for (var handle = 1; handle < table.size(); handle++) {
            if (imported.map(handle) != handle) {
                throw new IOException("look " + handle + " did not come back as itself");
            }
        }
        return end[0];
    }

    /// The table's looks from handle 1 on as one block prefixed with its length; empty when there are none.
    public static byte[] block(LookTable table) {
        // A table of size 0 or 1 has no looks from handle 1 on; the empty result appends nothing
        // to a log.
        if (table.size() <= 1) {
            return new byte[0];
        }
        var block = new ByteArrayOutputStream();
        LookCodec.writeRange(table, 1, table.size(), block);
        var out = new ByteArrayOutputStream(4 + block.size());
        // ByteBuffer defaults to big-endian, matching the getInt that replay uses to read the
        // prefix back.
        out.writeBytes(ByteBuffer.allocate(4).putInt(block.size()).array());
        out.writeBytes(block.toByteArray());
        return out.toByteArray();
    }

    /**
     * Translates only the state and biome ids of base looks; the other callbacks carry handles and
     * counts, which pass through unchanged.
     */
    private record Renumbered(LookCodec.Sink sink, int[] states, int[] biomes) implements LookCodec.Sink {

        @Override
        public void base(int handle, int state, int biome, int face) {
            // face 3 carries its state value as is, without translation
            if (face != LookTable.FACE_WATER && (state < 0 || state >= states.length) ) {
                throw new IllegalArgumentException("look " + handle + " names state id " + state + " the ids file lacks");
            }
            // The biome bound applies to every face, face 3 included.
            if (biome < 0 || biome >= biomes.length ) {
                throw new IllegalArgumentException("look " + handle + " names biome id " + biome + " the ids file lacks");
            }
            sink.base(handle, face == LookTable.FACE_WATER ? state : states[state], biomes[biome], face);
        }

        @Override
        public void composite(int handle, int kind, int first, int second, int third) {
            sink.composite(handle, kind, first, second, third);
        }

        @Override
        public void mix(int handle, int[] handles, int[] weights, int count) {
            sink.mix(handle, handles, weights, count);
        }

        @Override
        public void vine(int handle, int base, int open, int[] vines, float[] coverages, int count) {
            sink.vine(handle, base, open, vines, coverages, count);
        }
    }

    /// Record the state and biome names behind a log's ids.
    public static void writeIds(Path directory, long fingerprint, List<String> states, List<String> biomes) throws IOException {
        var bytes = new ByteArrayOutputStream();
        // The whole file is built in memory first, so the file on disk is only ever replaced
        // whole.
        try (var out = new DataOutputStream(bytes)) {
            out.writeLong(IDS_MAGIC);
            out.writeInt(FORMAT);
            out.writeLong(fingerprint);
            // The magic, format and fingerprint stay uncompressed, so readIds can reject a file
            // before inflating. Closing this stream finishes the deflate data before the bytes are
            // taken.
            try (var names = new DataOutputStream(new DeflaterOutputStream(out))) {
                writeNames(names, states);
                writeNames(names, biomes);
            }
        }
        writeAtomically(idsFile(directory, fingerprint), bytes.toByteArray());
    }

    private static void writeNames(DataOutputStream out, List<String> names) throws IOException {
        out.writeInt(names.size());
        for (var name : names) {
            var utf8 = name.getBytes(StandardCharsets.UTF_8);
            // A two-byte length, read back with readUnsignedShort.
            out.writeShort(utf8.length);
            out.write(utf8);
        }
    }

    public static Names readIds(byte[] data, long fingerprint, String fileName) throws IOException {
        try (var in = new DataInputStream(new ByteArrayInputStream(data))) {
            // The || stops at the first field that differs, so later fields are not read after a
            // mismatch.
            if (in.readLong() != IDS_MAGIC || in.readInt() != FORMAT || in.readLong() != fingerprint ) {
                throw new IOException("ids file " + fileName + " does not match its log");
            }
            // States are read before biomes, the order writeIds wrote them.
            try (var names = new DataInputStream(new InflaterInputStream(in))) {
                return new Names(readNames(names), readNames(names));
            }
        }
    }

    private static List<String> readNames(DataInputStream in) throws IOException {
        var count = in.readInt();
        // Counts above 1 << 24 (16,777,216) or below zero are treated as damage rather than
        // trusted.
        if (count < 0 || count > 1 << 24 ) {
            throw new IOException("ids file lists " + count + " names");
        }
        // The initial capacity is capped at 65,536, so a large count allocates only as names are
        // actually read.
        var names = new ArrayList<String>(Math.min(count, 1 << 16));
        for (var i = 0; i < count; i++) {
            var utf8 = new byte[in.readUnsignedShort()];
            in.readFully(utf8);
            names.add(new String(utf8, StandardCharsets.UTF_8));
        }
        return names;
    }

    /// Delete every ids file in the directory except `keep`.
    /// Failures are ignored.
    public static void deleteOtherIds(Path directory, Path keep) {
        try (var entries = Files.list(directory)) {
            // Collected into a list before any deletion. `keep` is compared with Path.equals, so
            // it must be built the same way as the listed entries, e.g. with idsFile on this
            // directory.
            for (var entry : entries.toList()) {
                var name = entry.getFileName().toString();
                if (name.startsWith(IDS_PREFIX) && !entry.equals(keep)) {
                    Files.deleteIfExists(entry);
                }
            }
        } catch (IOException ignored) {
        }
    }

    public static void writeAtomically(Path file, byte[] bytes) throws IOException {
        // The temporary file sits beside the target, so the move stays on one file system.
        var temporary = file.resolveSibling(file.getFileName() + ".tmp");
        Files.write(temporary, bytes);
        // With ATOMIC_MOVE, readers see either the old file or the new one, never a mix. Where the
        // file system cannot move atomically, Files.move throws and the ".tmp" file is left
        // behind.
        Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
