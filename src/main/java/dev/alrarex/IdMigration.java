package dev.alrarex;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * The one-shot migration from the Macos Voxel id to Alrarex, run at mod init
 * before anything reads a config or a cache path.
 *
 * <p>Renaming the mod changes the config files' names and the game directory the mod's data
 * lives under. Moving those forward keeps a player's settings and caches instead of silently
 * regenerating them.
 *
 * <p>The old names are gone after a successful run, and a second run is a
 * full no-op. Anything ambiguous — a destination that already has content, or a move the
 * filesystem fails outright — leaves the old files untouched.
 */
public final class IdMigration {

    static final String OLD_CLIENT_CONFIG = "macos_voxel.json";
    static final String CLIENT_CONFIG = "alrarex.json";
    static final String OLD_SERVER_CONFIG = "macos_voxel_server.json";
    static final String SERVER_CONFIG = "alrarex-server.json";
    static final String OLD_GAME_DIRECTORY = "macos-voxel";
    static final String GAME_DIRECTORY = "alrarex";

    /** The native-library directory, extracted again under the new name; deleted, not moved. */
    static final String NATIVE = "native";

    /** Suffix of the temporary directory a cross-volume copy is staged in. */
    static final String TEMPORARY_SUFFIX = ".migrating";

    /** The real move: one atomic filesystem operation. */
    static final Mover ATOMIC = (from, to) -> Files.move(from, to, StandardCopyOption.ATOMIC_MOVE);

    /**
     * Guarded by the class lock through the synchronized runOnce.
     */
    private static boolean done;

    private IdMigration() {
    }

    /**
     * Runs the migration against the real directories, at most once per JVM. Called from mod
     * init, so Alrarex's own paths are to be read only after this. Errors are logged and
     * swallowed: a failed migration must not keep the game from starting.
     */
    public static synchronized void runOnce(Path gameDir, Path configDir, Consumer<String> log) {
        if (done) {
            return;
        }
        // Set before the attempt, so a run that throws is not retried in this JVM.
        done = true;
        try {
            migrate(gameDir, configDir, log, ATOMIC);
        } catch (RuntimeException error) {
            log.accept("Alrarex: moving files from the old mod name failed ("
                    + error + "); the old files are left as they are");
        }
    }

    /** The core: every path and the mover are passed in. Returns the number of moved entries. */
    static int migrate(Path gameDir, Path configDir, Consumer<String> log, Mover mover) {
        int moved = 0;
        // The two configs are moved independently of each other and of the game directory, so a
        // missing old root still lets them move.
        if (move(configDir.resolve(OLD_CLIENT_CONFIG), configDir.resolve(CLIENT_CONFIG), log, mover)) {
            moved++;
        }
        if (move(configDir.resolve(OLD_SERVER_CONFIG), configDir.resolve(SERVER_CONFIG), log, mover)) {
            moved++;
        }

        Path oldRoot = gameDir.resolve(OLD_GAME_DIRECTORY);
        if (!Files.isDirectory(oldRoot)) {
            return moved;
        }
        Path newRoot = gameDir.resolve(GAME_DIRECTORY);
        // Moved per top-level entry.
        List<Path> entries = new ArrayList<>();
        try (DirectoryStream<Path> list = Files.newDirectoryStream(oldRoot)) {
            list.forEach(entries::add);
        } catch (IOException error) {
            log.accept("Alrarex: could not list " + oldRoot + " (" + error + "); left as it is");
            return moved;
        }
        // Deterministic order, for the logs.
        entries.sort(Comparator.comparing(Path::toString));
        for (Path entry : entries) {
            // A native entry is never counted in the returned total. If deleting it fails, it
            // stays and keeps the old root from being removed.
            if (entry.getFileName().toString().equals(NATIVE)) {
                // The native library is extracted again under the new name, so the old copy
                // is deleted rather than moved.
                if (deleteTree(entry)) {
                    log.accept("Alrarex: deleted " + entry
                            + " (the native library is extracted again under its new name)");
                }
                continue;
            }
            if (move(entry, newRoot.resolve(entry.getFileName().toString()), log, mover)) {
                moved++;
            }
        }
        // macos-voxel/ is empty once all its entries moved — drop it. Anything left behind
        // keeps it alive, untouched.
        try {
            // On a directory that still has entries this throws rather than returning false, which
            // the catch below absorbs.
            if (Files.deleteIfExists(oldRoot)) {
                log.accept("Alrarex: removed the empty " + oldRoot);
            }
        } catch (IOException ignored) {
            // A directory that still has entries is exactly the case "keep the old files".
        }
        return moved;
    }

    /**
     * Moves one old path to its new one. Returns whether a move was performed. An old path that
     * is missing is not a move — it is a fresh start.
     */
    static boolean move(Path from, Path to, Consumer<String> log, Mover mover) {
        if (!Files.exists(from)) {
            return false;
        }
        // Existing content at the destination wins. A regular file, or a directory that cannot be
        // listed, also counts as content.
        if (Files.exists(to)) {
            if (!emptyDirectory(to)) {
                log.accept("Alrarex: kept " + from + " because " + to + " already exists (not overwritten)");
                return false;
            }
            // An empty directory holds nothing to lose: replace it with the old data.
            try {
                Files.delete(to);
            } catch (IOException error) {
                log.accept("Alrarex: kept " + from + ": could not replace the empty "
                        + to + " (" + error + ")");
                return false;
            }
        }
        try {
            // toAbsolutePath so that getParent is not null for a bare file name.
            Files.createDirectories(to.toAbsolutePath().getParent());
            mover.move(from, to);
            log.accept("Alrarex: moved " + from + " to " + to);
            return true;
        } catch (AtomicMoveNotSupportedException otherVolume) {
            return copyThenDelete(from, to, log, mover);
        } catch (IOException error) {
            log.accept("Alrarex: could not move " + from + " to " + to + " (" + error + "); left as it is");
            return false;
        }
    }

    /**
     * The other-volume fallback: copy beside the destination, move that copy into place
     * atomically, and only then delete the old files. The old tree survives every step that can
     * fail — the destination is made whole, or the old data is still there under its old name.
     */
    private static boolean copyThenDelete(Path from, Path to, Consumer<String> log, Mover mover) {
        // Same directory as the destination, so the final move stays on its volume and atomic.
        Path temporary = to.resolveSibling(to.getFileName() + TEMPORARY_SUFFIX);
        try {
            // Files.copy below does not replace existing files, so leftovers here would make the
            // copy fail.
            deleteTree(temporary); // debris of a run that crashed mid-copy
            copyTree(from, temporary);
            mover.move(temporary, to);
        } catch (IOException | RuntimeException error) {
            // On any failure the partial copy is removed and the source is untouched, so the next
            // run can try again.
            deleteTree(temporary);
            log.accept("Alrarex: could not copy " + from + " to " + to + " (" + error + "); left as it is");
            return false;
        }
        // The destination is already complete here, so a partial delete of the source still counts
        // as a move.
        if (!deleteTree(from)) {
            log.accept("Alrarex: copied " + from + " to " + to + " but could not delete all of the old copy");
        } else {
            log.accept("Alrarex: copied " + from + " to " + to + " (another volume) and deleted the old copy");
        }
        return true;
    }

    /** Copies {@code from}'s tree into the new directory {@code to}, attributes included. */
    private static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> walk = Files.walk(from)) {
            for (Path source : (Iterable<Path>) walk::iterator) {
                // Resolving the relative path as a string lets the source and the target lie on
                // different filesystem providers.
                Path target = to.resolve(from.relativize(source).toString());
                if (Files.isDirectory(source)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(source, target, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
    }

    /** Deletes the tree below {@code root}, the root itself included. Returns whether it is gone. */
    static boolean deleteTree(Path root) {
        if (!Files.exists(root)) {
            return true;
        }
        try (Stream<Path> walk = Files.walk(root)) {
            // Deepest first, so every directory is empty when its turn comes.
            List<Path> paths = walk.sorted(Comparator.reverseOrder()).toList();
            for (Path path : paths) {
                // deleteIfExists tolerates entries that vanished during the walk.
                Files.deleteIfExists(path);
            }
            return true;
        } catch (IOException | RuntimeException error) {
            // Entries deleted before the error stay deleted; false only means the tree may not be
            // fully gone.
            return false;
        }
    }

    /**
     * False for a file, a missing path or an unlistable directory, so move treats each of those as
     * content to keep.
     */
    private static boolean emptyDirectory(Path path) {
        if (!Files.isDirectory(path)) {
            return false;
        }
        try (Stream<Path> list = Files.list(path)) {
            return list.findAny().isEmpty();
        } catch (IOException error) {
            return false;
        }
    }

    /**
     * Passed into migrate and move, so they can run with a mover other than ATOMIC.
     */
    interface Mover {
        void move(Path from, Path to) throws IOException;
    }
}
