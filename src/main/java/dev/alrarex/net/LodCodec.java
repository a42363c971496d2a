/*
 * Converts LodMessage values to and from byte arrays. encode writes any message through the
 * private Writer, and the two direction-specific decoders read through a Reader that keeps a
 * cursor into the input. Each decoder first bounds the whole array by its direction's size limit,
 * then reads the kind byte and dispatches on it. It builds the message field by field in the order
 * encode wrote them, and finally requires the cursor to sit at the array's end. Field order and
 * flag bits are not self-describing, so encode and the decoders must change together.
 */
package dev.alrarex.net;

import dev.alrarex.lod.TileKey;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Byte encoding for {@link LodMessage}s. Each message starts with its kind byte. Lengths,
 * counts and other non-negative integers are base-128 varints, tile coordinates are zigzag
 * varints, 64-bit values are big-endian, and strings are length-prefixed UTF-8.
 *
 * <p>Decoders bound every length and count before allocating, so a hostile message cannot
 * force an allocation larger than its own size; malformed bytes fail as
 * {@link ProtocolException}.
 */
public final class LodCodec {
    private LodCodec() {}

    /**
     * Negative varint fields and strings over MAX_STRING_BYTES fail with IllegalArgumentException,
     * not ProtocolException. The output carries no overall length, and the decoders treat the
     * whole array as one message.
     */
    public static byte[] encode(LodMessage m) {
        Writer out = new Writer();
        out.u8(m.kind());
        switch (m) {
            case LodMessage.Hello h -> {
                out.varint(h.minVersion());
                out.varint(h.maxVersion());
                out.varint(h.tileFormat());
                out.varint(h.mixtureLimit());
                out.varint(h.radiusChunks());
                out.varint(h.rateKiBps());
            }
            case LodMessage.Want w -> {
                out.varint(w.session());
                out.varint(w.entries().size());
                for (LodMessage.WantEntry e : w.entries()) {
                    out.key(e.key());
                    out.varint(e.rank());
                    // Bit 0 is hole, and bit 1 says a cached hash follows. A cachedHash of 0 is
                    // therefore never sent and reads back as no cached copy: hole=true with
                    // cachedHash=0 gives flag byte 1 and no hash bytes.
                    out.u8((e.hole() ? 1 : 0) | (e.cachedHash() != 0 ? 2 : 0));
                    if (e.cachedHash() != 0) out.i64(e.cachedHash());
                }
            }
            case LodMessage.Cancel c -> {
                out.varint(c.session());
                out.keys(c.keys());
            }
            case LodMessage.Rate r -> {
                out.varint(r.session());
                out.varint(r.kiBps());
            }
            case LodMessage.Bye b -> out.string(b.reason());
            case LodMessage.Welcome w -> {
                out.varint(w.version());
                out.string(w.worldId());
                out.i64(w.registryFingerprint());
                out.string(w.dimension());
                out.varint(w.session());
                out.limits(w.limits());
            }
            case LodMessage.Refuse r -> {
                out.varint(r.reason());
                out.string(r.detail());
                out.varint(r.serverMin());
                out.varint(r.serverMax());
            }
            case LodMessage.Tiles t -> {
                out.varint(t.session());
                // A null block is written as length 0 and decodes as an empty array, not null.
                out.bytes(t.definitions());
                out.varint(t.entries().size());
                for (LodMessage.TileEntry e : t.entries()) {
                    out.key(e.key());
                    // The status travels as its enum ordinal, which decodeClientbound maps back by
                    // the literals 0, 1 and 2, so reordering or inserting Status constants changes
                    // the wire format.
                    out.u8(e.status().ordinal());
                    switch (e.status()) {
                        case TILE -> {
                            out.u8(e.provisional() ? 1 : 0);
                            out.i64(e.hash());
                            out.bytes(e.record());
                        }
                        case UNCHANGED -> out.i64(e.hash());
                        case UNAVAILABLE -> {
                            out.varint(e.reason());
                            out.varint(e.retryMillis());
                        }
                    }
                }
            }
            case LodMessage.Changed c -> {
                out.varint(c.session());
                out.keys(c.keys());
            }
            case LodMessage.LimitsUpdate l -> {
                out.varint(l.session());
                out.limits(l.limits());
            }
        }
        return out.toByteArray();
    }

    public static LodMessage decodeServerbound(byte[] data) throws ProtocolException {
        // The whole-array bound is checked before any field is parsed.
        if (data.length > LodProtocol.MAX_SERVERBOUND_BYTES) {
            throw new ProtocolException("serverbound message of " + data.length + " bytes");
        }
        Reader in = new Reader(data);
        int kind = in.u8();
        LodMessage m = switch (kind) {
            // Java evaluates constructor arguments left to right, so these reads consume fields in
            // the order encode wrote them; the other one-expression cases rely on the same rule.
            case LodMessage.Hello.KIND -> new LodMessage.Hello(
                    in.varint(), in.varint(), in.varint(), in.varint(), in.varint(), in.varint());
            case LodMessage.Want.KIND -> {
                int session = in.varint();
                // Each entry takes at least 5 bytes: a 3-byte minimal key, a one-byte rank and the
                // flag byte.
                int count = in.count(LodProtocol.MAX_KEYS_PER_MESSAGE, 5);
                List<LodMessage.WantEntry> entries = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    TileKey key = in.key();
                    int rank = in.varint();
                    int flags = in.u8();
                    if ((flags & ~3) != 0) throw new ProtocolException("want flags " + flags);
                    // The hash is read only when bit 1 is set, mirroring the encoder.
                    entries.add(new LodMessage.WantEntry(key, rank, (flags & 1) != 0, (flags & 2) != 0 ? in.i64() : 0));
                }
                yield new LodMessage.Want(session, entries);
            }
            case LodMessage.Cancel.KIND -> new LodMessage.Cancel(in.varint(), in.keys());
            case LodMessage.Rate.KIND -> new LodMessage.Rate(in.varint(), in.varint());
            // Only the serverbound Bye kind is accepted here; the clientbound kind falls to the
            // default and fails.
            case LodMessage.Bye.KIND_SERVERBOUND -> new LodMessage.Bye(false, in.string());
            default -> throw new ProtocolException("unexpected serverbound kind " + kind);
        };
        // Bytes left after the last field reject the message, so it must be consumed exactly.
        in.end();
        return m;
    }

    public static LodMessage decodeClientbound(byte[] data) throws ProtocolException {
        if (data.length > LodProtocol.MAX_CLIENTBOUND_BYTES) {
            throw new ProtocolException("clientbound message of " + data.length + " bytes");
        }
        Reader in = new Reader(data);
        int kind = in.u8();
        LodMessage m = switch (kind) {
            case LodMessage.Welcome.KIND -> new LodMessage.Welcome(
                    in.varint(), in.string(), in.i64(), in.string(), in.varint(), in.limits());
            case LodMessage.Refuse.KIND -> new LodMessage.Refuse(
                    in.varint(), in.string(), in.varint(), in.varint());
            case LodMessage.Tiles.KIND -> {
                int session = in.varint();
                byte[] definitions = in.bytes(LodProtocol.MAX_DEFINITION_BYTES);
                // 3 bytes, the size of a minimal key, bounds each entry from below.
                int count = in.count(LodProtocol.MAX_TILES_PER_MESSAGE, 3);
                List<LodMessage.TileEntry> entries = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    TileKey key = in.key();
                    int status = in.u8();
                    entries.add(switch (status) {
                        case 0 -> {
                            int flags = in.u8();
                            // Only bit 0, provisional, is defined for a tile entry.
                            if ((flags & ~1) != 0) throw new ProtocolException("tile flags " + flags);
                            long hash = in.i64();
                            yield LodMessage.TileEntry.tile(
                                    key, (flags & 1) != 0, hash, in.bytes(LodProtocol.MAX_RECORD_BYTES));
                        }
                        case 1 -> LodMessage.TileEntry.unchanged(key, in.i64());
                        case 2 -> LodMessage.TileEntry.unavailable(key, in.varint(), in.varint());
                        default -> throw new ProtocolException("tile status " + status);
                    });
                }
                yield new LodMessage.Tiles(session, definitions, entries);
            }
            case LodMessage.Changed.KIND -> new LodMessage.Changed(in.varint(), in.keys());
            case LodMessage.LimitsUpdate.KIND -> new LodMessage.LimitsUpdate(in.varint(), in.limits());
            // The direction, not a field, sets the Bye's clientbound flag.
            case LodMessage.Bye.KIND_CLIENTBOUND -> new LodMessage.Bye(true, in.string());
            default -> throw new ProtocolException("unexpected clientbound kind " + kind);
        };
        in.end();
        return m;
    }

    /**
     * ByteArrayOutputStream.write keeps only the low 8 bits of its int argument, which u8 and the
     * varint loops rely on.
     */
    private static final class Writer {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream(64);

        void u8(int value) {
            out.write(value);
        }

        /**
         * Unsigned base-128, low 7 bits first, with the high bit marking that more bytes follow.
         * For example, 300 goes out as 0xAC then 0x02. Values 0 to 127 take one byte, and
         * Integer.MAX_VALUE takes five.
         */
        void varint(int value) {
            if (value < 0) throw new IllegalArgumentException("negative varint " + value);
            while ((value & ~0x7f) != 0) {
                out.write((value & 0x7f) | 0x80);
                value >>>= 7;
            }
            out.write(value);
        }

        /**
         * Folds the sign into bit 0 so that small negatives stay short: 0 maps to 0, -1 to 1, 1 to
         * 2, and -3 to (-6) ^ (-1) = 5. The arithmetic shift by 31 gives all ones for negatives
         * and zero otherwise.
         */
        void zigzag(int value) {
            int zz = (value << 1) ^ (value >> 31);
            while ((zz & ~0x7f) != 0) {
                out.write((zz & 0x7f) | 0x80);
                zz >>>= 7;
            }
            out.write(zz);
        }

        /**
         * Most significant byte first.
         */
        void i64(long value) {
            for (int shift = 56; shift >= 0; shift -= 8) out.write((int) (value >>> shift));
        }

        /**
         * The limit applies to the encoded byte count, so 100 three-byte characters (300 bytes)
         * are rejected.
         */
        void string(String value) {
            byte[] utf8 = value.getBytes(StandardCharsets.UTF_8);
            if (utf8.length > LodProtocol.MAX_STRING_BYTES) {
                throw new IllegalArgumentException("string too long: " + value);
            }
            varint(utf8.length);
            out.writeBytes(utf8);
        }

        void bytes(byte[] value) {
            byte[] data = value == null ? new byte[0] : value;
            varint(data.length);
            out.writeBytes(data);
        }

        /**
         * A minimal key is 3 bytes: the level byte plus two one-byte zigzags.
         */
        void key(TileKey key) {
            u8(key.level());
            zigzag(key.x());
            zigzag(key.z());
        }

        void keys(List<TileKey> keys) {
            varint(keys.size());
            for (TileKey key : keys) key(key);
        }

        void limits(LodMessage.Limits limits) {
            varint(limits.maxRadiusChunks());
            varint(limits.maxOutstanding());
            varint(limits.requestsPerSecond());
            varint(limits.kiBps());
            // Bit 0 is generatedTerrain and bit 1 savedChunks, matching Reader.limits.
            u8((limits.generatedTerrain() ? 1 : 0) | (limits.savedChunks() ? 2 : 0));
        }

        byte[] toByteArray() {
            return out.toByteArray();
        }
    }

    /**
     * Every read advances pos and fails with ProtocolException rather than running past the end.
     */
    private static final class Reader {
        private final byte[] data;
        private int pos;

        Reader(byte[] data) {
            this.data = data;
        }

        /**
         * The mask turns Java's signed byte into 0 to 255.
         */
        int u8() throws ProtocolException {
            if (pos >= data.length) throw new ProtocolException("truncated message");
            return data[pos++] & 0xff;
        }

        /**
         * Reads at most five bytes, at shifts 0 to 28, and rejects a result with the sign bit set,
         * so values run from 0 to Integer.MAX_VALUE. For example, 0xAC 0x02 gives 0x2C | (2 << 7)
         * = 300.
         */
        int varint() throws ProtocolException {
            int value = 0;
            for (int shift = 0; shift < 35; shift += 7) {
                int b = u8();
                value |= (b & 0x7f) << shift;
                if ((b & 0x80) == 0) {
                    if (value < 0) throw new ProtocolException("varint out of range");
                    return value;
                }
            }
            throw new ProtocolException("varint too long");
        }

        int zigzag() throws ProtocolException {
            int zz = 0;
            for (int shift = 0; shift < 35; shift += 7) {
                int b = u8();
                zz |= (b & 0x7f) << shift;
                // Undoes the writer's fold: zz 5 gives (5 >>> 1) ^ -1 = -3. All 32 bits are
                // meaningful here, so there is no sign check.
                if ((b & 0x80) == 0) return (zz >>> 1) ^ -(zz & 1);
            }
            throw new ProtocolException("varint too long");
        }

        long i64() throws ProtocolException {
            // All eight bytes are checked up front, so a short tail fails before pos moves.
            if (data.length - pos < 8) throw new ProtocolException("truncated message");
            long value = 0;
            for (int i = 0; i < 8; i++) value = (value << 8) | (data[pos++] & 0xffL);
            return value;
        }

        String string() throws ProtocolException {
            int length = varint();
            // Both the protocol limit and the bytes actually left are checked. Malformed UTF-8
            // does not fail, because the String constructor substitutes replacement characters.
            if (length > LodProtocol.MAX_STRING_BYTES || length > data.length - pos) {
                throw new ProtocolException("string of " + length + " bytes");
            }
            String value = new String(data, pos, length, StandardCharsets.UTF_8);
            pos += length;
            return value;
        }

        byte[] bytes(int max) throws ProtocolException {
            int length = varint();
            if (length > max || length > data.length - pos) {
                throw new ProtocolException("block of " + length + " bytes");
            }
            // A copy, so the returned block shares nothing with the message array.
            byte[] value = Arrays.copyOfRange(data, pos, pos + length);
            pos += length;
            return value;
        }

        /**
         * count times minBytes must fit in the remaining bytes, computed in long. For example, 100
         * entries at 5 bytes each need 500 bytes left, so a 50-byte tail fails before any list is
         * sized.
         */
        int count(int max, int minBytes) throws ProtocolException {
            int count = varint();
            if (count > max || (long) count * minBytes > data.length - pos) {
                throw new ProtocolException("count " + count);
            }
            return count;
        }

        TileKey key() throws ProtocolException {
            int level = u8();
            // The level is checked before the coordinates are read.
            if (level > TileKey.MAX_LEVEL) throw new ProtocolException("tile level " + level);
            TileKey key = new TileKey(level, zigzag(), zigzag());
            // A key whose coordinates decode but do not intersect the square of half-side
            // KEY_LIMIT_BLOCKS is rejected here.
            if (!key.intersectsSquare(LodProtocol.KEY_LIMIT_BLOCKS)) {
                throw new ProtocolException(
                        "tile " + level + "/" + key.x() + "/" + key.z() + " lies outside the world");
            }
            return key;
        }

        List<TileKey> keys() throws ProtocolException {
            int count = count(LodProtocol.MAX_KEYS_PER_MESSAGE, 3);
            List<TileKey> keys = new ArrayList<>(count);
            for (int i = 0; i < count; i++) keys.add(key());
            return keys;
        }

        LodMessage.Limits limits() throws ProtocolException {
            int radius = varint();
            int outstanding = varint();
            int rps = varint();
            int kiBps = varint();
            int flags = u8();
            // Undefined flag bits are rejected rather than ignored.
            if ((flags & ~3) != 0) throw new ProtocolException("limit flags " + flags);
            return new LodMessage.Limits(
                    radius, outstanding, rps, kiBps, (flags & 1) != 0, (flags & 2) != 0);
        }

        void end() throws ProtocolException {
            if (pos != data.length) {
                throw new ProtocolException((data.length - pos) + " trailing bytes");
            }
        }
    }
}
