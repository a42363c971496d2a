package dev.alrarex.client.observed;

import dev.alrarex.client.LodClient;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/// Keeps all observed caches together under a size cap. Seen terrain cannot be built again, so
/// the tile cache refuses to evict it and the files are deleted here, in this order, until the
/// caches are back under nine tenths of the cap:
/// 1. other worlds, whole, the least recently visited first;
/// 2. region files of the current world, other dimensions before the current one, each
///    dimension's farthest from where the player last was there first.
///
/// Dimension directories in `keep` are open and left alone, and so is the current world's look
/// log.
public final class ObservedCacheLimit {
    /** The size trimmed down to, as a fraction of the cap. */
    static final double TRIM_TO = 0.9;

    private static final Pattern LEVEL = Pattern.compile("L([0-9]+)");
    private static final Pattern REGION = Pattern.compile("r\\.(-?[0-9]+)\\.(-?[0-9]+)\\.mvlod");

    private ObservedCacheLimit() {
    }

    private record Region(Path file, boolean current, double distance) {
    }

    public static void enforce(Path root, long capBytes, Path worldDirectory, String safeDimension,
                               double[] positionXZ, Set<Path> keep, Consumer<String> log) throws IOException {
        long before = LodClient.directorySize(root);
        if (before <= capBytes) return;
        long target = (long) (capBytes * TRIM_TO);
        long used = before;
        Path world = worldDirectory.toAbsolutePath().normalize();
        int worlds = 0;
        for (Path other : children(root)) {
            if (used <= target) break;
            if (other.equals(world)) continue;
            long bytes = LodClient.directorySize(other);
            LodClient.deleteTree(other);
            used -= bytes;
            worlds++;
        }
        List<Region> regions = new ArrayList<>();
        if (used > target && Files.isDirectory(world)) {
            for (Path dimension : children(world)) {
                if (keep.stream().anyMatch(kept -> kept.toAbsolutePath().normalize().equals(dimension))) continue;
                boolean current = dimension.getFileName().toString().equals(safeDimension);
                double[] at = current ? positionXZ : ObservedWorld.Marker.read(dimension)
                        .map(marker -> new double[]{marker.x(), marker.z()}).orElse(new double[]{0, 0});
                regions(dimension, current, at, regions);
            }
        }
        // Other dimensions first; within each group the farthest first.
        regions.sort(Comparator.comparing(Region::current).thenComparing(Comparator.comparingDouble(Region::distance).reversed()));
        int deleted = 0;
        for (Region region : regions) {
            if (used <= target) break;
            try {
                long bytes = Files.size(region.file());
                Files.delete(region.file());
                used -= bytes;
                deleted++;
            } catch (NoSuchFileException gone) {
                // Deleted meanwhile; nothing to free.
            }
        }
        log.accept(String.format(Locale.ROOT,
                "Observed LOD caches over their %d MiB limit (%d MiB): deleted %d other worlds and %d region files, now %d MiB",
                capBytes >> 20, before >> 20, worlds, deleted, used >> 20));
    }

    /** The region files of one dimension with their distance from `at`. */
    private static void regions(Path dimension, boolean current, double[] at, List<Region> out) throws IOException {
        for (Path level : children(dimension)) {
            Matcher levelName = LEVEL.matcher(level.getFileName().toString());
            if (!levelName.matches()) continue;
            // A region is 16 by 16 tiles of 64 blocks at level 0, twice as wide per level.
            double span = 1024.0 * (1L << Integer.parseInt(levelName.group(1)));
            try (Stream<Path> files = Files.list(level)) {
                for (Path file : files.toList()) {
                    Matcher name = REGION.matcher(file.getFileName().toString());
                    if (!name.matches()) continue;
                    double dx = (Integer.parseInt(name.group(1)) + 0.5) * span - at[0];
                    double dz = (Integer.parseInt(name.group(2)) + 0.5) * span - at[1];
                    out.add(new Region(file, current, Math.sqrt(dx * dx + dz * dz)));
                }
            }
        }
    }

    /** The subdirectories of a directory, the least recently visited first. */
    private static List<Path> children(Path directory) throws IOException {
        try (Stream<Path> list = Files.list(directory)) {
            return list.filter(Files::isDirectory).map(path -> path.toAbsolutePath().normalize())
                    .sorted(Comparator.comparingLong(ObservedCacheLimit::lastVisit)).toList();
        }
    }

    /** The newest marker of a world's dimensions, else the directory's own time. */
    private static long lastVisit(Path directory) {
        long newest = Long.MIN_VALUE;
        try (Stream<Path> list = Files.list(directory)) {
            for (Path child : list.toList()) {
                newest = Math.max(newest, ObservedWorld.Marker.read(child).map(ObservedWorld.Marker::epochMillis)
                        .orElse(Long.MIN_VALUE));
            }
            return newest != Long.MIN_VALUE ? newest : Files.getLastModifiedTime(directory).toMillis();
        } catch (IOException e) {
            return newest;
        }
    }
}
