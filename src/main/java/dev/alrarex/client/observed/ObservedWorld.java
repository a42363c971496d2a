package dev.alrarex.client.observed;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/// The identity of a remote world whose terrain is cached as it is seen, and the layout of its
/// cache: `<root>/<server>-<seed>/` holds the look log and one directory per dimension, and each
/// dimension directory holds the tile regions and a [#MARKER] with where and when the player was
/// last there.
///
/// @param serverKey      the server, from [#serverKey]
/// @param biomeZoomSeed  the level's hashed seed, the same for every dimension of one world
public record ObservedWorld(String serverKey, long biomeZoomSeed) {
    /// The activity marker's file name in a dimension directory: `x z epochMillis`.
    static final String MARKER = "last-seen.txt";

    /// Parent of every observed cache.
    public static Path root(Path gameDir) {
        return gameDir.resolve("alrarex").resolve("observed-cache");
    }

    /// A LAN or Realm address changes from one visit to the next, so those worlds are told apart
    /// by their seed alone.
    public static String serverKey(String ipOrNull, boolean lan, boolean realm) {
        if (realm) return "realm";
        if (lan) return "lan";
        if (ipOrNull == null || ipOrNull.isBlank()) return "unknown";
        return ipOrNull.trim().toLowerCase(Locale.ROOT);
    }

    /// Every character outside `[A-Za-z0-9._-]` becomes `_`; names that would mean the current
    /// or parent directory get a leading `_`.
    public static String safe(String name) {
        String safe = name.replaceAll("[^A-Za-z0-9._-]", "_");
        return safe.isEmpty() || safe.equals(".") || safe.equals("..") ? "_" + safe : safe;
    }

    public Path directory(Path root) {
        return root.resolve(safe(serverKey) + "-" + Long.toHexString(biomeZoomSeed));
    }

    public Path dimensionDirectory(Path root, String dimensionId) {
        return directory(root).resolve(safe(dimensionId));
    }

    /// Records where and when the player was in a dimension.
    public void touch(Path root, String dimension, double x, double z, long epochMillis) throws IOException {
        Path marker = dimensionDirectory(root, dimension).resolve(MARKER);
        Files.createDirectories(marker.getParent());
        Path temporary = marker.resolveSibling(MARKER + ".tmp");
        Files.writeString(temporary, x + " " + z + " " + epochMillis + "\n");
        Files.move(temporary, marker, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /// A dimension's marker: the position and the time; empty when absent or unreadable.
    record Marker(double x, double z, long epochMillis) {
        static Optional<Marker> read(Path dimensionDirectory) {
            try {
                List<String> fields = List.of(Files.readString(dimensionDirectory.resolve(MARKER)).trim().split(" "));
                return Optional.of(new Marker(Double.parseDouble(fields.get(0)), Double.parseDouble(fields.get(1)),
                        Long.parseLong(fields.get(2))));
            } catch (IOException | RuntimeException e) {
                return Optional.empty();
            }
        }
    }
}
