package dev.alrarex.net.client;

import dev.alrarex.VoxelClient;
import dev.alrarex.lod.BeaconBeam;
import dev.alrarex.lod.BeaconBeams;
import dev.alrarex.lod.ColumnTile;
import dev.alrarex.lod.LookTiles;
import dev.alrarex.lod.TileKey;
import dev.alrarex.lod.color.LookCodec;
import dev.alrarex.lod.color.LookTable;
import dev.alrarex.lod.color.LookTranslation;
import dev.alrarex.lod.color.ReceivedLooks;
import dev.alrarex.lod.store.TileRecords;
import dev.alrarex.lod.stream.TileProducer;
import dev.alrarex.net.ClientLink;
import dev.alrarex.net.LodCodec;
import dev.alrarex.net.LodMessage;
import dev.alrarex.net.LodProtocol;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

/**
 * The client end of the LOD exchange: a {@link TileProducer} whose tiles come from the server
 * instead of from columns on disk.
 *
 * <p>{@link #produce} never touches the network: it records what is wanted, and {@link #tick}
 * turns that into want and cancel packets. Answers are decoded on a resolver thread and handed
 * back to {@link #produce} through a map of ready tiles. Tiles the server reports as changed are
 * dropped and passed to {@link #onInvalidate}'s consumer.
 */
public final class RemoteTiles implements TileProducer, AutoCloseable {
	/** Requests kept in flight for routine asks. */
	static final int WINDOW = 1024;
	/** How long a key may go without being wanted again before its request is cancelled. */
	static final long CANCEL_NANOS = 3_000_000_000L;
	/**
	 * Extra in-flight room urgent asks may use beyond {@link #WINDOW}, and the most requests
	 * re-sent per tick.
	 */
	static final int URGENT_WINDOW = 256;
	/** Asked keys remembered; past this the oldest are forgotten. */
	static final int ASKED_KEYS = 65_536;

	/** How long a request stays unanswered before it is sent again. */
	static final long RESEND_NANOS = 20_000_000_000L;
	/** Decoded tiles held for {@link #produce}, least recently used evicted first. */
	private static final int READY_TILES = 2048;
	/** Capacity of the received look definitions. */
	private static final int MAX_DEFINITIONS = 8_388_608;

	/**
	 * Fixed at construction; the last four fields are passed to RemoteCache.open unchanged, and
	 * dimension must equal the welcome's for session() to report a session.
	 */
	private final ClientLink link;
	private final String dimension;
	private final LookTable target;
	private final Consumer<byte[]> transport;

	/** Key → {first request time, latest request time}. */
	private final ConcurrentHashMap<TileKey, long[]> wanted = new ConcurrentHashMap<>();
	/** Keys asked and not yet answered, with the time each was sent. */
	private final Map<TileKey, Long> inFlight = new LinkedHashMap<>();
	/**
	 * Keys asked this session, with the time each was asked. A tile answering a key found neither
	 * here nor in {@link #inFlight} is rejected.
	 */
	private final Map<TileKey, Long> asked = new LinkedHashMap<>(WINDOW, 0.75f, false) {
		// Insertion order, not access order: once more than 65,536 keys are remembered, the
		// earliest asked goes first. A late answer for an evicted key that is no longer in flight
		// is then rejected as unasked.
		@Override protected boolean removeEldestEntry(Map.Entry<TileKey, Long> eldest) {
			return size() > ASKED_KEYS;
		}
	};
	/** Keys not to ask for again before the given time. */
	private final ConcurrentHashMap<TileKey, Long> retryAt = new ConcurrentHashMap<>();
	/** Decoded tiles awaiting {@link #produce}, evicted least recently used past {@link #READY_TILES}. */
	private final Map<TileKey, ColumnTile> ready =
			Collections.synchronizedMap(new LinkedHashMap<TileKey, ColumnTile>(256, 0.75f, true) {
				// Access order, so each hit in produce makes the tile the newest. An evicted tile
				// makes the next produce return null and want the key again.
				@Override protected boolean removeEldestEntry(Map.Entry<TileKey, ColumnTile> eldest) {
					return size() > READY_TILES;
				}
			});

	/**
	 * A single daemon thread, so batches resolve in arrival order and definitions from one batch
	 * are read before tiles of later batches. It does not keep the JVM alive.
	 */
	private final ExecutorService resolver =
			Executors.newSingleThreadExecutor(Thread.ofPlatform().name("alrarex LOD resolver").daemon().factory());

	/** Look definitions received from the server; guarded by its own monitor. */
	private final ReceivedLooks looks = new ReceivedLooks(MAX_DEFINITIONS);
	/** Server look handles to this client's look table. */
	private final LookTranslation translation;

	/** Receives keys whose tiles should be rebuilt. */
	private volatile Consumer<TileKey> invalidate = key -> { };
	/** Keys above the base level that {@link #produce} found missing. */
	private final Set<TileKey> misses = ConcurrentHashMap.newKeySet();
	/** Keys the base producer from {@link #asBase} found missing. */
	private final Set<TileKey> baseMisses = ConcurrentHashMap.newKeySet();
	/** Whether the renderer still holds a key. */
	private volatile Predicate<TileKey> resident = key -> false;
	/** Misses above the base level rebuilt once their tile arrived. */
	private final AtomicLong rebuiltAfterArrival = new AtomicLong();

	/** Last time missing keys were registered as wanted again. */
	private long lastSweepNanos;

	/** Tick counter; protocol work runs on every second tick. */
	private long ticks;
	/** Set by {@link #close}, or when the definition stream breaks; stops further work. */
	private volatile boolean closed;
	// Statistics for the status line.
	private final AtomicLong tilesReceived = new AtomicLong();
	private final AtomicLong bytesReceived = new AtomicLong();
	private final AtomicLong unavailable = new AtomicLong();
	private final AtomicLong resolveNanos = new AtomicLong();
	private final AtomicLong notices = new AtomicLong();
	private long wantsSent;
	private long cancelsSent;
	private long urgentSent;
	private long resent;
	private final long openedNanos = System.nanoTime();
	/** When the first tile was installed, or 0 if none has been. */
	private volatile long firstTileNanos;

	/**
	 * The session's disk cache, opened on the resolver thread once the session is active.
	 * {@code null} while opening, without a cache root, or when opening failed; tiles are then
	 * only streamed.
	 */
	private final Path cacheRoot;
	private final String serverAddress;
	private final String version;
	private final long fingerprint;
	private volatile RemoteCache cache;
	/** Guards publishing the opened cache against closing it. */
	private final Object cacheLifecycle = new Object();
	/**
	 * Only read and written by tick, so the cache is opened at most once per instance.
	 */
	private boolean cacheRequested;
	/**
	 * Tiles drawn from the cache and awaiting the server's answer, with the hash of the cached
	 * content, which is sent along with the want.
	 */
	private final ConcurrentHashMap<TileKey, Long> revalidating = new ConcurrentHashMap<>();
	private final AtomicLong fromCache = new AtomicLong();
	private final AtomicLong unchangedAnswers = new AtomicLong();
	private final AtomicLong replaced = new AtomicLong();
	/** World height bounds received tiles are checked against. */
	private int minY = -2048;
	private int maxY = 2048;
	private final AtomicLong rejectedUnasked = new AtomicLong();
	private final AtomicLong rejectedHeights = new AtomicLong();

	/**
	 * Sets the column Y bounds tiles are validated against, in world-block coordinates.
	 *
	 * @return {@code this}, for chaining at construction.
	 */
	public RemoteTiles heights(int minY, int maxY) {
		this.minY = minY;
		this.maxY = maxY;
		return this;
	}

	/** The clock all timers read. */
	private LongSupplier clock = System::nanoTime;

	/** Replaces the clock. */
	RemoteTiles clock(LongSupplier clock) {
		this.clock = clock;
		return this;
	}

	/** Waits for the resolver to finish everything queued before this call. */
	void awaitResolved() throws Exception {
		resolver.submit(() -> { }).get();
	}

	/** Tiles the server answered as unavailable. */
	long unavailableAnswers() {
		return unavailable.get();
	}

	/** Tiles rejected because they answered a key this session did not ask. */
	long rejectedUnasked() {
		return rejectedUnasked.get();
	}

	/** Tiles rejected for carrying heights outside the world. */
	long rejectedHeights() {
		return rejectedHeights.get();
	}

	/**
	 * @param link the session machine
	 * @param dimension the client's dimension, checked against the welcome
	 * @param target the client's look table
	 * @param transport sends an encoded payload on the LOD channel
	 * @param cacheRoot the disk cache's directory, or {@code null} to keep tiles in memory only
	 */
	public RemoteTiles(ClientLink link, String dimension, LookTable target, Consumer<byte[]> transport,
			Path cacheRoot, String serverAddress, String version, long fingerprint) {
		this.link = link;
		this.dimension = dimension;
		this.target = target;
		this.translation = new LookTranslation(looks, target);
		this.transport = transport;
		this.cacheRoot = cacheRoot;
		this.serverAddress = serverAddress;
		this.version = version;
		this.fingerprint = fingerprint;
	}

	/** Where to send keys that should be rebuilt. */
	public void onInvalidate(Consumer<TileKey> invalidate) {
		this.invalidate = invalidate;
	}

	/** What the renderer still holds, so missing keys it has dropped are no longer pressed for. */
	public void onResident(Predicate<TileKey> resident) {
		this.resident = resident;
	}

	@Override
	public ColumnTile produce(TileKey key, long generation) {
		ColumnTile tile = ready.get(key);
		if(tile != null) return restamp(tile, generation);
		RemoteCache opened = cache;
		// A key already drawn from the cache and awaiting its answer is not read again while the
		// answer is pending.
		if(opened != null && !revalidating.containsKey(key)) {
			// Draw the cached tile now and ask the server whether it is still current.
			Optional<RemoteCache.Cached> cached = opened.read(key);
			if(cached.isPresent()) {
				ColumnTile resolved;
				// The resolver changes looks and the translation under this monitor.
				synchronized(looks) {
					resolved = resolveCached(cached.get().look());
				}
				if(resolved != null) {
					fromCache.incrementAndGet();
					// The hash goes with the next want, so the server can answer UNCHANGED instead
					// of resending the tile.
					revalidating.put(key, cached.get().hash());
					ready.put(key, resolved);
					long now = clock.getAsLong();
					// The first request time is kept so the oldest-first order in tick is stable;
					// only the latest time is refreshed.
					wanted.compute(key, (k, times) -> times == null
							? new long[] {now, now} : new long[] {times[0], now});
					return restamp(resolved, generation);
				}
				// Some of its look definitions have not arrived yet: ask the server instead.
			}
		}
		Long retry = retryAt.get(key);
		long now = clock.getAsLong();
		// The server asked not to be asked for this key again yet.
		if(retry != null && now < retry) return null;
		wanted.compute(key, (k, times) -> times == null
				? new long[] {now, now} : new long[] {times[0], now});
		// Base-level misses are recorded by asBase instead.
		if(key.level() > 0) misses.add(key);
		return null;
	}

	/** The producer for the renderer's base level; it also records the keys it found missing. */
	public TileProducer asBase() {
		return (key, generation) -> {
			ColumnTile tile = produce(key, generation);
			if(tile == null) baseMisses.add(key);
			return tile;
		};
	}

	/** Whether a request should stay in flight regardless of how long ago it was last wanted. */
	private boolean keepAsking(TileKey key) {
		// Revalidations, base misses and misses the renderer still holds are never cancelled for
		// staleness.
		return revalidating.containsKey(key) || baseMisses.contains(key)
				|| (misses.contains(key) && resident.test(key));
	}

	/**
	 * Translates a cached tile into this client's look table, or returns {@code null} if any of
	 * its looks is not defined yet.
	 */
	private ColumnTile resolveCached(ColumnTile look) {
		// Every handle is checked first, so translate never meets an undefined look.
		for(int handle : LookTiles.handles(look))
			if(!looks.defined(handle)) return null;
		return LookTiles.translate(look, translation::translate);
	}

	/** The tile with the given generation; its arrays are shared, not copied. */
	private static ColumnTile restamp(ColumnTile tile, long generation) {
		// The same instance is returned when the generation already matches.
		if(tile.generation() == generation) return tile;
		return new ColumnTile(
				tile.key(),
				tile.minY(),
				tile.surfaceArray(),
				tile.waterArray(),
				tile.surfaceColorArray(),
				tile.waterColorArray(),
				tile.materialArray(),
				tile.lightArray(),
				tile.runs(),
				tile.walls(),
				tile.tops(),
				tile.beams(),
				tile.ceiling(),
				tile.source(),
				generation);
	}

	private int session() {
		LodMessage.Welcome welcome = link.welcome();
		// The result is -1 when the link is not active, there is no welcome, or the welcome is for
		// another dimension.
		return link.state() == ClientLink.State.ACTIVE && welcome != null
				&& welcome.dimension().equals(dimension) ? welcome.session() : -1;
	}

	/** Sends cancels, re-sends and new wants; the work is done on every second call. */
	public void tick() {
		int session = session();
		if(session < 0 || closed) return;
		// The counter only advances while a session is up; odd counts return here.
		if((++ticks & 1) != 0) return;
		// The cache is opened once per instance, on the resolver thread.
		if(!cacheRequested && cacheRoot != null) {
			cacheRequested = true;
			// The welcome is non-null here because session() just returned a session.
			String worldId = link.welcome().worldId();
			resolver.execute(() -> openCache(worldId));
		}
		long now = clock.getAsLong();
		// Every two seconds, want the missing keys again that are no longer wanted.
		if(now - lastSweepNanos > 2_000_000_000L) {
			lastSweepNanos = now;
			// Misses are only pressed for while resident. Base misses always are.
			for(TileKey key : misses)
				if(!wanted.containsKey(key) && resident.test(key))
					wanted.put(key, new long[] {now, now});
			for(TileKey key : baseMisses) wanted.putIfAbsent(key, new long[] {now, now});
		}
		// Cancel requests for keys no longer wanted, freeing their in-flight slots.
		List<TileKey> cancel = new ArrayList<>();
		inFlight.entrySet().removeIf(entry -> {
			if(keepAsking(entry.getKey())) return false;
			long[] times = wanted.get(entry.getKey());
			// A key with no wanted entry is measured from its send time, otherwise from when it
			// was last wanted; either must exceed 3 s.
			boolean stale = times == null
					? now - entry.getValue() > CANCEL_NANOS
					: now - times[1] > CANCEL_NANOS;
			if(stale) {
				cancel.add(entry.getKey());
				wanted.remove(entry.getKey());
			}
			return stale;
		});
		// Each packet carries at most 1024 keys; 2,500 cancels go out as 1024, 1024 and 452.
		for(int from = 0; from < cancel.size(); from += LodProtocol.MAX_KEYS_PER_MESSAGE) {
			transport.accept(LodCodec.encode(new LodMessage.Cancel(session,
					cancel.subList(from, Math.min(cancel.size(), from + LodProtocol.MAX_KEYS_PER_MESSAGE)))));
			cancelsSent += Math.min(LodProtocol.MAX_KEYS_PER_MESSAGE, cancel.size() - from);
		}
		// Re-send requests that went unanswered for too long, at most URGENT_WINDOW per tick.
		List<LodMessage.WantEntry> entries = new ArrayList<>();
		for(Map.Entry<TileKey, Long> sent : inFlight.entrySet()) {
			if(entries.size() >= URGENT_WINDOW) break;
			// inFlight iterates in first-send order; a re-put key keeps its position.
			if(now - sent.getValue() < RESEND_NANOS) continue;
			TileKey key = sent.getKey();
			Long cachedHash = revalidating.get(key);
			entries.add(new LodMessage.WantEntry(key,
					(int) (wantsSent + entries.size()),
					baseMisses.contains(key) || (misses.contains(key) && resident.test(key)),
					cachedHash == null ? 0L : cachedHash));
			resent++;
		}
		// Each re-sent key restarts its 20 s resend timer.
		for(LodMessage.WantEntry resend : entries) inFlight.put(resend.key(), now);
		// With nothing wanted, or 1,280 requests already out, only the re-sends go out.
		if(wanted.isEmpty() || inFlight.size() >= WINDOW + URGENT_WINDOW) {
			sendWants(session, entries);
			return;
		}
		// Urgent keys are misses the renderer still holds; they may use URGENT_WINDOW more
		// in-flight slots than the rest. Oldest first within each class.
		List<Map.Entry<TileKey, long[]>> urgent = new ArrayList<>();
		List<Map.Entry<TileKey, long[]>> candidates = new ArrayList<>();
		for(Map.Entry<TileKey, long[]> entry : wanted.entrySet()) {
			TileKey key = entry.getKey();
			if(inFlight.containsKey(key)) continue;
			long[] requested = entry.getValue();
			// This is the same urgency test as keepAsking, except revalidations.
			if(baseMisses.contains(key) || (misses.contains(key) && resident.test(key)))
				urgent.add(entry);
			else if(now - requested[1] <= CANCEL_NANOS || keepAsking(key))
				candidates.add(entry);
		}
		Comparator<Map.Entry<TileKey, long[]>> oldestFirst =
				Comparator.comparingLong(entry -> entry.getValue()[0]);
		urgent.sort(oldestFirst);
		candidates.sort(oldestFirst);
		for(Map.Entry<TileKey, long[]> entry : urgent) {
			// Urgent wants may fill in-flight up to 1,280 and regular ones up to 1,024. A packet
			// holds at most 1024 entries, counting re-sends.
			if(entries.size() >= LodProtocol.MAX_KEYS_PER_MESSAGE || inFlight.size() >= WINDOW + URGENT_WINDOW) break;
			addWant(entries, entry.getKey(), true, now);
		}
		for(Map.Entry<TileKey, long[]> entry : candidates) {
			if(entries.size() >= LodProtocol.MAX_KEYS_PER_MESSAGE || inFlight.size() >= WINDOW) break;
			addWant(entries, entry.getKey(), false, now);
		}
		sendWants(session, entries);
	}

	/** Sends the collected entries, re-sent and new alike, in one want packet. */
	private void sendWants(int session, List<LodMessage.WantEntry> entries) {
		if(entries.isEmpty()) return;
		transport.accept(LodCodec.encode(new LodMessage.Want(session, entries)));
		wantsSent += entries.size();
	}

	private void addWant(List<LodMessage.WantEntry> entries, TileKey key, boolean hole, long now) {
		Long cachedHash = revalidating.get(key);
		entries.add(new LodMessage.WantEntry(key,
				(int) (wantsSent + entries.size()),
				hole,
				cachedHash == null ? 0L : cachedHash));
		inFlight.put(key, now);
		// Asked keys outlive a cancel, so an answer that crosses the cancel is still accepted.
		asked.put(key, now);
		if(hole) urgentSent++;
	}

	// === NETWORK THREAD: check, count, queue ===

	public void onTiles(LodMessage.Tiles tiles) {
		if(tiles.session() != session() || closed) return; // a straggler from an ended session
		// Keys this session asked for; answers to any other key are dropped by the resolver.
		Set<TileKey> asked = new HashSet<>();
		for(LodMessage.TileEntry entry : tiles.entries()) {
			boolean wasInFlight = inFlight.remove(entry.key()) != null;
			// The non-short-circuit | removes the asked entry even when the key was in flight;
			// with || it would stay behind.
			if(this.asked.remove(entry.key()) != null | wasInFlight) asked.add(entry.key());
		}
		if(asked.size() < tiles.entries().size())
			rejectedUnasked.addAndGet(tiles.entries().size() - asked.size());
		// An estimate: the definitions, each record, and 16 bytes per entry.
		bytesReceived.addAndGet(tiles.definitions().length
				+ tiles.entries().stream().mapToLong(
				entry -> entry.record() == null ? 16 : entry.record().length + 16).sum());
		// Decoding and the look-table changes run on the resolver thread.
		resolver.execute(() -> resolve(tiles, asked));
	}

	/** Drops the beams from a look when the server's protocol version is below 2 or unknown. */
	static ColumnTile beamsFor(ColumnTile look, LodMessage.Welcome welcome) {
		// A null welcome counts as an unknown version and drops the beams.
		if(look.beams().isEmpty() || (welcome != null && welcome.version() >= LodProtocol.BEAMS_VERSION)) return look;
		return look.withBeams(BeaconBeams.NONE);
	}

	/** Drops the middle layers from a look when the server's protocol version is below 3 or unknown. */
	static ColumnTile middlesFor(ColumnTile look, LodMessage.Welcome welcome) {
		if(look.middles() == null || (welcome != null && welcome.version() >= LodProtocol.MIDDLES_VERSION)) return look;
		return look.withoutMiddles();
	}

	/**
	 * Whether every height in the tile is either the absent sentinel or within this world's
	 * bounds, and every middle layer and beam lies inside them.
	 */
	private boolean plausible(ColumnTile tile) {
		// The short minimum marks an absent height and passes unchecked. Tops may reach maxY + 1.
		for(int i = 0; i < ColumnTile.CELLS; ++i) {
			if(!inside(tile.surface(i), ColumnTile.NO_SURFACE)) return false;
			if(!inside(tile.water(i), ColumnTile.NO_WATER)) return false;
			if(tile.runs() != null && (!inside(tile.bottom(i), ColumnTile.NO_GAP)
					|| !inside(tile.ground(i), ColumnTile.NO_GAP))) return false;
		}
		ColumnTile.Middles middles = tile.middles();
		if(middles != null) for(int k = 0; k < middles.size(); ++k)
			if(middles.bottom()[k] < minY || middles.top()[k] > maxY + 1) return false;
		for(BeaconBeam beam : tile.beams())
			if(beam.y() <= minY || beam.y() > maxY) return false;
		return true;
	}

	private boolean inside(short y, short sentinel) {
		return y == sentinel || (y >= minY && y <= maxY + 1);
	}

	// === RESOLVER THREAD ===

	/** Opens the session's disk cache, unless this instance was closed meanwhile. */
	private void openCache(String worldId) {
		try {
			RemoteCache opened;
			// Opening loads earlier definitions into looks, which the resolver guards with this
			// monitor.
			synchronized(looks) {
				opened = RemoteCache.open(cacheRoot, serverAddress, worldId, fingerprint,
						dimension, version, looks, VoxelClient.LOGGER::warn);
			}
			// Checking closed under this lock ensures one side closes the cache. Either close()
			// finds the published cache, or this thread sees closed, which close() sets before
			// entering.
			synchronized(cacheLifecycle) {
				if(closed) { opened.close(); return; }
				cache = opened;
			}
			VoxelClient.LOGGER.info("LOD server cache: {} ({} look definitions from earlier sessions)",
					opened.directory(), looks.size());
		} catch(IOException | RuntimeException error) {
			VoxelClient.LOGGER.warn("LOD server cache unavailable; tiles are kept in memory only: {}",
					error.toString());
		}
	}

	private void resolve(LodMessage.Tiles tiles, Set<TileKey> asked) {
		synchronized(looks) {
			resolveLocked(tiles, asked);
		}
	}

	private void resolveLocked(LodMessage.Tiles tiles, Set<TileKey> asked) {
		long start = System.nanoTime();
		try {
			if(tiles.definitions().length > 0) {
				LookCodec.read(tiles.definitions(), 0, tiles.definitions().length, looks);
				// Definitions are stored before any tile of this batch that uses them.
				RemoteCache opened = cache;
				// These are appended only after they decoded, so the cache never holds definitions
				// that failed to read.
				if(opened != null) opened.appendDefinitions(tiles.definitions());
			}
		} catch(RuntimeException error) {
			// Later batches may refer to these definitions, so the session ends.
			VoxelClient.LOGGER.warn(
					"LOD server sent unusable look definitions; ending the LOD session: {}",
					error.toString());
			// closed makes tick, onTiles and onChanged return at once.
			closed = true;
			return;
		}
		for(LodMessage.TileEntry entry : tiles.entries()) {
			// A tile for a key this session never asked for is dropped without decoding.
			if(!asked.contains(entry.key())) continue;
			switch(entry.status()) {
				case TILE -> {
					try {
						ColumnTile look = TileRecords.decode(entry.record(), entry.key()).tile();
						// Parts the server's version does not support are dropped before the
						// plausibility check, so only what is kept is checked.
						look = beamsFor(look, link.welcome());
						look = middlesFor(look, link.welcome());
						// A tile with heights outside the world is rejected and asked again later.
						if(!plausible(look)) {
							rejectedHeights.incrementAndGet();
							// Deferred 60 s.
							retryAt.put(entry.key(), clock.getAsLong() + 60_000_000_000L);
							continue;
						}
						ColumnTile tile = LookTiles.translate(look, translation::translate);
						ready.put(entry.key(), tile);
						wanted.remove(entry.key());
						// The cache stores the tile with the server's look handles.
						RemoteCache opened = cache;
						// The cache stores the untranslated look. Its handles stay valid against
						// the cached definitions in a later session whose look table differs.
						if(opened != null) opened.write(look, entry.hash());
						if(revalidating.remove(entry.key()) != null) {
							// The cached copy was out of date.
							replaced.incrementAndGet();
							// The renderer already drew the stale cached copy, so it must rebuild.
							invalidate.accept(entry.key());
						}
						if(baseMisses.remove(entry.key())) {
							invalidate.accept(entry.key());
						} else if(misses.remove(entry.key()) && resident.test(entry.key())) {
							rebuiltAfterArrival.incrementAndGet();
							invalidate.accept(entry.key());
						}
						tilesReceived.incrementAndGet();
						if(firstTileNanos == 0) firstTileNanos = System.nanoTime();
					} catch(IOException | RuntimeException error) {
						// One bad tile does not affect the rest of the batch; it is asked again later.
						VoxelClient.LOGGER.warn("LOD server tile {} unusable: {}", entry.key(), error.toString());
						retryAt.put(entry.key(), clock.getAsLong() + 30_000_000_000L);
					}
				}
				case UNAVAILABLE -> {
					unavailable.incrementAndGet();
					// Stop asking until the server's retry interval has passed: at least two
					// seconds, ten minutes when it gave none.
					wanted.remove(entry.key());
					baseMisses.remove(entry.key());
					misses.remove(entry.key());
					// For example, 500 ms becomes 2,000 ms, 0 becomes 600,000 ms, and 5,000 ms
					// stays.
					long retry = Math.max(2000L, entry.retryMillis() == 0 ? 600_000L : entry.retryMillis());
					retryAt.put(entry.key(), clock.getAsLong() + retry * 1_000_000L);
				}
				case UNCHANGED -> {
					// The cached copy is current.
					wanted.remove(entry.key());
					// The tile drawn from the cache stays in ready as it is.
					if(revalidating.remove(entry.key()) != null) unchangedAnswers.incrementAndGet();
				}
			}
		}
		resolveNanos.addAndGet(System.nanoTime() - start);
	}

	// === NETWORK THREAD ===

	public void onChanged(LodMessage.Changed changed) {
		if(changed.session() != session() || closed) return;
		for(TileKey key : changed.keys()) {
			// With its tile and any deferral gone, the next produce asks the server at once.
			ready.remove(key);
			retryAt.remove(key);
			notices.incrementAndGet();
			invalidate.accept(key);
		}
	}

	/** A one-line summary of the exchange's counters. */
	public String statusLine() {
		return String.format(Locale.ROOT,
				"LOD from the server: %d tiles, %.1f MiB, %d in flight, %d wanted, %d unavailable, %d changed, %d rebuilt on arrival, %d urgent, %d re-sent, %d unasked, %d bad heights; cache %d drawn, %d unchanged, %d replaced; decode %.2f ms/tile, %d looks translated",
				tilesReceived.get(), bytesReceived.get() / 1_048_576.0, inFlight.size(), wanted.size(),
				unavailable.get(), notices.get(), rebuiltAfterArrival.get(), urgentSent, resent,
				rejectedUnasked.get(), rejectedHeights.get(),
				fromCache.get(), unchangedAnswers.get(), replaced.get(),
				tilesReceived.get() == 0 ? 0.0 : resolveNanos.get() / 1e6 / tilesReceived.get(),
				translatedLooks());
	}

	private int translatedLooks() {
		synchronized(looks) {
			return translation.size();
		}
	}

	/** Milliseconds from opening to the first installed tile, or -1 if none has arrived. */
	public long firstTileMillis() {
		return firstTileNanos == 0 ? -1 : (firstTileNanos - openedNanos) / 1_000_000;
	}

	/** Tiles decoded and installed so far. */
	public long tilesReceived() {
		return tilesReceived.get();
	}

	/** An estimate of the payload bytes received so far. */
	public long bytesReceived() {
		return bytesReceived.get();
	}

	@Override
	public void close() {
		closed = true;
		// Queued batches may still run; the wait is at most 2 s.
		resolver.shutdown();
		try {
			resolver.awaitTermination(2, TimeUnit.SECONDS);
		} catch(InterruptedException interrupted) {
			Thread.currentThread().interrupt();
		}
		// A cache still opening sees closed and closes itself.
		synchronized(cacheLifecycle) {
			RemoteCache opened = cache;
			cache = null;
			if(opened != null) opened.close();
		}
		// Tell the server to drop the requests still outstanding.
		int session = session();
		if(session >= 0 && !inFlight.isEmpty()) {
			List<TileKey> keys = new ArrayList<>(inFlight.keySet());
			for(int from = 0; from < keys.size(); from += LodProtocol.MAX_KEYS_PER_MESSAGE)
				transport.accept(LodCodec.encode(new LodMessage.Cancel(session,
						keys.subList(from, Math.min(keys.size(), from + LodProtocol.MAX_KEYS_PER_MESSAGE)))));
		}
		inFlight.clear();
	}
}
