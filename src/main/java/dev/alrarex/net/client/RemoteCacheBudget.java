/*
 * Keeps one server directory under its byte budget and tracks the worlds open below it.
 * RemoteCache shares one instance per server directory, locks on it around every use, and shuts
 * its executor when the last world closes; start runs maintain every
 * RemoteCache.MAINTENANCE_MILLIS on a daemon thread. Once usage passes the budget, maintain
 * deletes oldest first in three stages, stopping as soon as usage reaches the target: world
 * directories no view has open, then region files, then the tiles and definition logs of open
 * worlds.
 */
package dev.alrarex.net.client;

import java.io.IOException;
import java.util.function.Consumer;

/** One server's shared remote-cache file budget and maintenance timer. */
final class RemoteCacheBudget {
	final java.nio.file.Path directory;
	final long maxBytes;
	final Consumer<String> log;
	/**
	 * Keyed by world directory; the first stage skips these directories, and the second evicts
	 * through their open dimension stores.
	 */
	final java.util.Map<java.nio.file.Path, RemoteCache.World> worlds = new java.util.HashMap<>();
	final java.util.concurrent.ScheduledExecutorService maintenance =
			java.util.concurrent.Executors.newSingleThreadScheduledExecutor(task -> {
				final Thread thread =
						new Thread(task, "alrarex-remote-cache-maintenance");
				thread.setDaemon(true);
				return thread;
			});

	RemoteCacheBudget(final java.nio.file.Path directory, final long maxBytes,
					  final Consumer<String> log) {
		this.directory = directory;
		this.maxBytes = maxBytes;
		this.log = log;
	}

	void start() {
		maintenance.scheduleWithFixedDelay(() -> {
			// Same monitor RemoteCache locks, so a run never interleaves with open, read, write or
			// close.
			synchronized (this) {
				if (!worlds.isEmpty()) {
					maintain();
				}
			}
		}, RemoteCache.MAINTENANCE_MILLIS, RemoteCache.MAINTENANCE_MILLIS,
				java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	void maintain() {
		long used = RemoteCache.size(directory);
		if (used <= maxBytes) {
			return;
		}
		// Trims to 90% of the budget, for example maxBytes 1000 gives target 900, so usage of 1200
		// is cut until it is at most 900; never below the header size.
		final long target = Math.max(RemoteCache.HEADER, maxBytes - maxBytes / 10);
		try {
			final java.util.List<java.nio.file.Path> inactive;
			try (java.util.stream.Stream<java.nio.file.Path> list = java.nio.file.Files.list(directory)) {
				// Oldest modification time first; reads and opens refresh these times.
				inactive = list.filter(java.nio.file.Files::isDirectory)
						.filter(path -> !worlds.containsKey(path))
						.sorted(java.util.Comparator.comparing(RemoteCache::modified))
						.toList();
			}
			for (final java.nio.file.Path old : inactive) {
				if (used <= target) {
					return;
				}
				final long bytes = RemoteCache.size(old);
				RemoteCache.deleteTree(old);
				used -= bytes;
			}
			final java.util.List<java.nio.file.Path> regions = new java.util.ArrayList<>();
			RemoteCache.visitFiles(directory, (path, attributes) -> {
				if (path.toString().endsWith(".mvlod")) {
					regions.add(path);
				}
			});
			regions.sort(java.util.Comparator.comparing(RemoteCache::modified));
			for (final java.nio.file.Path region : regions) {
				if (used <= target) {
					return;
				}
				// Region files sit at dimension/L<level>/file, so the grandparent is the key used
				// in World.dimensions.
				final java.nio.file.Path dimension = region.getParent().getParent();
				RemoteCache.SharedTiles opened = null;
				for (final RemoteCache.World world : worlds.values()) {
					opened = world.dimensions.get(dimension);
					if (opened != null) {
						break;
					}
				}
				if (opened == null) {
					final long bytes = RemoteCache.fileSize(region);
					java.nio.file.Files.deleteIfExists(region);
					used -= bytes;
				} else {
					used -= opened.tiles.evictRegion(region);
				}
			}
			for (final RemoteCache.World world : new java.util.ArrayList<>(worlds.values())) {
				if (used <= target) {
					return;
				}
				final long before = RemoteCache.size(world.directory);
				for (final RemoteCache.SharedTiles tiles : world.dimensions.values()) {
					tiles.tiles.evictAllRegions();
				}
				final java.nio.file.Path tileRoot = world.directory.resolve("tiles");
				if (java.nio.file.Files.exists(tileRoot)) {
					try (java.util.stream.Stream<java.nio.file.Path> walk =
							 java.nio.file.Files.walk(tileRoot)) {
						for (final java.nio.file.Path file : walk
								.filter(java.nio.file.Files::isRegularFile).toList()) {
							java.nio.file.Files.deleteIfExists(file);
						}
					}
				}
				// Leaves only the log header and forgets the known handles, so later writes append
				// their definitions again.
				world.reset();
				final long remaining = RemoteCache.size(world.directory);
				// Usage is re-measured because the freed bytes are not counted while deleting.
				used -= before - remaining;
			}
		} catch (final IOException | RuntimeException error) {
			log.accept("LOD server cache budget maintenance failed; "
					+ "retrying later: " + error);
		}
	}

}
