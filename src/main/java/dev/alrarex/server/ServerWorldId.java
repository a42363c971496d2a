package dev.alrarex.server;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.Properties;
import java.util.UUID;

/**
 * The served world's identity: the id sent to clients in a Welcome, and the cache directory the
 * look table and tiles live in.
 *
 * <p>The directory, under {@link #cacheRoot}, is named after the world folder and the seed, and
 * holds {@value #ID_FILE} with the id and the world folder it was made for. A world folder that
 * was renamed finds no directory under its new name; it takes over (adopts) the directory of the
 * same seed whose world folder is gone, so the stored looks and tiles and the id, which keys the
 * clients' caches, carry over.
 */
public record ServerWorldId(String id, Path directory, boolean adopted) {
    /** The identity file in each world directory. */
    static final String ID_FILE = "world-id.properties";

    /** Where the server keeps its world caches, apart from the client's own caches. */
    public static Path cacheRoot(Path gameDir) {
        return gameDir.resolve("alrarex").resolve("server");
    }

    /** Finds, adopts or makes the directory of the world at {@code worldPath} and records its identity. */
    public static ServerWorldId resolve(Path cacheRoot, Path worldPath, String levelName, long seed) throws IOException {
        Path world = worldPath.toAbsolutePath().normalize();
        String suffix = "-" + HexFormat.of().toHexDigits(seed);
        Path directory = cacheRoot.resolve(world.getFileName().toString().replaceAll("[^A-Za-z0-9._-]", "_") + suffix);
        boolean adopted = false;
        if (!Files.exists(directory)) {
            Path orphan = orphan(cacheRoot, suffix, seed);
            if (orphan != null) {
                Files.move(orphan, directory);
                adopted = true;
            }
        }
        Properties identity = read(directory.resolve(ID_FILE));
        String id = identity == null ? null : identity.getProperty("id");
        if (id == null || id.isBlank()) id = UUID.randomUUID().toString();

        Properties updated = new Properties();
        updated.setProperty("id", id);
        updated.setProperty("seed", Long.toString(seed));
        updated.setProperty("world", world.toString());
        updated.setProperty("levelName", levelName);
        Files.createDirectories(directory);
        try (Writer out = Files.newBufferedWriter(directory.resolve(ID_FILE))) {
            updated.store(out, "Alrarex LOD server world identity");
        }
        return new ServerWorldId(id, directory, adopted);
    }

    /** The newest directory of this seed whose world folder no longer exists, or null. */
    private static Path orphan(Path cacheRoot, String suffix, long seed) throws IOException {
        if (!Files.isDirectory(cacheRoot)) return null;
        Path newest = null;
        long newestModified = Long.MIN_VALUE;
        try (DirectoryStream<Path> directories = Files.newDirectoryStream(cacheRoot, "*" + suffix)) {
            for (Path candidate : directories) {
                Path file = candidate.resolve(ID_FILE);
                Properties identity = read(file);
                if (identity == null || !Long.toString(seed).equals(identity.getProperty("seed"))) continue;
                String world = identity.getProperty("world");
                // A folder still in place is another copy of the world, not a renamed one.
                if (world == null || Files.exists(Path.of(world))) continue;
                long modified = Files.getLastModifiedTime(file).toMillis();
                if (modified > newestModified) {
                    newest = candidate;
                    newestModified = modified;
                }
            }
        }
        return newest;
    }

    /** The identity in {@code file}, or null when it is missing or unreadable. */
    private static Properties read(Path file) {
        if (!Files.isRegularFile(file)) return null;
        Properties identity = new Properties();
        try (Reader in = Files.newBufferedReader(file)) {
            identity.load(in);
            return identity;
        } catch (IOException | IllegalArgumentException error) {
            return null;
        }
    }
}
