package dev.alrarex.lod.store;

import dev.alrarex.lod.ColumnTile;
import dev.alrarex.lod.TileKey;
import dev.alrarex.lod.TileSource;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/// The region file wire format -- one file per 16x16 tiles of a level.
///
/// ```
/// file   : magic 4 bytes | version u16 | level u8 | reserved u8 | regionX i32 | regionZ i32
///        | mcVersion u16-pascal | dimension u16-pascal | slot table [u32 off][u32 len]^256
///        | header crc32 u32 | record*
/// record : x i32 | z i32 | level u8 | source u8 | coding u8 | flags u8 | generation u64 | minY i32
///        | rawLength i32 | payloadLength i32 | partCount u8 | part u64 ^partCount
///        | TileCodec payload | crc32 u32
/// ```
///
/// Magic/version skew and identity mismatches are hard misses; per-record damage (a cut tail, a crc mismatch) is skipped so one bad slot
/// does not lose the others.
/// Readers accept versions [#MIN_READ_VERSION, #FORMAT_VERSION]; writers emit the latter.
final class RegionFormat {

    /**
     * The first four bytes of every file; any other bytes are corruption, not a version mismatch.
     */
    static final byte[] MAGIC = {'M', 'V', 'L', 'T'};
    static final int FORMAT_VERSION = 10;
    /// Oldest format still readable.
    static final int MIN_READ_VERSION = 5;

    static final int TILES_PER_SIDE = 16;
    static final int SLOTS = TILES_PER_SIDE * TILES_PER_SIDE;
    static final int MAX_MINECRAFT_VERSION_BYTES = 255;
    static final int MAX_DIMENSION_BYTES = 1024;

    /**
     * 16 bytes: magic 4, version 2, level 1, reserved 1, regionX 4, regionZ 4.
     */
    static final int FIXED_HEADER_BYTES = 4 + 2 + 1 + 1 + 4 + 4;
    /**
     * 256 slots of an offset and a length, 4 bytes each: 2048 bytes.
     */
    static final int TABLE_BYTES = SLOTS * 8;
    /// The most a valid header can occupy — callers that need the table read this much from the file's start.
    static final int MAX_HEADER_BYTES =
            FIXED_HEADER_BYTES + 2 + MAX_MINECRAFT_VERSION_BYTES + 2 + MAX_DIMENSION_BYTES + TABLE_BYTES + 4;

    /**
     * 33 bytes before the parts; RECORD_OVERHEAD adds the 4-byte CRC for 37. A record with n parts
     * and a p-byte payload is 37 + 8n + p bytes.
     */
    static final int RECORD_HEADER_BYTES = 4 + 4 + 1 + 1 + 1 + 1 + 8 + 4 + 4 + 4 + 1;
    static final int RECORD_OVERHEAD = RECORD_HEADER_BYTES + 4; // header + crc

    /// The offset of the record flags byte, and its stale bit.
    static final int FLAGS_OFFSET = 4 + 4 + 1 + 1 + 1;
    static final int FLAG_STALE = 1;

    static final String FILE_SUFFIX = ".mvlod";

    private RegionFormat() {
    }

    /// Whether a file's format version can be parsed.
    static boolean readable(int version) {
        return version >= MIN_READ_VERSION && version <= FORMAT_VERSION;
    }

    /// Header identity strings, with their length bounds enforced at construction.
    record Identity(String minecraftVersion, String dimension) {
        Identity {
            if (utf8(minecraftVersion).length > MAX_MINECRAFT_VERSION_BYTES) {
                throw new IllegalArgumentException("Minecraft version longer than "
                        + MAX_MINECRAFT_VERSION_BYTES + " bytes: " + minecraftVersion);
            }
            if (utf8(dimension).length > MAX_DIMENSION_BYTES) {
                throw new IllegalArgumentException("Dimension id longer than "
                        + MAX_DIMENSION_BYTES + " bytes: " + dimension);
            }
        }

        /// Byte length of this identity's header (magic through CRC) — where the first record starts.
        int headerLength() {
            return FIXED_HEADER_BYTES + 2 + utf8(minecraftVersion).length
                    + 2 + utf8(dimension).length + TABLE_BYTES + 4;
        }
    }

    /// The coordinates a file must agree with its name about.
    record RegionId(int level, int x, int z) {
        static RegionId of(TileKey key) {
            // An arithmetic shift floors, so tile x -1 lies in region -1 and tile 17 in region 1.
            return new RegionId(key.level(), key.x() >> 4, key.z() >> 4);
        }

        String fileName() {
            return "r." + x + "." + z + FILE_SUFFIX;
        }

        /// The directory of this region's level, `L<level>`.
        String directoryName() {
            return "L" + level;
        }
    }

    /// Where each slot's record lies within its file. `offset != 0` is the presence flag.
    record Table(int headerLength, int[] offsets, int[] lengths) {

        boolean present(int slot) {
            // No record can start at offset 0, because the header comes first, so 0 is free to
            // mean empty.
            return offsets[slot] != 0;
        }
    }

    static int slot(TileKey key) {
        // slot = (z & 15) * 16 + (x & 15). For tile x -1, z 2 this is 2 * 16 + 15 = 47; negative
        // tiles wrap within their region.
        return (key.z() & (TILES_PER_SIDE - 1)) << 4 | (key.x() & (TILES_PER_SIDE - 1));
    }

    /// Parses and validates a header, returning the slot table.
    /// Version skew and identity mismatches are mismatches; structural damage to the header is corruption of the whole file.
    static Table parseHeader(ByteBuffer prefix, long fileSize, Identity identity, RegionId region)
            throws CacheFormatException {
        // duplicate() leaves the caller's buffer position untouched. The byte order is set
        // explicitly, whatever order the caller's buffer had.
        var b = prefix.duplicate().order(ByteOrder.BIG_ENDIAN);
        var start = b.position();
        if (b.remaining() < FIXED_HEADER_BYTES + 4) {
            throw CacheFormatException.corrupt("File shorter than a header");
        }
        for (var m : MAGIC) {
            if (b.get() != m) {
                throw CacheFormatException.corrupt("Bad magic");
            }
        }
        var version = b.getShort() & 0xFFFF;
        // Checked before anything else is parsed, since an unreadable version may lay out the rest
        // differently. It counts as a mismatch, not corruption.
        if (!readable(version)) {
            throw CacheFormatException.mismatch("Format version " + version);
        }
        var level = b.get() & 0xFF;
        b.get(); // reserved
        var regionX = b.getInt();
        var regionZ = b.getInt();
        var minecraftVersion = getString(b, MAX_MINECRAFT_VERSION_BYTES);
        var dimension = getString(b, MAX_DIMENSION_BYTES);
        if (b.remaining() < TABLE_BYTES + 4) {
            throw CacheFormatException.corrupt("Truncated slot table");
        }
        var offsets = new int[SLOTS];
        var lengths = new int[SLOTS];
        for (var slot = 0; slot < SLOTS; slot++) {
            offsets[slot] = b.getInt();
            lengths[slot] = b.getInt();
        }
        // Includes the 4-byte CRC that follows the table, so it is where the first record may
        // start.
        var headerLength = b.position() - start + 4;
        var crc = new CRC32();
        // The checksum covers the magic through the slot table, not itself.
        crc.update(b.duplicate().position(start).limit(b.position()));
        if ((int) crc.getValue() != b.getInt()) {
            throw CacheFormatException.corrupt("Header checksum mismatch");
        }
        // Identity is compared only after the checksum passes, so a damaged header reports
        // corruption rather than a mismatch.
        if (level != region.level() || regionX != region.x() || regionZ != region.z()) {
            throw CacheFormatException.mismatch("Header says " + "L" + level + " " + regionX + "," + regionZ);
        }
        if (!Arrays.equals(minecraftVersion, utf8(identity.minecraftVersion()))) {
            throw CacheFormatException.mismatch("Minecraft version " + new String(minecraftVersion, StandardCharsets.UTF_8));
        }
        if (!Arrays.equals(dimension, utf8(identity.dimension()))) {
            throw CacheFormatException.mismatch("Dimension " + new String(dimension, StandardCharsets.UTF_8));
        }
        for (var slot = 0; slot < SLOTS; slot++) {
            var offset = offsets[slot];
            var length = lengths[slot];
            // Only 0/0 means an empty slot; a slot with just one of the two nonzero is checked and
            // fails. The sum is widened to long so it cannot wrap.
            if (offset != 0 || length != 0) {
                if (offset < headerLength || length < RECORD_OVERHEAD || (long) offset + length > fileSize) {
                    throw CacheFormatException.corrupt("Slot " + slot + " out of bounds: " + offset + "+" + length);
                }
            }
        }
        return new Table(headerLength, offsets, lengths);
    }

    /// A complete file from assembled records, indexed by [#slot].
    static byte[] buildFile(Identity identity, RegionId region, byte[][] records) {
        var header = buildHeader(identity, region, records);
        // A long sum; buildHeader has already rejected totals near Integer.MAX_VALUE, so the int
        // cast below cannot truncate.
        var total = (long) header.length;
        for (var record : records) {
            if (record != null) {
                total += record.length;
            }
        }
        var b = ByteBuffer.allocate((int) total);
        b.put(header);
        // Records must be appended in slot order, skipping nulls, because that is the order in
        // which buildHeader assigned their offsets.
        for (var record : records) {
            if (record != null) {
                b.put(record);
            }
        }
        return b.array();
    }

    /// The header bytes claiming the given record set, with records laid out in slot order right after it — the same header
    /// [#buildFile] prepends.
    static byte[] buildHeader(Identity identity, RegionId region, byte[][] records) {
        if (records.length != SLOTS) {
            throw new IllegalArgumentException("Expected " + SLOTS + " record slots");
        }
        var headerLength = identity.headerLength();
        var total = (long) headerLength;
        for (var record : records) {
            if (record != null) {
                total += record.length;
            }
        }
        // Checked before any offset is computed, so the int offsets below cannot overflow.
        if (total > Integer.MAX_VALUE - 8) {
            throw new IllegalStateException("Region file too large: " + total);
        }
        var b = ByteBuffer.allocate(headerLength).order(ByteOrder.BIG_ENDIAN);
        // The reserved byte is always written as 0, and parseHeader skips it.
        b.put(MAGIC).putShort((short) FORMAT_VERSION).put((byte) region.level()).put((byte) 0)
                .putInt(region.x()).putInt(region.z());
        putString(b, utf8(identity.minecraftVersion()));
        putString(b, utf8(identity.dimension()));
        var offset = headerLength;
        for (var record : records) {
            if (record == null) {
                b.putInt(0).putInt(0);
            } else {
                b.putInt(offset).putInt(record.length);
                offset += record.length;
            }
        }
        var crc = new CRC32();
        crc.update(b.array(), 0, b.position());
        b.putInt((int) crc.getValue());
        // headerLength() and the bytes written here must describe the same layout; leftover space
        // means they differ.
        if (b.hasRemaining()) {
            throw new IllegalStateException("Header length mismatch: " + b.remaining() + " bytes left");
        }
        return b.array();
    }

    /// Copies of the intact records by slot; damaged records are left null.
    static byte[][] readRecords(byte[] file, Identity identity, RegionId region) throws CacheFormatException {
        // Only the header's largest possible size is passed in; a shorter file fails the length
        // checks inside parseHeader.
        var prefix = ByteBuffer.wrap(file, 0, Math.min(file.length, MAX_HEADER_BYTES));
        var table = parseHeader(prefix, file.length, identity, region);
        var records = new byte[SLOTS][];
        for (var slot = 0; slot < SLOTS; slot++) {
            if (table.present(slot)) {
                var offset = table.offsets()[slot];
                var length = table.lengths()[slot];
                // A damaged record is left null, and the other slots are still read.
                if (recordIntact(file, offset, length)) {
                    records[slot] = Arrays.copyOfRange(file, offset, offset + length);
                }
            }
        }
        return records;
    }

    /// A record for a tile.
    static byte[] encodeRecord(ColumnTile tile, boolean stale, long[] parts, Deflater deflater) {
        // The part count is stored in one byte.
        if (parts.length > StoredTile.MAX_PARTS) {
            throw new IllegalArgumentException("Too many parts: " + parts.length);
        }
        var raw = TileCodec.encode(tile);
        var payload = TileCodec.deflate(raw, deflater);
        var key = tile.key();
        // For example, 2 parts and a 100-byte payload give 37 + 16 + 100 = 153 bytes.
        var b = ByteBuffer.allocate(RECORD_OVERHEAD + 8 * parts.length + payload.length).order(ByteOrder.BIG_ENDIAN);
        b.putInt(key.x()).putInt(key.z()).put((byte) key.level())
                .put(sourceCode(tile.source())).put((byte) TileCodec.coding(tile))
                .put((byte) (stale ? FLAG_STALE : 0))
                .putLong(tile.generation()).putInt(tile.minY())
                .putInt(raw.length).putInt(payload.length).put((byte) parts.length);
        for (var part : parts) {
            b.putLong(part);
        }
        b.put(payload);
        var crc = new CRC32();
        crc.update(b.array(), 0, b.position());
        b.putInt((int) crc.getValue());
        return b.array();
    }

    static StoredTile decodeRecord(byte[] record, TileKey key) throws CacheFormatException {
        var header = header(record, key);
        var raw = TileCodec.inflate(record, header.payloadOffset(), header.payloadLength(), header.rawLength());
        var surface = new short[ColumnTile.CELLS];
        var water = new short[ColumnTile.CELLS];
        var surfaceColor = new int[ColumnTile.CELLS];
        var waterColor = new int[ColumnTile.CELLS];
        var material = new byte[ColumnTile.CELLS];
        var light = new byte[ColumnTile.CELLS];
        var extras = TileCodec.decode(raw, header.coding(), key, header.minY(),
                surface, water, surfaceColor, waterColor, material, light);
        var tile = new ColumnTile(key, header.minY(), surface, water, surfaceColor, waterColor,
                material, light, extras.runs(), extras.walls(), extras.tops(),
                extras.beams(), extras.ceiling(), header.source(), header.generation());
        return new StoredTile(tile, header.stale(), header.parts());
    }

    /// Just the parts of a record — no inflate, nothing else read out of it.
    static long[] decodeParts(byte[] record, TileKey key) throws CacheFormatException {
        return header(record, key).parts();
    }

    /// A copy of the record with its stale flag set and its checksum recomputed.
    static byte[] withStaleFlag(byte[] record) {
        var copy = record.clone();
        // The checksum must be recomputed over everything but the last 4 bytes, or the changed
        // record would fail recordIntact.
        copy[FLAGS_OFFSET] |= FLAG_STALE;
        var crc = new CRC32();
        crc.update(copy, 0, copy.length - 4);
        ByteBuffer.wrap(copy).order(ByteOrder.BIG_ENDIAN).putInt(copy.length - 4, (int) crc.getValue());
        return copy;
    }

    private record Header(TileSource source, int coding, boolean stale, long generation,
                          int minY, int rawLength, int payloadOffset, int payloadLength, long[] parts) {
    }

    private static Header header(byte[] record, TileKey key) throws CacheFormatException {
        // The checksum is checked first, which also guarantees at least RECORD_OVERHEAD bytes, so
        // the fixed fields below can be read without running out.
        if (!recordIntact(record, 0, record.length)) {
            throw CacheFormatException.corrupt("Record checksum mismatch");
        }
        var b = ByteBuffer.wrap(record).order(ByteOrder.BIG_ENDIAN);
        var x = b.getInt();
        var z = b.getInt();
        var level = b.get() & 0xFF;
        // A record keyed to another tile is per-record damage (corrupt), unlike a header identity
        // mismatch.
        if (x != key.x() || z != key.z() || level != key.level()) {
            throw CacheFormatException.corrupt("Record for " + "L" + level + " " + x + "," + z + " in slot of " + key);
        }
        var source = source(b.get());
        var coding = b.get() & 0xFF;
        var flags = b.get() & 0xFF;
        // Any bit other than the stale bit is rejected, not ignored.
        if ((flags & ~FLAG_STALE) != 0) {
            throw CacheFormatException.corrupt("Unknown record flags " + flags);
        }
        var generation = b.getLong();
        var minY = b.getInt();
        var rawLength = b.getInt();
        var payloadLength = b.getInt();
        var partCount = b.get() & 0xFF;
        // The payload must exactly fill what is left: a 153-byte record with 2 parts must declare
        // 153 - 37 - 16 = 100.
        if (payloadLength < 0 || payloadLength != record.length - RECORD_OVERHEAD - 8 * partCount) {
            throw CacheFormatException.corrupt("Payload length " + payloadLength +
                    " with " + partCount + " parts in record of " + record.length);
        }
        // Records without parts share the single empty array.
        var parts = partCount == 0 ? StoredTile.NO_PARTS : new long[partCount];
        for (var i = 0; i < partCount; i++) {
            parts[i] = b.getLong();
        }
        return new Header(source, coding, (flags & FLAG_STALE) != 0, generation, minY,
                rawLength, b.position(), payloadLength, parts);
    }

    static boolean recordIntact(byte[] data, int offset, int length) {
        // The end is computed in long so a large offset cannot wrap past the data length.
        if (length < RECORD_OVERHEAD || offset < 0 || (long) offset + length > data.length) {
            return false;
        }
        var crc = new CRC32();
        crc.update(data, offset, length - 4);
        var end = offset + length - 4;
        // Reads the trailing CRC as big-endian, the order encodeRecord and buildHeader write it
        // in.
        return (int) crc.getValue() == ((data[end] & 0xFF) << 24 | (data[end + 1] & 0xFF) << 16
                | (data[end + 2] & 0xFF) << 8 | data[end + 3] & 0xFF);
    }

    /**
     * These codes are stored on disk and read back by source(byte); existing values must keep
     * their numbers.
     */
    static byte sourceCode(TileSource source) {
        return switch (source) {
            case NOISE -> 0;
            case MIXED -> 1;
            case EXACT -> 2;
        };
    }

    static TileSource source(byte code) throws CacheFormatException {
        return switch (code) {
            case 0 -> TileSource.NOISE;
            case 1 -> TileSource.MIXED;
            case 2 -> TileSource.EXACT;
            default -> throw CacheFormatException.corrupt("Unknown source code " + code);
        };
    }

    private static byte[] getString(ByteBuffer b, int maxBytes) throws CacheFormatException {
        if (b.remaining() < 2) {
            throw CacheFormatException.corrupt("Truncated header string");
        }
        var length = b.getShort() & 0xFFFF;
        // The length must fit both its own bound and the bytes left, or the header is corrupt.
        if (length > maxBytes || length > b.remaining()) {
            throw CacheFormatException.corrupt("Bad header string length " + length);
        }
        var bytes = new byte[length];
        b.get(bytes);
        return bytes;
    }

    private static void putString(ByteBuffer b, byte[] bytes) {
        // Identity caps both strings at 1024 UTF-8 bytes, so the short cast never truncates.
        b.putShort((short) bytes.length).put(bytes);
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
