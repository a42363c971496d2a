package dev.alrarex.net.client;

import dev.alrarex.lod.ColumnTile;
import dev.alrarex.lod.LookTiles;
import dev.alrarex.lod.TileKey;
import dev.alrarex.lod.color.LookCodec;
import dev.alrarex.lod.color.ReceivedLooks;
import dev.alrarex.lod.store.CacheWriteRejectedException;
import dev.alrarex.lod.store.StoredTile;
import dev.alrarex.lod.store.TileCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * The client's on-disk cache of remote tiles, kept under one directory per server address
 * and world for the next visit.
 *
 * <p>Each world has one definition log ({@code looks.dat}) holding the look definitions the
 * stored tiles need, replayed into the session's table on open. The registry fingerprint in
 * the log's header keeps a log numbered for one block/biome table out of another; a log that
 * does not match, or whose header is damaged, is cleared together with the world's tiles.
 * Tiles are stored per dimension through the shared {@link TileCache}.
 *
 * <p>A background task keeps each server directory under its byte budget (see
 * {@link RemoteCacheBudget}). Reads, appends and writes are no-ops after close.
 */
final class RemoteCache implements AutoCloseable {
	/** Default per server cache budget, in bytes. */
	static final long MAX_BYTES = 2048L * 1024 * 1024;
	/** Time between directory-size checks. */
	static final long MAINTENANCE_MILLIS = 5_000L;

	/**
	 * The first 8 bytes of looks.dat. HEADER is these 8 bytes plus the 8-byte registry
	 * fingerprint.
	 */
	private static final long MAGIC = 5572732076619156273L;
	static final int HEADER = 16;
	/**
	 * Keyed by absolute, normalized server directory, so every view of one server shares one
	 * budget and timer. Guarded by its own lock.
	 */
	private static final java.util.Map<java.nio.file.Path, RemoteCacheBudget> SERVERS =
			new java.util.HashMap<>();
	private final RemoteCacheBudget server;
	private final World world;
	private final SharedTiles shared;
	private final ReceivedLooks looks;
	private boolean closed;

	private RemoteCache(final RemoteCacheBudget server, final World world,
						final SharedTiles shared, final ReceivedLooks looks) {
		this.server = server;
		this.world = world;
		this.shared = shared;
		this.looks = looks;
	}

	/**
	 * Opens the cache for {@code <root>/<server>/<world>/} with the default budget. A
	 * definition log written for another block/biome table, or with a damaged header, is
	 * cleared (a warning to {@code log}) rather than migrated.
	 */
	static RemoteCache open(final java.nio.file.Path root, final String server, final String worldId,
							final long fingerprint, final String dimension, final String version,
							final ReceivedLooks looks, final Consumer<String> log)
			throws java.io.IOException {
		return open(root, server, worldId, fingerprint, dimension, version, looks, log,
				MAX_BYTES);
	}

	static RemoteCache open(final java.nio.file.Path root, final String serverId, final String worldId,
							final long fingerprint, final String dimension, final String version,
							final ReceivedLooks looks, final Consumer<String> log,
							final long budgetBytes) throws java.io.IOException {
		// Budget maintenance trims to at least HEADER bytes, so a smaller budget could never be
		// met.
		if (budgetBytes < HEADER) {
			throw new IllegalArgumentException("Cache budget smaller than its header");
		}
		final java.nio.file.Path directory = root.resolve(safe(serverId))
				.toAbsolutePath().normalize();
		final RemoteCache cache;
		// Lock order is SERVERS, then the budget. close() takes the same order, and any new path
		// holding both must keep it.
		synchronized (SERVERS) {
			RemoteCacheBudget budget = SERVERS.get(directory);
			final boolean createdBudget = budget == null;
			if (createdBudget) {
				budget = new RemoteCacheBudget(directory, budgetBytes, log);
			}
			synchronized (budget) {
				final java.nio.file.Path worldDirectory = directory.resolve(safe(worldId));
				World world = budget.worlds.get(worldDirectory);
				final boolean createdWorld = world == null;
				if (createdWorld) {
					world = World.open(worldDirectory, fingerprint, looks, log);
				} else if (world.fingerprint != fingerprint) {
					throw new java.io.IOException(
							"Registry changed while the cache is open");
				} else {
					// A second view gets its own look table, so it replays the shared log. The
					// returned end is unused here because the log stays as the open world keeps
					// it.
					replay(worldDirectory.resolve("looks.dat"), fingerprint, looks);
				}
				final java.nio.file.Path tileDirectory = worldDirectory.resolve("tiles").resolve(safe(dimension));
				SharedTiles shared = world.dimensions.get(tileDirectory);
				try {
					if (shared == null) {
						shared = new SharedTiles(TileCache.open(tileDirectory, version, dimension,
								TileCache.Options.defaults()
										.withErrorSink((message, error) -> log.accept(
												message + ": " + error))));
						world.dimensions.put(tileDirectory, shared);
					}
				} catch (final java.io.IOException | RuntimeException error) {
					// Only a world created by this call owns its log channel, so only then is the
					// channel closed on failure.
					if (createdWorld) {
						world.file.close();
					}
					throw error;
				}
				// Counted only after the store opened. Each view's close() decrements this once.
				shared.users++;
				budget.worlds.put(worldDirectory, world);
				touch(worldDirectory);
				// A new budget is registered and started only after its first world and store
				// opened, so a failed open leaves SERVERS unchanged.
				if (createdBudget) {
					SERVERS.put(directory, budget);
					budget.start();
				}
				budget.maintain();
				cache = new RemoteCache(budget, world, shared, looks);
			}
		}
		return cache;
	}

	/**
	 * Replays intact definition records into {@code looks}, returning the offset just past
	 * the last intact record: a damaged header or a different fingerprint throws, a damaged
	 * or truncated record ends the replay there and the caller truncates the log.
	 */
	private static long replay(final java.nio.file.Path file, final long fingerprint,
							   final ReceivedLooks looks) throws java.io.IOException {
		final long size = java.nio.file.Files.size(file);

		try (java.io.DataInputStream in = new java.io.DataInputStream(
				new java.io.BufferedInputStream(java.nio.file.Files.newInputStream(file)))) {
			// A header that is too short, has the wrong magic or has another fingerprint throws.
			// World.open then clears the world's tiles.
			if (size < HEADER || in.readLong() != MAGIC
					|| in.readLong() != fingerprint) {
				throw new java.io.IOException(
						"different block/biome ids or damaged header");
			}

			long offset = HEADER;

			// Each record is a 4-byte length followed by that many bytes. For example, a 10-byte
			// record at offset 16 moves the offset to 30.
			while (size - offset >= 4) {
				final int length = in.readInt();

				// A non-positive length, or one that runs past the file end, is a damaged tail.
				// Replay stops before it.
				if (length <= 0 || length > size - offset - 4) {
					break;
				}

				final byte[] bytes = in.readNBytes(length);

				if (bytes.length != length) {
					break;
				}

				LookCodec.read(bytes, 0, length, looks);
				offset += 4 + length;
			}

			return offset;
		}
	}

	/**
	 * Every character outside [A-Za-z0-9._-] becomes '_', so "a:b" becomes "a_b". "", "." and ".."
	 * get a leading '_' so they never name the same or the parent directory.
	 */
	static String safe(final String name) {
		final String safe = name.replaceAll("[^A-Za-z0-9._-]", "_");
		return safe.isEmpty() || safe.equals(".") || safe.equals("..")
				? "_" + safe : safe;
	}

	/**
	 * Appends encoded look definitions to the world's log. A failed append is reported
	 * once and otherwise ignored.
	 */
	void appendDefinitions(final byte[] payload) {
		synchronized (server) {
			// An empty payload is skipped because a zero-length record would end replay at that
			// point.
			if (closed || payload.length == 0) {
				return;
			}
			try {
				world.append(payload);
			} catch (final IOException error) {
				world.reportAppendFailure(server.log, error);
			}
		}
	}

	/**
	 * The stored tile for {@code key} with its wire hash, or empty when none is stored or
	 * the entry does not hold exactly one hash. A hit refreshes the modification times of
	 * its region file and world directory, which order eviction.
	 */
	Optional<Cached> read(final TileKey key) {
		synchronized (server) {
			if (closed) {
				return Optional.empty();
			}

			final Optional<StoredTile> stored = shared.tiles.read(key);

			// Entries holding anything other than one hash count as misses.
			if (stored.isEmpty() || stored.get().parts().length != 1) {
				return Optional.empty();
			}

			// These times order eviction in RemoteCacheBudget, oldest first. A missing path is
			// simply not refreshed.
			touch(regionFile(shared.tiles.directory(), key));
			touch(world.directory);

			return Optional.of(new Cached(stored.get().tile(), stored.get().parts()[0]));
		}
	}

	/**
	 * Stores a decoded remote tile with its wire hash, first appending to the log the
	 * definitions its looks need that the log does not hold yet. A rejected store write is
	 * ignored.
	 */
	void write(final ColumnTile look, final long hash) {
		synchronized (server) {
			if (closed) {
				return;
			}
			final int[] roots = LookTiles.handles(look);
			final ByteArrayOutputStream definitions = new ByteArrayOutputStream();

			try {
				// A validEnd of 0 means an earlier header write failed, so the log is rewritten
				// before definitions are encoded against the emptied known set.
				if (world.validEnd == 0) {
					world.reset();
				}
				LookCodec.writeClosure(looks, roots, roots.length, world.known, definitions);

				// Definitions go to the log before the tile is stored, so a stored tile's looks
				// are already in the log.
				if (definitions.size() > 0) {
					world.append(definitions.toByteArray());
				}

				shared.tiles.write(look, false, new long[]{hash});
			} catch (final IOException error) {
				// After a failed append, no definition is assumed to be on disk, so the next write
				// emits every one it needs again.
				world.known = new LookCodec.KnownHandles();
				world.reportAppendFailure(server.log, error);
			} catch (final CacheWriteRejectedException ignored) {
			}
		}
	}

	@FunctionalInterface
	interface HeaderWriteFault {
		void afterMagic() throws IOException;
	}

	/** Injects a failure between writing the log header's magic and fingerprint, for tests. */
	void headerWriteFaultForTest(final HeaderWriteFault fault) {
		synchronized (server) {
			world.headerWriteFault = fault;
		}
	}

	/** A cached remote tile and its wire hash. */
	record Cached(ColumnTile look, long hash) {
	}

	/**
	 * Flushes every open tile store of the server and enforces the size budget.
	 */
	void maintain() {
		synchronized (server) {
			if (closed) {
				return;
			}
			for (final World openWorld : server.worlds.values()) {
				for (final SharedTiles tiles : openWorld.dimensions.values()) {
					tiles.tiles.flush();
				}
			}
			server.maintain();
		}
	}

	/** Bytes of the regular files below {@code directory}; unreadable entries are skipped. */
	static long size(final java.nio.file.Path directory) {
		if (!java.nio.file.Files.isDirectory(directory)) {
			return 0;
		}
		final long[] bytes = {0L};
		try {
			visitFiles(directory, (file, attributes) -> bytes[0] += attributes.size());
		} catch (final java.io.IOException ignored) {
		}
		return bytes[0];
	}

	/**
	 * Visits {@code directory}'s regular files, skipping entries that cannot be read.
	 */
	static void visitFiles(final java.nio.file.Path directory,
						   final java.util.function.BiConsumer<java.nio.file.Path,
								   java.nio.file.attribute.BasicFileAttributes> visit) throws java.io.IOException {
		java.nio.file.Files.walkFileTree(directory,
				new java.nio.file.SimpleFileVisitor<>() {
					@Override
					public java.nio.file.FileVisitResult visitFile(final java.nio.file.Path file,
																   final java.nio.file.attribute.BasicFileAttributes attributes) {
						if (attributes.isRegularFile()) {
							visit.accept(file, attributes);
						}
						return java.nio.file.FileVisitResult.CONTINUE;
					}

					@Override
					public java.nio.file.FileVisitResult visitFileFailed(final java.nio.file.Path file,
																		 final IOException error) {
						return java.nio.file.FileVisitResult.CONTINUE;
					}
				});
	}

	/** This cache's world directory. */
	java.nio.file.Path directory() {
		return world.directory;
	}

	/**
	 * Releases this view: closes its dimension's store when no other view uses it, the
	 * world's log when no dimension of it is open, and stops the server's maintenance
	 * when none of its worlds is open.
	 */
	@Override
	public void close() {
		// Same lock order as open(): SERVERS first, then the budget.
		synchronized (SERVERS) { synchronized (server) {
			if (closed) {
				return;
			}
			closed = true;
			if (--shared.users == 0) {
				shared.tiles.close();
				world.dimensions.remove(shared.tiles.directory());
			}
			// Runs while this world is still in server.worlds, so its own directory is not deleted
			// as inactive.
			server.maintain();
			if (world.dimensions.isEmpty()) {
				try {
					world.file.close();
				} catch (final IOException ignored) {
				}
				server.worlds.remove(world.directory);
			}
			if (server.worlds.isEmpty()) {
				server.maintenance.shutdown();
				SERVERS.remove(server.directory);
			}
		} }
	}

	private static java.nio.file.Path regionFile(final java.nio.file.Path directory,
												 final TileKey key) {
		// The level directory, then the region at x>>4, z>>4. For example, x=37, z=-5 gives
		// r.2.-1.mvlod.
		return directory.resolve("L" + key.level())
				.resolve("r." + (key.x() >> 4) + "." + (key.z() >> 4) + ".mvlod");
	}

	private static void touch(final java.nio.file.Path path) {
		try {
			java.nio.file.Files.setLastModifiedTime(path,
					java.nio.file.attribute.FileTime.from(java.time.Instant.now()));
		} catch (final IOException ignored) {
		}
	}

	/** One open dimension store and its count of independent users. */
	static final class SharedTiles {
		final TileCache tiles;
		int users;

		SharedTiles(final TileCache tiles) {
			this.tiles = tiles;
		}
	}

	/** One world: its definition log and every opened dimension tile store. */
	static final class World {
		final java.nio.file.Path directory;
		final long fingerprint;
		final java.nio.channels.FileChannel file;
		final Map<java.nio.file.Path, SharedTiles> dimensions = new HashMap<>();
		LookCodec.KnownHandles known = new LookCodec.KnownHandles();
		long validEnd;
		long failedAppends;
		HeaderWriteFault headerWriteFault;

		World(final java.nio.file.Path directory, final long fingerprint,
			  final java.nio.channels.FileChannel file, final long validEnd) {
			this.directory = directory;
			this.fingerprint = fingerprint;
			this.file = file;
			this.validEnd = validEnd;
		}

		static World open(final java.nio.file.Path directory, final long fingerprint,
						  final ReceivedLooks looks, final Consumer<String> log) throws IOException {
			java.nio.file.Files.createDirectories(directory);
			final java.nio.file.Path looksFile = directory.resolve("looks.dat");
			long end = HEADER;
			boolean replayed = false;
			if (java.nio.file.Files.isRegularFile(looksFile)) {
				try {
					end = replay(looksFile, fingerprint, looks);
					replayed = true;
				} catch (final IOException | RuntimeException error) {
					log.accept("LOD server cache " + directory + " has different "
							+ "block/biome ids or is damaged; clearing it");
					// Only the tiles are deleted. reset() below rewrites the log with a fresh
					// header.
					deleteTree(directory.resolve("tiles"));
				}
			}
			final java.nio.channels.FileChannel file = java.nio.channels.FileChannel.open(looksFile,
					java.nio.file.StandardOpenOption.CREATE,
					java.nio.file.StandardOpenOption.WRITE);
			try {
				final World world = new World(directory, fingerprint, file, end);
				if (!replayed) {
					world.reset();
				} else {
					// Drops any damaged tail after the last intact record, so appends follow whole
					// records.
					file.truncate(end);
					file.position(end);
				}
				return world;
			} catch (final IOException | RuntimeException error) {
				file.close();
				throw error;
			}
		}

		void reportAppendFailure(final Consumer<String> log, final IOException error) {
			// Only the first failure per world is logged.
			if (++failedAppends == 1) {
				log.accept("LOD server cache definitions not saved; tiles remain "
						+ "usable in memory: " + error);
			}
		}

		void append(final byte[] payload) throws IOException {
			if (validEnd == 0) {
				reset();
			}
			// Cutting back to validEnd drops a partial record from a failed write, so the log
			// holds only whole records.
			file.truncate(validEnd);
			file.position(validEnd);
			final java.nio.ByteBuffer out = java.nio.ByteBuffer.allocate(4 + payload.length)
					.putInt(payload.length).put(payload).flip();
			while (out.hasRemaining()) {
				file.write(out);
			}
			// For example, a 20-byte payload appended at 16 moves validEnd to 40.
			validEnd += 4 + payload.length;
		}

		void reset() throws IOException {
			// validEnd stays 0 until the whole header is written. A failure in between makes the
			// next append or write start over.
			validEnd = 0;
			known = new LookCodec.KnownHandles();
			file.truncate(0);
			file.position(0);
			final java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(HEADER)
					.putLong(MAGIC).putLong(fingerprint).flip();
			// The magic is written on its own, so the test fault can fire between it and the
			// fingerprint.
			header.limit(8);
			while (header.hasRemaining()) {
				file.write(header);
			}
			if (headerWriteFault != null) {
				headerWriteFault.afterMagic();
			}
			header.limit(HEADER);
			while (header.hasRemaining()) {
				file.write(header);
			}
			validEnd = HEADER;
		}
	}

	static long fileSize(final java.nio.file.Path path) {
		try {
			return java.nio.file.Files.size(path);
		} catch (final IOException missing) {
			// A missing or unreadable file counts as 0 bytes.
			return 0;
		}
	}

	static java.nio.file.attribute.FileTime modified(final java.nio.file.Path path) {
		try {
			return java.nio.file.Files.getLastModifiedTime(path);
		} catch (final IOException missing) {
			// An unreadable time sorts as oldest, so that path is evicted first.
			return java.nio.file.attribute.FileTime.fromMillis(0);
		}
	}

	static void deleteTree(final java.nio.file.Path directory) throws IOException {
		if (!java.nio.file.Files.exists(directory)) {
			return;
		}
		try (java.util.stream.Stream<java.nio.file.Path> walk = java.nio.file.Files.walk(directory)) {
			for (final java.nio.file.Path path : walk
					.sorted(java.util.Comparator.reverseOrder()).toList()) {
				java.nio.file.Files.deleteIfExists(path);
			}
		}
	}
}
