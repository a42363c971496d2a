package dev.alrarex.lod.store;

import dev.alrarex.lod.color.LookCodec;
import dev.alrarex.lod.color.LookTable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/// `looks.dat`: the append-only log of the LOD look table.
///
/// A header (magic long, format int, ids fingerprint long, big-endian) is
/// followed by length-prefixed blocks of looks. When the current ids have a
/// different fingerprint than the one the log was written against, the log
/// is translated by name through the ids file of the old fingerprint.
public final class LookLog implements AutoCloseable {
    public static final String FILE = "looks.dat";

    private static final long MAGIC = 5569910742666924849L;
    private static final int FORMAT = 1;
    /**
     * Magic 8 bytes, format 4, fingerprint 8: 20 bytes in all.
     */
    private static final int HEADER = 8 + 4 + 8;

    /// The number of looks a table opened by [#open(Path, Ids, Consumer)] holds.
    public static final int CAPACITY = 4194304;

    private final Path dir;
    private final LookTable table;
    private FileChannel channel;
    private final long fingerprint;

    private int persisted;

    /// Bytes known to hold whole blocks. Every append truncates back to here
    /// first, so a torn tail from an earlier failed append is overwritten.
    private long validEnd;
    private boolean closed;

    private LookLog(Path dir, LookTable table, FileChannel channel, long fingerprint)
            throws IOException {
        this.dir = dir;
        this.table = table;
        this.channel = channel;
        this.fingerprint = fingerprint;
        // After replay or translation the table holds exactly the looks on disk.
        this.persisted = table.size();
        this.validEnd = channel.size();
    }

    /// Opens the look log in `dir`: replays it, translates it by name when the
    /// ids changed, or starts a new one when it is missing or unusable. `log`
    /// reports repairs, translations and restarts.
    public static LookLog open(Path dir, Ids ids, Consumer<String> log) throws IOException {
        return open(dir, ids, log, CAPACITY);
    }

    /// Opens with a table of an explicit capacity.
    static LookLog open(Path dir, Ids ids, Consumer<String> log, int capacity)
            throws IOException {
        Files.createDirectories(dir);
        Path file = dir.resolve(FILE);
        LookTable table = new LookTable(capacity);
        long fingerprint = ids.fingerprint();
        if (Files.isRegularFile(file)) {
            try {
                byte[] bytes = Files.readAllBytes(file);
                var oldFingerprint = header(bytes);
                if (oldFingerprint == fingerprint) {
                    int end = replay(bytes, table, null);
                    if (end < bytes.length) {
                        log.accept("LOD look table " + file + ": cut a torn last block ("
                                + (bytes.length - end) + " bytes)");
                        try (FileChannel repair = FileChannel.open(
                                file, StandardOpenOption.WRITE)) {
                            // Cut back to the last whole block so later appends start on a block
                            // boundary; the channel opened below then reports that size as
                            // validEnd.
                            repair.truncate(end);
                        }
                    }
                } else {
                    translate(dir, file, bytes, oldFingerprint, ids, table, log);
                }
            } catch (IOException | RuntimeException e) {
                // Keep the unusable file aside and start a new table.
                Path kept = file.resolveSibling(
                        FILE + ".broken-" + System.currentTimeMillis());
                log.accept("LOD look table %s unusable (%s); kept as %s, a new one"
                        .formatted(file, e.getMessage(), kept.getFileName())
                        + " starts and cached tiles naming its looks are rebuilt");
                Files.move(file, kept, StandardCopyOption.REPLACE_EXISTING);
                // The failed replay may have filled part of the table, so it starts over empty.
                table = new LookTable(capacity);
            }
        }
        // Also true after an unusable file was moved aside. The ids file is written before the
        // header naming its fingerprint.
        if (!Files.isRegularFile(file)) {
            writeIds(dir, fingerprint, ids.stateNames(), ids.biomeNames());
            writeAtomically(file, headerBytes(fingerprint));
        }
        var channel = FileChannel.open(file, StandardOpenOption.WRITE,
                StandardOpenOption.APPEND);
        var opened = new LookLog(dir, table, channel, fingerprint);
        // Once the log is open, only the current fingerprint's ids file remains.
        opened.deleteOtherIds();
        return opened;
    }

    public LookTable table() {
        return table;
    }

    /// Reads a log without holding it open.
    public static ReadOnly readOnly(Path dir) throws IOException {
        // Replays without cutting a torn tail or translating; the caller compares the returned
        // fingerprint itself.
        byte[] bytes = Files.readAllBytes(dir.resolve(FILE));
        long fingerprint = header(bytes);
        var table = new LookTable(CAPACITY);
        replay(bytes, table, null);
        return new ReadOnly(table, fingerprint);
    }

    /// The current ids fingerprint and the state and biome names it stands
    /// for.
    public interface Ids {
        long fingerprint();

        List<String> stateNames();

        List<String> biomeNames();
    }

    public record ReadOnly(LookTable table, long fingerprint) {}

    /// How many looks are on disk.
    public synchronized int persisted() {
        return persisted;
    }

    /// Unless `maxHandle` is already on disk, appends every look not yet
    /// persisted as one block. A failed append throws [UncheckedIOException].
    public synchronized void persistUpTo(int maxHandle) {
        // Handles below persisted are already on disk. Otherwise every pending look is written,
        // not just those up to maxHandle: with 10 persisted and 15 in the table, maxHandle 12
        // writes handles 10 to 14 and persisted becomes 15. With nothing pending no block is
        // written: an empty one would read back as the end of the log.
        if (maxHandle < persisted || table.size() == persisted) {
            return;
        }
        int to = table.size();
        var out = new java.io.ByteArrayOutputStream();
        LookCodec.writeRange(table, persisted, to, out);
        // Each block is length-prefixed, so a reader can tell where it ends
        // and recognise a torn tail.
        var block = ByteBuffer.allocate(4 + out.size())
                .putInt(out.size())
                .put(out.toByteArray())
                .flip();
        try {
            var channel = writable();
            // Cutting back to validEnd first drops any torn tail of an earlier failed append. The
            // channel appends, so the new block then starts exactly at validEnd.
            channel.truncate(validEnd);
            while (block.hasRemaining()) {
                channel.write(block);
            }
            // validEnd and persisted advance only after the whole block is written. If a write
            // throws they stay put, and the next call retries the same looks.
            validEnd += 4L + out.size();
            persisted = to;
        } catch (IOException e) {
            throw new UncheckedIOException("LOD look table append failed", e);
        }
    }

    /// The channel, reopened if an earlier interrupt closed it.
    private FileChannel writable() throws IOException {
        if (closed) {
            // A closed log is never reopened.
            throw new ClosedChannelException();
        }
        // An interrupted thread does not write.
        if (Thread.currentThread().isInterrupted()) {
            throw new ClosedByInterruptException();
        }
        // A channel closed by an interrupted write is reopened by the next uninterrupted caller,
        // so one interrupt does not stop all later appends.
        if (!channel.isOpen()) {
            channel = FileChannel.open(dir.resolve(FILE),
                    StandardOpenOption.WRITE, StandardOpenOption.APPEND);
        }
        return channel;
    }

    @Override
    public synchronized void close() {
        try {
            // Persist any looks still pending.
            persistUpTo(table.size() - 1);
        } finally {
            // Latched before the channel closes, so writable() refuses to
            // reopen it.
            closed = true;
            try {
                channel.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static long header(byte[] bytes) throws IOException {
        var header = ByteBuffer.wrap(bytes);
        // The length check comes first, so the reads below cannot run past a short file.
        if (bytes.length < HEADER
                || header.getLong() != MAGIC
                || header.getInt() != FORMAT) {
            throw new IOException("not a look table");
        }
        return header.getLong();
    }

    private static byte[] headerBytes(long fingerprint) {
        return ByteBuffer.allocate(HEADER)
                .putLong(MAGIC).putInt(FORMAT).putLong(fingerprint).array();
    }

    /// Replays the blocks into `table`, translating through `plan` when one is
    /// given. Returns where the whole blocks end.
    private static int replay(byte[] bytes, LookTable table, LookRenumber.Plan plan)
            throws IOException {
        return LookRenumber.replay(bytes, HEADER, table, plan);
    }

    /// Rewrites the log under the current ids, matched by name.
    private static void translate(Path dir, Path file, byte[] bytes, long oldFingerprint,
            Ids ids, LookTable table, Consumer<String> log) throws IOException {
        Path oldIds = idsFile(dir, oldFingerprint);
        if (!Files.isRegularFile(oldIds)) {
            // Without the old names the looks cannot be translated.
            throw new IOException("its ids file " + oldIds.getFileName() + " is missing");
        }
        var plan = LookRenumber.plan(
                LookRenumber.readIds(Files.readAllBytes(oldIds), oldFingerprint,
                        oldIds.getFileName().toString()),
                ids.stateNames(), ids.biomeNames());
        int end = replay(bytes, table, plan);
        long fingerprint = ids.fingerprint();
        // Ids first, then the log that names them.
        writeIds(dir, fingerprint, plan.stateNames(), plan.biomeNames());
        var out = new java.io.ByteArrayOutputStream();
        out.writeBytes(headerBytes(fingerprint));
        out.writeBytes(LookRenumber.block(table));
        // The translated table goes out as one block under the new header, so a torn tail of the
        // old log is gone.
        writeAtomically(file, out.toByteArray());
        log.accept(String.format(Locale.ROOT,
                "LOD look table %s: block or biome ids changed (%016x -> %016x);"
                + " %d looks renumbered by name, %d state and %d biome names no longer known%s",
                file, oldFingerprint, fingerprint, table.size() - 1,
                plan.unknownStates(), plan.unknownBiomes(),
                end < bytes.length ? ", a torn last block dropped" : ""));
    }

    /// The ids file for `fingerprint`.
    static Path idsFile(Path dir, long fingerprint) {
        return LookRenumber.idsFile(dir, fingerprint);
    }

    /// Writes the state and biome names for `fingerprint`.
    private static void writeIds(
            Path dir, long fingerprint, List<String> states, List<String> biomes) throws IOException {
        LookRenumber.writeIds(dir, fingerprint, states, biomes);
    }

    /// Deletes the ids files of every other fingerprint.
    private void deleteOtherIds() {
        LookRenumber.deleteOtherIds(dir, idsFile(dir, fingerprint));
    }

    private static void writeAtomically(Path file, byte[] bytes) throws IOException {
        LookRenumber.writeAtomically(file, bytes);
    }
}
