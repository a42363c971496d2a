package dev.alrarex.server;

import dev.alrarex.lod.color.LookCodec;
import dev.alrarex.lod.color.LookTable;
import dev.alrarex.lod.store.LookLog;
import dev.alrarex.lod.store.LookRenumber;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * The look table file of one world directory plus the epoch its cached tiles live in. Entries are
 * append-only, and the tiles of an epoch are stored in their own directory.
 *
 * <p>On disk: header (magic, format version, fingerprint of the block and biome ids the entries were
 * written against, epoch), then blocks of [int length][entries]. A torn tail block is cut off on the
 * next open. A file written for other ids is renumbered by name when its ids file is there; a file that
 * cannot be continued is kept aside and a new epoch starts.
 */
public final class LookStore implements AutoCloseable {

    static final String FILE = "looks.dat";
    private static final long MAGIC = 5572725492434031409L;
    private static final int FORMAT = 1;
    /**
     * Magic 8 bytes, format 4, fingerprint 8 and epoch 8: 8 + 4 + 8 + 8 = 28 bytes.
     */
    private static final int HEADER = 28;
    /** Most looks a table may hold. */
    static final int CAPACITY = 1 << 22;
    /** Aside-files kept, the newest few survive. */
    static final int KEEP_BROKEN = 3;
    /**
     * Matches aside-files such as looks.dat.broken-<millis>. The quote keeps the dot in the file
     * name literal, and the group is the stamp used for sorting.
     */
    private static final Pattern BROKEN = Pattern.compile(Pattern.quote(FILE) + "\\.broken-(\\d+)");

    /** Reads a file, replaceable in tests. */
    interface Reader {
        byte[] read(Path path) throws IOException;
    }

    /**
     * Moves a finished temp file onto the target. The real one replaces it atomically, so the
     * target is either the whole old file or the whole new one.
     */
    interface Installer {
        void install(Path temp, Path target) throws IOException;
    }

    /** The file operations the open and the cleanup run on. */
    record Io(Reader reader, Installer installer, Executor deleter) {
        /**
         * Each deletion task runs on its own virtual thread, so open never waits for old tiles to
         * be removed.
         */
        static final Io REAL = new Io(Files::readAllBytes,
                (temp, target) -> Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE),
                task -> Thread.ofVirtual().name("alrarex old LOD tiles").start(task));
    }

    private final Path directory;
    private final LookTable table;
    private final long epoch;
    private final FileChannel channel;
    private int persisted;
    private long validEnd;

    private LookStore(Path directory, LookTable table, long epoch, FileChannel channel, long validEnd) {
        this.directory = directory;
        this.table = table;
        this.epoch = epoch;
        this.channel = channel;
        // Everything replayed from disk is already persisted, so only looks added after the open
        // are appended.
        this.persisted = table.size();
        this.validEnd = validEnd;
    }

    /**
     * Opens (or creates) the store under the world directory. A corrupt or unusable file is kept aside
     * and a fresh epoch starts instead; only I/O errors reach the caller.
     */
    public static LookStore open(Path worldDirectory, LookLog.Ids ids, Consumer<String> log) throws IOException {
        return open(worldDirectory, ids, log, Io.REAL);
    }

    /** Opens with the given reader and the real installer and deleter. */
    static LookStore open(Path worldDirectory, LookLog.Ids ids, Consumer<String> log,
                          Reader reader) throws IOException {
        return open(worldDirectory, ids, log,
                new Io(reader, Io.REAL.installer(), Io.REAL.deleter()));
    }

    static LookStore open(Path worldDirectory, LookLog.Ids ids, Consumer<String> log, Io io) throws IOException {
        long started = System.nanoTime();
        Files.createDirectories(worldDirectory);
        var file = worldDirectory.resolve(FILE);
        long fingerprint = ids.fingerprint();
        var table = new LookTable(CAPACITY);
        long epoch = 0L;
        // A new file holds only the header, so its valid end is 28.
        long validEnd = HEADER;
        byte[] data = null;
        try {
            // Only a missing file means a fresh start. Any other read error reaches the caller.
            data = io.reader().read(file);
        } catch (NoSuchFileException absent) {
            // no file yet, a new one starts
        }
        String unusable = null;
        if (data != null) {
            Replay replay = null;
            try {
                replay = replay(data, worldDirectory, ids, table, io);
            } catch (Unusable | RuntimeException corrupt) {
                unusable = String.valueOf(corrupt.getMessage());
                table = new LookTable(CAPACITY); // a failed replay must not leave a half-filled table
            }
            if (replay != null) {
                epoch = replay.epoch();
                validEnd = replay.end();
                if (replay.plan() != null) {
                    // A renumbered file is rewritten as a single block, so the valid end becomes
                    // its new length rather than the replayed end.
                    validEnd = installRenumbered(worldDirectory, file, ids, table, replay, data.length, started, log, io);
                } else if (!Files.exists(LookRenumber.idsFile(worldDirectory, fingerprint))
                        && writeIds(worldDirectory, ids, log)) {
                    log.accept("LOD look table " + file + ": wrote its ids file "
                            + LookRenumber.idsFile(worldDirectory, fingerprint).getFileName()
                            + " (caches written before it had none); a later change of block or biome ids"
                            + " renumbers its looks by name instead of dropping the cached LOD tiles");
                }
            }
        }
        // Epoch 0 means no usable file was replayed, because the file was absent or unusable.
        // Replay rejects 0, so a replayed epoch is never 0.
        if (epoch == 0L) {
            // & binds tighter than |. The sign bit is cleared, then the lowest bit is set, so the
            // epoch is positive, odd and never 0.
            epoch = new SecureRandom().nextLong() & Long.MAX_VALUE | 1L; // positive and nonzero
            var header = header(fingerprint, epoch);
            // The header goes to a temp file first and is installed by a move, so the target never
            // holds a partly written header.
            var temp = file.resolveSibling(FILE + ".tmp");
            try (var out = FileChannel.open(temp,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
                while (header.hasRemaining()) out.write(header);
            }
            // A failure here is only logged, and the store still opens.
            writeIds(worldDirectory, ids, log);
            // The unusable file is kept aside under a free stamped name before the new one is installed
            Path broken = null;
            if (unusable != null) {
                // Counts up from the current time until the name is free, so an earlier aside-file
                // is never overwritten.
                long stamp = System.currentTimeMillis();
                while (Files.exists(broken = file.resolveSibling(FILE + ".broken-" + stamp))) {
                    stamp++;
                }
                // Moved before the install so the unusable file is kept instead of replaced.
                Files.move(file, broken);
            }
            try {
                io.installer().install(temp, file);
            } catch (IOException fresh) {
                if (broken != null) {
                    log.accept("LOD look table " + file + " unusable (" + unusable + "); kept as "
                            + broken.getFileName() + ", but the new one could not be installed (" + fresh
                            + "); the next open starts it");
                }
                // The old file is already aside, so the next open finds none and starts a new
                // epoch.
                throw fresh;
            }
            if (broken != null) {
                log.accept("LOD look table " + file + " unusable (" + unusable + "); kept as "
                        + broken.getFileName() + ", a new one starts and the cached LOD tiles of the old one are dropped");
            }
        }
        // APPEND sends every write to the current end, which persistUpTo first truncates to the
        // valid end.
        var channel = FileChannel.open(file, StandardOpenOption.WRITE, StandardOpenOption.APPEND);
        try {
            // For a fresh or renumbered file this equals its length and cuts nothing.
            channel.truncate(validEnd); // cuts a torn or corrupt tail
        } catch (IOException failed) {
            // Closed here so a failed truncate does not leak the channel.
            channel.close();
            throw failed;
        }
        var store = new LookStore(worldDirectory, table, epoch, channel, validEnd);
        // Runs only once the file carries the current fingerprint, so ids files of other
        // fingerprints are no longer needed to continue it.
        LookRenumber.deleteOtherIds(worldDirectory, LookRenumber.idsFile(worldDirectory, fingerprint));
        store.cleanUp(io.deleter(), log);
        return store;
    }

    private static ByteBuffer header(long fingerprint, long epoch) {
        // Field order is the on-disk order. The flip leaves the buffer ready to be written or
        // copied from position 0.
        return ByteBuffer.allocate(HEADER).putLong(MAGIC).putInt(FORMAT)
                .putLong(fingerprint).putLong(epoch).flip();
    }

    /**
     * Returns false instead of throwing, because a missing ids file only costs the renumbering on
     * a later id change.
     */
    private static boolean writeIds(Path directory, LookLog.Ids ids, Consumer<String> log) {
        try {
            LookRenumber.writeIds(directory, ids.fingerprint(),
                    ids.stateNames(), ids.biomeNames());
            return true;
        } catch (IOException | RuntimeException failed) {
            log.accept("LOD look table " + directory.resolve(FILE) + ": "
                    + LookRenumber.idsFile(directory, ids.fingerprint()).getFileName()
                    + " could not be written (" + failed + "); until it is, a change of block or biome ids"
                    + " starts a new epoch and drops the cached LOD tiles");
            return false;
        }
    }

    private static long installRenumbered(Path directory, Path file, LookLog.Ids ids, LookTable table,
            Replay replay, int oldLength, long startedNanos, Consumer<String> log, Io io) throws IOException {
        long current = ids.fingerprint();
        var plan = replay.plan();
        // The ids file of the current ids first, then the renumbered table
        LookRenumber.writeIds(directory, current,
                plan.stateNames(), plan.biomeNames());
        // The ids file is written first so an installed file never carries a fingerprint without
        // its ids file. The epoch is kept, so the tiles cached under it stay.
        var installed = concat(header(current, replay.epoch()), LookRenumber.block(table));
        var temp = file.resolveSibling(FILE + ".tmp");
        Files.write(temp, installed);
        io.installer().install(temp, file);
        log.accept(String.format(Locale.ROOT, "LOD look table %s: block or biome ids changed"
                + " (%016x -> %016x); %d looks renumbered by name in %d ms, %d state and %d biome names"
                + " no longer known%s; the cached LOD tiles of epoch %s stay",
                file, replay.written(), current, table.size() - 1,
                (System.nanoTime() - startedNanos) / 1_000_000, plan.unknownStates(), plan.unknownBiomes(),
                replay.end() < oldLength ? ", a torn last block dropped" : "",
                HexFormat.of().toHexDigits(replay.epoch())));
        // The new file's length is its valid end.
        return installed.length;
    }

    private static byte[] concat(ByteBuffer header, byte[] block) {
        var out = new byte[header.remaining() + block.length];
        header.get(out, 0, header.remaining());
        // Relies on the header holding exactly HEADER bytes, as header() gives, so the block
        // starts at offset 28.
        System.arraycopy(block, 0, out, HEADER, block.length);
        return out;
    }

    /** Why an existing file cannot be continued. */
    private static final class Unusable extends Exception {
        Unusable(String message) {
            super(message);
        }
    }

    /** Replayed file state: its tiles' epoch, where its data ends, the id fingerprint it was written
     *  against, and, unless it already matches ours, the migration to the current ids. */
    private record Replay(long epoch, long end, long written, LookRenumber.Plan plan) {}

    private static Replay replay(byte[] data, Path directory, LookLog.Ids ids,
                                 LookTable table, Io io) throws Unusable, IOException {
        var in = ByteBuffer.wrap(data);
        // The length check comes first so the reads below cannot run past a short file.
        if (data.length < HEADER || in.getLong() != MAGIC || in.getInt() != FORMAT) {
            throw new Unusable("not a look table");
        }
        long written = in.getLong();
        long epoch = in.getLong();
        // 0 is the value open uses for "no epoch yet".
        if (epoch == 0L) throw new Unusable("no epoch");
        // There is no plan when the file matches the current ids, and its handles are used as
        // stored.
        var plan = written == ids.fingerprint() ? null : plan(directory, written, ids, io);
        int end;
        try {
            // Returns where the last complete block ends. A torn tail after it is cut on open.
            end = LookRenumber.replay(data, HEADER, table, plan);
        } catch (IOException notItself) {
            // An IOException from replaying bytes already in memory is a format fault, so the file
            // is kept aside rather than failing the open.
            throw new Unusable(notItself.getMessage());
        }
        return new Replay(epoch, end, written, plan);
    }

    /** The renumbering from the ids the file was written against to the current ones. */
    private static LookRenumber.Plan plan(Path directory, long written,
                                          LookLog.Ids ids, Io io) throws Unusable, IOException {
        var idsFile = LookRenumber.idsFile(directory, written);
        String name = idsFile.getFileName().toString();
        byte[] bytes;
        try {
            bytes = io.reader().read(idsFile);
        } catch (NoSuchFileException missing) {
            throw new Unusable("written for other block or biome ids, and its ids file " + name + " is missing");
        }
        LookRenumber.Names old;
        try {
            old = LookRenumber.readIds(bytes, written, name);
        } catch (IOException | RuntimeException damaged) {
            throw new Unusable("written for other block or biome ids, and its ids file " + name
                    + " is unusable (" + damaged.getMessage() + ")");
        }
        try {
            return LookRenumber.plan(old, ids.stateNames(), ids.biomeNames());
        } catch (RuntimeException unregistered) {
            // A fault in listing the current names says nothing about the file. It is thrown as an
            // I/O error instead of Unusable, so the file is not moved aside.
            throw new IOException("the game's block and biome names cannot be listed", unregistered);
        }
    }

    /** Deletes the tile directories of other epochs and all but the newest aside-files, in the background. */
    private void cleanUp(Executor deleter, Consumer<String> log) {
        // The current epoch's tile directory is the only one kept.
        String keep = tilesDirectory().getFileName().toString();
        var broken = new ArrayList<Path>();
        try (var entries = Files.list(directory)) {
            for (Path entry : (Iterable<Path>) entries::iterator) {
                String name = entry.getFileName().toString();
                if (name.startsWith("tiles-") && !name.equals(keep) && Files.isDirectory(entry)) {
                    // Each old tile directory is deleted on the deleter, so the listing does not
                    // wait for it.
                    deleter.execute(() -> deleteTree(entry, log));
                } else if (BROKEN.matcher(name).matches() && Files.isRegularFile(entry)) {
                    broken.add(entry);
                }
            }
        } catch (IOException failed) {
            log.accept("LOD cache directory " + directory + " could not be listed: " + failed);
        }
        if (broken.size() > KEEP_BROKEN) {
            // Newest first, by the stamp in the name
            broken.sort(Comparator.comparingLong(LookStore::brokenMillis)
                    .reversed().thenComparing(Path::getFileName));
            var old = broken.subList(KEEP_BROKEN, broken.size());
            log.accept("LOD look tables kept aside in " + directory + ": deleting the "
                    + old.size() + " oldest, the newest " + KEEP_BROKEN + " stay");
            for (var path : List.copyOf(old)) {
                deleter.execute(() -> {
                    try {
                        Files.deleteIfExists(path);
                    } catch (IOException failed) {
                        log.accept("Old LOD look table " + path + " could not be deleted: " + failed);
                    }
                });
            }
        }
    }

    /** The millisecond stamp of an aside-file name, MAX_VALUE when it does not fit a long. */
    private static long brokenMillis(Path path) {
        var matcher = BROKEN.matcher(path.getFileName().toString());
        if (!matcher.matches()) return Long.MIN_VALUE; // unreachable, callers only pass matching names
        try {
            return Long.parseLong(matcher.group(1));
        } catch (NumberFormatException tooLong) {
            // A stamp too long for a long sorts as newest, so that file is kept.
            return Long.MAX_VALUE;
        }
    }

    private static void deleteTree(Path root, Consumer<String> log) {
        try (var walk = Files.walk(root)) {
            // Reverse order visits children before their directory, so each directory is empty
            // when its turn comes.
            walk.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException ignored) {
                    // a file that cannot be deleted stays, the next open tries again
                }
            });
        } catch (IOException failed) {
            log.accept("Old LOD tiles " + root + " could not be deleted: " + failed);
        }
    }

    public LookTable table() {
        return table;
    }

    public Path tilesDirectory() {
        // Sixteen hex digits of the epoch, e.g. epoch 26 gives tiles-000000000000001a.
        return directory.resolve("tiles-" + HexFormat.of().toHexDigits(epoch));
    }

    /**
     * Makes sure the look {@code handle} is on disk: unless it already is, appends every look from the
     * last persisted one up to the table's current size as one block.
     */
    public synchronized void persistUpTo(int handle) {
        // Looks below persisted are already on disk. Otherwise everything up to the current size
        // is written, not just up to handle.
        if (handle < persisted) return;
        int to = table.size();
        var bytes = new ByteArrayOutputStream();
        LookCodec.writeRange(table, persisted, to, bytes);
        // A block is a 4-byte length followed by the entries, so 100 bytes of entries write 104.
        var out = ByteBuffer.allocate(4 + bytes.size()).putInt(bytes.size()).put(bytes.toByteArray()).flip();
        try {
            // Truncate first, an earlier failed append may have left torn bytes behind the valid end
            channel.truncate(validEnd);
            while (out.hasRemaining()) channel.write(out);
            // Both advance only after the whole block is written. After a failure the next call
            // truncates and writes the same range again.
            validEnd += out.limit();
            persisted = to;
        } catch (IOException failed) {
            throw new UncheckedIOException("LOD look table append failed", failed);
        }
    }

    /** Number of looks already on disk. */
    public synchronized int persisted() {
        return persisted;
    }

    @Override
    public synchronized void close() {
        try {
            // Writes any looks not yet on disk. The finally closes the channel even when this
            // throws.
            if (table.size() > persisted) persistUpTo(table.size() - 1);
        } finally {
            try {
                channel.close();
            } catch (IOException ignored) {
                // shutting down, a torn tail block is cut off on the next open
            }
        }
    }
}
