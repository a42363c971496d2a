package dev.alrarex.lod.stream;

import dev.alrarex.lod.BeaconBeam;
import dev.alrarex.lod.BeaconBeams;
import dev.alrarex.lod.ColumnTile;
import dev.alrarex.lod.TileKey;
import dev.alrarex.lod.TileSource;
import dev.alrarex.lod.store.CacheWriteRejectedException;
import dev.alrarex.lod.store.StoredTile;
import dev.alrarex.lod.store.TileStore;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.BiConsumer;
import java.util.function.LongSupplier;
import java.util.function.UnaryOperator;

/**
 * Everything about getting tiles from the producers into the store: the producer chain, composite
 * building from children, change tracking, the per-tile generation clock, write-back, and a small
 * cache of producer tiles shared across sibling builds.
 *
 * <p>"Outdated" means an ancestor tile exists but is built from children that have since changed
 * or arrived. Outdatedness heals with a rebuild of the ancestor, either on demand or once its
 * children have been quiet long enough (see {@link #dueRebuilds}).
 *
 * <p>The pruner clears idle bookkeeping: generations nobody could still be building against
 * (see {@link #prune}) and known parts baselines ({@link #pendingParts}).
 */
final class ProductionChain
{
	/** In-memory cap for producer base tiles shared across sibling builds. */
	private static final int NOISE_CACHE_TILES = 64;

	/** What a newly registered parts baseline means for the tile already stored under the key. */
	enum Registration
	{
		/** Matches the known baseline — trusted, nothing to do. */
		UNCHANGED,
		/** Differs from the known baseline — invalidated and queued for rebuild. */
		INVALIDATED,
		/** No baseline known yet — check the store later. */
		NEEDS_CHECK
	}

	/**
	 * Per-ancestor outdatedness. It exists from the first child change until a current write-back
	 * removes it.
	 */
	private static final class Outdated
	{
		/**
		 * Count of changes since the entry was created. A build compares the value it read before
		 * gathering children against the value at write-back.
		 */
		long version;
		/** Last child change/completion seen — drives {@link #dueRebuilds}. */
		long lastNanos;
		/** First child change of the current episode — bounds the rebuild delay. */
		long sinceNanos;
	}

	private final TileStore store;
	private final List<TileProducer> producers;
	private final TileCombiner combiner;
	private final Generations generations;
	private final LongSupplier clock;
	/** Baseline sizes for the level-dependent rebuild timings. */
	private final long quietBaseNanos;
	private final long maxDelayBaseNanos;
	private final BiConsumer<String, Throwable> failureReporter;

	private final Object generationLock = new Object();

	private final ConcurrentHashMap<TileKey, Outdated> outdated = new ConcurrentHashMap<>();
	private final ConcurrentLinkedQueue<TileKey> finalizedChildren = new ConcurrentLinkedQueue<>();
	private final Set<TileKey> changed = ConcurrentHashMap.newKeySet();
	/** The latest baseline registered for each key. */
	private final ConcurrentHashMap<TileKey, long[]> registeredParts = new ConcurrentHashMap<>();
	/** Baselines known to match the stored tiles — the registration-time skip test. */
	private final ConcurrentHashMap<TileKey, long[]> knownParts = new ConcurrentHashMap<>();
	/** Serialises {@link #prune} against itself: both the pending snapshots and {@link #partsCursor} are single-actor state. */
	private final Object pruneLock = new Object();
	/** Keys visited earlier this sweep, so it's a full pass over the parts map. */
	private final KeyCursor<TileKey, long[]> partsCursor;
	/** Generation entries from the last sweep batch, forgotten on a later prune once the build
	 *  slot they were taken in has drained. */
	private List<Map.Entry<TileKey, Long>> pendingForget = List.of();
	private List<SeenParts> pendingParts = List.of();
	/** The build slot that was active when the pending batch was taken. */
	private int pendingSlot;
	/** Builds in flight per slot — see {@link #tracked}. */
	private final AtomicInteger[] activeBuilds = {new AtomicInteger(), new AtomicInteger()};
	/** Even/odd, advanced whenever a sweep batch is taken so builds rotate between slots. */
	private volatile int buildEpoch;
	/** Producer bases for sibling composition; entries are immutable once published. */
	private final Map<TileKey, ColumnTile> producerTiles = new LinkedHashMap<>(16, 0.75F, true)
	{
		@Override
		protected boolean removeEldestEntry(Map.Entry<TileKey, ColumnTile> eldest)
		{
			// Beyond 64 entries, the least recently accessed base is evicted.
			return size() > NOISE_CACHE_TILES;
		}
	};

	final LongAdder prunedGenerations = new LongAdder();
	final LongAdder prunedParts = new LongAdder();
	final LongAdder cacheHits = new LongAdder();
	final LongAdder cacheMisses = new LongAdder();
	final LongAdder produced = new LongAdder();
	final LongAdder supplied = new LongAdder();
	final LongAdder combined = new LongAdder();
	final LongAdder provisional = new LongAdder();
	final LongAdder finalized = new LongAdder();
	final LongAdder invalidations = new LongAdder();
	/** Checks that found the baseline unchanged. */
	final LongAdder unchangedParts = new LongAdder();
	/** Checks on keys with no store entry at all. */
	final LongAdder checkedAbsent = new LongAdder();
	/** Keys whose offered baseline ever differed from the known one. */
	private final Set<TileKey> partsInvalidatedKeys = ConcurrentHashMap.newKeySet();
	/** Keys whose baseline differed from a stored nonzero one — real source changes. */
	final LongAdder storedPartsDiffered = new LongAdder();
	final LongAdder[] hitsByLevel = adders();
	final LongAdder[] producedByLevel = adders();
	final LongAdder[] suppliedByLevel = adders();
	final LongAdder[] combinedByLevel = adders();
	/** Wall-clock nanos spent producing, per level. */
	final LongAdder[] produceNanosByLevel = adders();
	/** Per-thread CPU nanos spent inside producers, per level — the work, net of scheduling wait. */
	final LongAdder[] produceCpuNanosByLevel = adders();
	private static final ThreadMXBean THREADS = ManagementFactory.getThreadMXBean();
	/**
	 * Checked once. Without support, the CPU adders are never fed.
	 */
	private static final boolean CPU_TIME = THREADS.isCurrentThreadCpuTimeSupported();

	/** Producer latency, on the producing worker threads. */
	final LatencyRecorder produceTimes = new LatencyRecorder(4096);
	/** Combine latency. */
	final LatencyRecorder combineTimes = new LatencyRecorder(1024);

	ProductionChain(
		TileStore store,
		List<TileProducer> producers,
		TileCombiner combiner,
		Generations generations,
		LongSupplier clock,
		long quietBaseNanos,
		long maxDelayBaseNanos,
		BiConsumer<String, Throwable> failureReporter
	)
	{
		this.store = store;
		// The list is copied once and iterated without locking; List.copyOf also rejects null
		// producers.
		this.producers = List.copyOf(producers);
		this.combiner = combiner;
		this.generations = generations;
		this.clock = clock;
		this.quietBaseNanos = quietBaseNanos;
		this.maxDelayBaseNanos = maxDelayBaseNanos;
		this.partsCursor = new KeyCursor<>(knownParts);
		this.failureReporter = failureReporter;
	}

	/**
	 * The fast path's read: stored tile if present and not changed, otherwise a tracked build.
	 * Stale hits are put on the idle rebuild clock.
	 */
	ColumnTile obtain(TileKey key, long generation)
	{
		// Parts are captured before the store read, so a miss builds with the baseline registered
		// at that moment.
		long[] parts = this.registeredParts.getOrDefault(key, StoredTile.NO_PARTS);
		// A changed key is stale by definition — skips the read, valid or not.
		StoredTile stored = this.changed.contains(key) ? null : this.store.read(key).orElse(null);
		if (stored != null) {
			this.cacheHits.increment();
			this.hitsByLevel[key.level()].increment();
			// Records the stored baseline if none is known yet.
			this.knownParts.putIfAbsent(key, stored.parts());
			if (stored.stale()) {
				this.provisional.increment();
				// A stale read nothing folds into only reaches the rebuilds through here — put it
				// on the idle clock.
				synchronized (this.generationLock) {
					ensureOutdated(key, this.clock.getAsLong());
				}
			}
			return restamp(stored.tile(), key, generation);
		}

		this.cacheMisses.increment();

		return this.tracked(key, generation, false, parts);
	}

	/** Deep rebuild: outdated or changed children are rebuilt first. */
	ColumnTile rebuild(TileKey key, long generation)
	{
		return this.tracked(key, generation, true, this.registeredParts.getOrDefault(key, StoredTile.NO_PARTS));
	}

	/** Covers the whole build (producers included) with a build slot, so generations it may use
	 *  aren't forgotten mid-flight. A build landing mid-swap scores in whichever slot it claimed. */
	private ColumnTile tracked(TileKey key, long generation, boolean deep, long[] parts)
	{
		while (true) {
			// A build claims the slot of the current epoch parity before doing any work. The
			// pruner forgets a swept batch only after the slot that was current when the batch was
			// taken has dropped to zero.
			int slot = this.buildEpoch & 1;

			this.activeBuilds[slot].incrementAndGet();

			// Recheck after the increment. If the epoch moved between the read and the increment,
			// this build would count in a slot the pruner may already be draining or may already
			// have seen empty, and the generations it uses could be forgotten mid-build.
			if ((this.buildEpoch & 1) == slot) {
				try {
					return this.build(key, generation, deep, true, parts);
				}
				finally {
					this.activeBuilds[slot].decrementAndGet();
				}
			}

			// The swap landed between the read and the increment: retry in the current slot.
			this.activeBuilds[slot].decrementAndGet();
		}
	}

	/** Source data behind {@code key} changed: future reads rebuild and its ancestors become
	 *  outdated. */
	void invalidate(TileKey key)
	{
		synchronized (this.generationLock) {
			this.invalidateLocked(key);
		}
	}

	/** A worker published the baseline it scanned for {@code key} — the registration-time
	 *  recheck. */
	Registration registerParts(TileKey key, long[] parts)
	{
		// Owned copy: pruneParts compares this exact array by reference.
		long[] offered = parts.clone();

		this.registeredParts.put(key, offered);

		// No baseline known yet: the caller has to check the store.
		long[] known = this.knownParts.get(key);

		return known == null ? Registration.NEEDS_CHECK : this.settle(key, offered, known);
	}

	/** Reads the stored baseline for {@code key} and settles the registered one against it. */
	void check(TileKey key)
	{
		Optional<long[]> read = this.store.readParts(key);

		if (read.isEmpty()) {
			this.checkedAbsent.increment();
		}

		long[] stored = read.orElse(StoredTile.NO_PARTS);
		// A baseline already known decides; the read only fills in unknown keys.
		long[] known = this.knownParts.putIfAbsent(key, stored);

		long[] offered = this.registeredParts.get(key);

		if (offered != null) {
			this.settle(key, offered, known != null ? known : stored);
		}
	}

	/** Stores a tile supplied from outside the producer chain under a new generation and marks
	 *  its ancestors outdated. */
	void supply(ColumnTile tile, long[] parts)
	{
		TileKey key = tile.key();
		this.store.prepareWrite(tile);
		this.store.awaitWriteCapacity();

		synchronized (this.generationLock) {
			// The bump comes before the write, so the supplied tile gets a fresh generation and
			// any build of the old one returns NOT_CURRENT.
			this.generations.bump(key);
			this.store.write(restamp(tile, key, this.generations.current(key)), false, parts);
			this.changed.remove(key);
			this.outdated.remove(key);
			this.knownParts.put(key, parts);
			long now = this.clock.getAsLong();

			for (TileKey ancestor = key.parent(); ancestor != null; ancestor = ancestor.parent()) {
				this.markOutdated(ancestor, now);
			}
		}

		this.supplied.increment();
		this.suppliedByLevel[key.level()].increment();
	}

	private Registration settle(TileKey key, long[] offered, long[] known)
	{
		if (!differs(offered, known)) {
			this.unchangedParts.increment();
			return Registration.UNCHANGED;
		}

		// Set.add runs first, so storedPartsDiffered counts each key at most once. A known
		// baseline of all zeros is not counted as a stored change.
		if (this.partsInvalidatedKeys.add(key) && hasNonZero(known)) {
			this.storedPartsDiffered.increment();
		}

		synchronized (this.generationLock) {
			this.invalidateLocked(key);
			// This must follow invalidateLocked, which resets the known baseline to NO_PARTS. The
			// offered baseline then becomes the known one, and the same offer repeated later
			// settles as UNCHANGED.
			this.knownParts.put(key, offered);
		}

		return Registration.INVALIDATED;
	}

	/** {@code true} when any nonzero entry of {@code offered} is missing from or contradicted by
	 *  {@code known}; zero entries don't count. */
	static boolean differs(long[] offered, long[] known)
	{
		// Only nonzero offered entries are compared. Offered {5, 0, 7} against known {5, 9}
		// differs because index 2 is past the known array. Offered {5, 0} against known {5, 3}
		// does not differ.
		for (int i = 0; i < offered.length; i++) {
			if (offered[i] == 0L) {
				continue;
			}

			if (i >= known.length || known[i] != offered[i]) {
				return true;
			}
		}

		return false;
	}

	private void invalidateLocked(TileKey key)
	{
		this.invalidations.increment();
		this.changed.add(key);

		try {
			this.store.delete(key);
		}
		catch (CacheWriteRejectedException ignored) {
			// The key stays in changed, so no read trusts the stored tile anyway.
		}

		// The known baseline becomes NO_PARTS, so the next registration with any nonzero part
		// differs and invalidates again, until some later call puts a newer baseline.
		this.knownParts.put(key, StoredTile.NO_PARTS);
		long now = this.clock.getAsLong();

		for (TileKey ancestor = key.parent(); ancestor != null; ancestor = ancestor.parent()) {
			this.markOutdated(ancestor, now);
		}

		// The cached producer base is the changed tile's old content, so the rebuild asks again.
		synchronized (this.producerTiles) {
			this.producerTiles.remove(key);
		}

		// New generation, so builds already in flight can't write back.
		this.generations.bump(key);
	}

	/** Marks an ancestor outdated (and its stored tile stale) and counts one more change under it. */
	private void markOutdated(TileKey key, long now)
	{
		Outdated state = this.outdated.get(key);

		// Only the first change of an episode sets sinceNanos and marks the stored tile stale.
		// Later changes just bump the version and the quiet clock.
		if (state == null) {
			state = new Outdated();
			state.sinceNanos = now;
			this.outdated.put(key, state);
			this.store.markStale(key);
		}

		state.version++;
		state.lastNanos = now;
	}

	/** Puts {@code key} on the idle rebuild clock unless it is already outdated. */
	private void ensureOutdated(TileKey key, long now)
	{
		if (this.outdated.containsKey(key)) {
			return;
		}

		Outdated state = new Outdated();
		// Starts at 1 so a build that read version 0 before this entry existed writes stale.
		state.version = 1;
		state.lastNanos = now;
		state.sinceNanos = now;
		this.outdated.put(key, state);
	}

	/**
	 * Builds a leaf from the producers, or a composite from its four children with the producer
	 * tile filling missing quadrants, and writes the result back.
	 */
	private ColumnTile build(TileKey key, long generation, boolean deep, boolean requested, long[] parts)
	{
		// Leaves, and every level when there is no combiner, come straight from the producers.
		if (key.level() == 0 || this.combiner == null) {
			return this.produce(key, generation, requested, parts);
		}

		// Version read before the children: a change after this makes the write-back stale.
		long version = 0;

		synchronized (this.generationLock) {
			Outdated pending = this.outdated.get(key);

			if (pending != null) {
				version = pending.version;

				// Deep builds restart the max-delay window.
				if (deep) {
					pending.sinceNanos = this.clock.getAsLong();
				}
			}
		}

		ColumnTile[] children = new ColumnTile[4];
		boolean pendingInputs = false;
		int available = 0;

		for (int quadrant = 0; quadrant < 4; quadrant++) {
			TileKey child = key.child(quadrant);
			boolean pendingChild = this.outdated.containsKey(child) || this.changed.contains(child);

			ColumnTile image;

			if (pendingChild && deep) {
				// Deep builds rebuild outdated or changed children first.
				image = child.level() == 0
					? this.produce(child, this.generations.current(child), false,
						this.registeredParts.getOrDefault(child, StoredTile.NO_PARTS))
					: this.build(child, this.generations.current(child), true, false, StoredTile.NO_PARTS);

				if (image == null) {
					pendingInputs = true;
				}
			} else {
				StoredTile stored = this.store.read(child).orElse(null);

				if (stored != null) {
					image = stored.tile();

					if (stored.stale() || pendingChild) {
						pendingInputs = true;

						// A stale child read here goes on the idle clock.
						if (stored.stale()) {
							synchronized (this.generationLock) {
								this.ensureOutdated(child, this.clock.getAsLong());
							}
						}
					}
				} else if (child.level() == 0) {
					// A missing leaf is produced only when it is changed or has a nonzero
					// registered baseline. Otherwise the quadrant stays empty for the producer
					// base.
					if (this.changed.contains(child) || this.hasExactParts(child)) {
						image = this.produce(child, this.generations.current(child), false,
							this.registeredParts.getOrDefault(child, StoredTile.NO_PARTS));

						if (image == null) {
							pendingInputs = true;
						}
					} else {
						image = null;

						if (pendingChild) {
							pendingInputs = true;
						}
					}
				} else {
					// Empty children don't forbid a composite.
					image = null;

					if (pendingChild) {
						pendingInputs = true;
					}
				}
			}

			children[quadrant] = image;

			if (image != null) {
				available++;
			}
		}

		ColumnTile result;

		if (available == 4) {
			result = this.combine(key, children, generation);
		} else {
			// Missing children: the producer tile fills their quadrants, or stands alone when no
			// child exists.
			ColumnTile producer = this.producerTile(key, generation);

			// Nothing to compose from and no producer accepted the key: no write, and the caller
			// gets null.
			if (producer == null && available == 0) {
				return null;
			}

			if (available == 0) {
				result = producer;
			} else {
				ColumnTile composite = this.combine(key, children, generation);

				// Producer base under the missing quadrants, child detail elsewhere.
				result = producer == null ? composite : overlay(composite, producer, children, generation);
			}
		}

		// Composites are written without a parts baseline, so knownParts is left unchanged for
		// this key.
		Written persisted = this.writeBack(result, generation, pendingInputs, version, StoredTile.NO_PARTS);

		if (persisted == Written.STALE) {
			this.provisional.increment();
		}

		// Only a rebuild of a key that was outdated when the build started counts as a
		// finalization.
		if (persisted == Written.CURRENT && version != 0) {
			this.finalized.increment();

			// Composites finalized as inputs of another build are reported to the finalizer.
			if (!requested) {
				this.finalizedChildren.add(key);
			}
		}

		return result;
	}

	/** {@code key} has a registered baseline with at least one nonzero part. */
	private boolean hasExactParts(TileKey key)
	{
		long[] parts = this.registeredParts.get(key);

		return parts != null && hasNonZero(parts);
	}

	private static boolean hasNonZero(long[] parts)
	{
		for (long part : parts) {
			if (part != 0L) {
				return true;
			}
		}

		return false;
	}

	private ColumnTile combine(TileKey key, ColumnTile[] children, long generation)
	{
		long start = System.nanoTime();
		ColumnTile tile = restamp(this.combiner.combine(key, children, generation), key, generation);
		this.combineTimes.record(System.nanoTime() - start);
		this.combined.increment();
		this.combinedByLevel[key.level()].increment();

		return tile;
	}

	/** Runs the first accepting producer, reusing one cached base across sibling builds. */
	private ColumnTile producerTile(TileKey key, long generation)
	{
		ColumnTile tile;

		// The map is access-ordered, so even get reorders entries and must hold the same lock as
		// put.
		synchronized (this.producerTiles) {
			tile = this.producerTiles.get(key);
		}

		if (tile != null) {
			return restamp(tile, key, generation);
		}

		tile = this.runProducers(key, generation);

		if (tile == null) {
			return null;
		}

		// A cached tile already carries the generation of the build that produced it. Later hits
		// are restamped on the way out.
		synchronized (this.producerTiles) {
			this.producerTiles.put(key, tile);
		}

		return tile;
	}

	/**
	 * A leaf miss runs the first producer that accepts the key and writes the result back.
	 * {@code requested} marks a tile a client actually asked for: only such a tile, when current
	 * and not noise, marks its ancestors outdated.
	 */
	private ColumnTile produce(TileKey key, long generation, boolean requested, long[] parts)
	{
		ColumnTile tile = this.runProducers(key, generation);

		if (tile == null) {
			return null;
		}

		// NOT_STORED and STALE both count as current here. Only a moved generation keeps ancestors
		// from being marked.
		boolean current = this.writeBack(tile, generation, false, 0, parts) != Written.NOT_CURRENT;

		if (requested && current && tile.source() != TileSource.NOISE) {
			synchronized (this.generationLock) {
				long now = this.clock.getAsLong();

				for (TileKey ancestor = key.parent(); ancestor != null; ancestor = ancestor.parent())
					this.markOutdated(ancestor, now);
			}
		}

		return tile;
	}

	private ColumnTile runProducers(TileKey key, long generation)
	{
		for (TileProducer producer : this.producers) {
			long start = System.nanoTime();
			// CPU time is read on the producing thread before and after, so it excludes time spent
			// waiting to run.
			long cpuStart = CPU_TIME ? THREADS.getCurrentThreadCpuTime() : 0;
			ColumnTile tile;

			try {
				tile = producer.produce(key, generation);
			}
			catch (RuntimeException e) {
				this.failureReporter.accept("LOD producer " + producer.getClass().getName() + " failed for " + key, e);
				continue;
			}

			if (tile == null) {
				continue;
			}

			long nanos = System.nanoTime() - start;
			this.produceTimes.record(nanos);
			this.produced.increment();
			this.producedByLevel[key.level()].increment();
			this.produceNanosByLevel[key.level()].add(nanos);

			if (CPU_TIME) {
				this.produceCpuNanosByLevel[key.level()].add(THREADS.getCurrentThreadCpuTime() - cpuStart);
			}

			return restamp(tile, key, generation);
		}

		return null;
	}

	/**
	 * Writes under the generation lock: a write check without the lock loses to an invalidation
	 * landing between check and write.
	 */
	private Written writeBack(ColumnTile tile, long generation, boolean pendingInputs, long version, long[] parts)
	{
		TileKey key = tile.key();

		// Cheap early exit; rechecked under the lock.
		if (this.generations.current(key) != generation) {
			return Written.NOT_CURRENT;
		}

		// Prepared and throttled before taking the lock, so a full backlog never blocks while
		// holding it.
		this.store.prepareWrite(tile);
		this.store.awaitWriteCapacity();

		synchronized (this.generationLock) {
			if (this.generations.current(key) != generation) {
				return Written.NOT_CURRENT;
			}

			Outdated pending = this.outdated.get(key);
			// Stale if an input was stale or the key changed since the build read its version.
			boolean stale = pendingInputs || (pending != null && pending.version != version);

			try {
				this.store.write(tile, stale, parts);
			}
			catch (CacheWriteRejectedException rejected) {
				// Rejected: forget the baseline so the next check reads the store again.
				this.knownParts.remove(key);

				return Written.NOT_STORED;
			}

			if (stale) {
				this.ensureOutdated(key, this.clock.getAsLong());
			} else {
				this.outdated.remove(key);
			}

			this.changed.remove(key);

			// After the write: the registration check compares against these parts.
			if (parts.length > 0) {
				this.knownParts.put(key, parts);
			}

			return stale ? Written.STALE : Written.CURRENT;
		}
	}

	/** Outcome of a write-back; only STALE and CURRENT were stored. */
	private enum Written
	{
		/** Generation moved on while producing. */
		NOT_CURRENT,
		/** The store rejected the write. */
		NOT_STORED,
		/** Persisted, but a child that fed it was itself outdated (or the key changed before the
		 * write landed). */
		STALE,
		/** Persisted and no change was observed while this tile was being assembled. */
		CURRENT
	}

	/**
	 * Lays the producer tile under a partial composite: quadrants whose child is missing are
	 * copied from {@code noise}, the rest keeps the composite's detail.
	 */
	static ColumnTile overlay(ColumnTile detail, ColumnTile noise, ColumnTile[] children, long generation)
	{
		// Every array is cloned so filling quadrants from noise never writes into the composite
		// tile the combiner returned.
		short[] surface = detail.surfaceArray().clone();
		short[] water = detail.waterArray().clone();
		int[] surfaceColor = detail.surfaceColorArray().clone();
		int[] waterColor = detail.waterColorArray().clone();
		byte[] material = detail.materialArray().clone();
		byte[] light = detail.lightArray().clone();
		ColumnTile.Runs runs = null;

		if (detail.runs() != null || noise.runs() != null) {
			// Missing optional layers get neutral defaults.
			ColumnTile.Runs source = detail.runs() != null ? detail.runs() : ColumnTile.Runs.allOneRun();
			int half = 32;
			// The predicate reads a column index as z * 64 + x over 64 x 64 columns. Bit 0 is set
			// for x >= 32 and bit 1 for z >= 32. For example, index 2080 (z 32, x 32) maps to
			// quadrant 3, and its middles come from noise only when children[3] is null.
			ColumnTile.Middles middles = ColumnTile.Middles.select(
				ColumnTile.CELLS,
				detail.middles(),
				noise.middles(),
				index -> children[(index % ColumnTile.SIZE >= half ? 1 : 0)
					| (index / ColumnTile.SIZE >= half ? 2 : 0)] == null
			);
			runs = new ColumnTile.Runs(
				source.bottom().clone(),
				source.ground().clone(),
				source.groundColor().clone(),
				source.groundMaterial().clone(),
				source.groundLight().clone(),
				middles
			);
		}

		ColumnTile.Runs noiseRuns = noise.runs() != null
			? noise.runs()
			: runs == null ? null : ColumnTile.Runs.allOneRun();
		ColumnTile.Walls walls = null;

		if (detail.walls() != null || noise.walls() != null) {
			walls = detail.walls() != null ? detail.walls().copy() : ColumnTile.Walls.empty();
		}

		ColumnTile.Walls noiseWalls = noise.walls() != null
			? noise.walls()
			: walls == null ? null : ColumnTile.Walls.empty();
		ColumnTile.Tops tops = null;

		if (detail.tops() != null || noise.tops() != null) {
			tops = detail.tops() != null
				? new ColumnTile.Tops(
					detail.tops().color().clone(),
					detail.tops().material().clone()
				)
				: ColumnTile.Tops.empty();
		}

		ColumnTile.Tops noiseTops = noise.tops() != null
			? noise.tops()
			: tops == null ? null : ColumnTile.Tops.empty();
		ColumnTile.Ceiling ceiling = null;

		if (detail.ceiling() != null || noise.ceiling() != null) {
			ColumnTile.Ceiling source = detail.ceiling() != null ? detail.ceiling() : ColumnTile.Ceiling.empty();
			ceiling = new ColumnTile.Ceiling(
				source.y().clone(),
				source.color().clone(),
				source.material().clone(),
				source.light().clone()
			);
		}

		ColumnTile.Ceiling noiseCeiling = noise.ceiling() != null
			? noise.ceiling()
			: ceiling == null ? null : ColumnTile.Ceiling.empty();
		int half = 32;

		for (int quadrant = 0; quadrant < 4; quadrant++) {
			if (children[quadrant] != null) {
				continue;
			}

			// Quadrant bits match the child order used in build: bit 0 selects the x half and bit
			// 1 the z half. Each row copies only the 32 columns of that half.
			int x0 = quadrant & 1;
			int z0 = (quadrant >> 1) & 1;

			for (int z = z0 * half, stop = z + half; z < stop; z++) {
				int from = ColumnTile.index(x0 * half, z);
				System.arraycopy(noise.surfaceArray(), from, surface, from, half);
				System.arraycopy(noise.waterArray(), from, water, from, half);
				System.arraycopy(noise.surfaceColorArray(), from, surfaceColor, from, half);
				System.arraycopy(noise.waterColorArray(), from, waterColor, from, half);
				System.arraycopy(noise.materialArray(), from, material, from, half);
				System.arraycopy(noise.lightArray(), from, light, from, half);

				if (runs != null) {
					System.arraycopy(noiseRuns.bottom(), from, runs.bottom(), from, half);
					System.arraycopy(noiseRuns.ground(), from, runs.ground(), from, half);
					System.arraycopy(noiseRuns.groundColor(), from, runs.groundColor(), from, half);
					System.arraycopy(noiseRuns.groundMaterial(), from, runs.groundMaterial(), from, half);
					System.arraycopy(noiseRuns.groundLight(), from, runs.groundLight(), from, half);
				}

				if (walls != null) {
					walls.copyRange(noiseWalls, from, from, half);
				}

				if (tops != null) {
					System.arraycopy(noiseTops.color(), from, tops.color(), from, half);
					System.arraycopy(noiseTops.material(), from, tops.material(), from, half);
				}

				if (ceiling != null) {
					System.arraycopy(noiseCeiling.y(), from, ceiling.y(), from, half);
					System.arraycopy(noiseCeiling.color(), from, ceiling.color(), from, half);
					System.arraycopy(noiseCeiling.material(), from, ceiling.material(), from, half);
					System.arraycopy(noiseCeiling.light(), from, ceiling.light(), from, half);
				}
			}
		}

		// An overlay that leaves no ceiling entries drops the layer instead of storing an empty
		// one.
		if (ceiling != null && ceiling.count() == 0) {
			ceiling = null;
		}

		// A tile built from two different sources is reported as MIXED.
		TileSource source = detail.source() == noise.source() ? detail.source() : TileSource.MIXED;

		// Tops are kept only alongside runs and only when some entry exists.
		if (tops != null && (runs == null || tops.count() == 0)) {
			tops = null;
		}

		// Beams from the base fill only the quadrants whose child is missing.
		return new ColumnTile(
			detail.key(),
			Math.min(detail.minY(), noise.minY()),
			surface,
			water,
			surfaceColor,
			waterColor,
			material,
			light,
			runs,
			walls,
			tops,
			overlayBeams(detail, noise, children),
			ceiling,
			source,
			generation
		);
	}

	static BeaconBeams overlayBeams(ColumnTile detail, ColumnTile noise, ColumnTile[] children)
	{
		// No base beams: nothing to fill in.
		if (noise.beams().isEmpty()) {
			return detail.beams();
		}

		TileKey key = detail.key();
		// Beams are placed in block coordinates, so the half is taken from the key's block size
		// rather than the 32-column split used for the arrays.
		int half = key.sizeBlocks() / 2;
		List<BeaconBeam> missing = new ArrayList<>();

		for (BeaconBeam beam : noise.beams()) {
			int quadrant = (beam.x() - key.minBlockX() >= half ? 1 : 0) | (beam.z() - key.minBlockZ() >= half ? 2 : 0);

			if (children[quadrant] == null) {
				missing.add(beam);
			}
		}

		return missing.isEmpty() ? detail.beams() : BeaconBeams.union(detail.beams(), BeaconBeams.of(missing));
	}

	private static LongAdder[] adders()
	{
		// One counter per level, so key levels must stay within 0 to 9 or the per-level increments
		// throw.
		LongAdder[] adders = new LongAdder[10];

		for (int i = 0; i < adders.length; i++) {
			adders[i] = new LongAdder();
		}

		return adders;
	}

	/** Checks the tile's key and stamps it with {@code generation}. */
	static ColumnTile restamp(ColumnTile tile, TileKey key, long generation)
	{
		// A producer or combiner returning a tile for another key is a hard error, not a miss.
		if (!tile.key().equals(key)) {
			throw new IllegalStateException("Got tile " + tile.key() + " for " + key);
		}

		// The same instance comes back when the generation already matches.
		return tile.generation() == generation ? tile : new ColumnTile(
			key,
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
			generation
		);
	}

	/** One visited key with the known and registered baselines seen, compared by reference on
	 *  the next pass to tell whether either has changed since. */
	private record SeenParts(TileKey key, long[] known, long[] registered)
	{
	}

	/** Forgets the idle, unchanged parts baselines seen on the previous pass, then records the
	 *  next slice of {@link #partsCursor} for the following pass to judge. */
	private int pruneParts(int budget, UnaryOperator<List<TileKey>> idleOnly)
	{
		int removed = 0;

		// Two-pass pruning: a baseline is forgotten only if neither map replaced it between the
		// pass that saw it and this one, which the reference checks below confirm.
		if (!this.pendingParts.isEmpty()) {
			List<SeenParts> seen = this.pendingParts;
			// Cleared before anything can throw: a poisoned pending list must never stick.
			this.pendingParts = List.of();
			List<TileKey> candidates = new ArrayList<>(seen.size());

			for (SeenParts entry : seen) {
				candidates.add(entry.key());
			}

			// Filtered outside the lock: a predicate may consult store-side state.
			Set<TileKey> forgettable = new HashSet<>(idleOnly.apply(candidates));

			synchronized (this.generationLock) {
				for (SeenParts entry : seen) {
					TileKey key = entry.key();

					// `remove(key, seen)` instead of `remove(key)`: a baseline replaced while
					// pending must survive.
					if (forgettable.contains(key) && !this.changed.contains(key)
						&& this.registeredParts.get(key) == entry.registered()
						&& this.knownParts.remove(key, entry.known())) {
						removed++;
					}
				}
			}

			this.prunedParts.add(removed);
		}

		// Remember this slice's unchanged keys for the next pass to judge.
		List<SeenParts> batch = new ArrayList<>();

		for (Map.Entry<TileKey, long[]> entry : this.partsCursor.next(budget)) {
			TileKey key = entry.getKey();

			// Changed keys are never offered for forgetting; their baseline has to survive until a
			// write settles them.
			if (!this.changed.contains(key)) {
				batch.add(new SeenParts(key, entry.getValue(), this.registeredParts.get(key)));
			}
		}

		this.pendingParts = batch.isEmpty() ? List.of() : batch;

		return removed;
	}

	/** One pruning step over parts baselines and generations; returns the entries removed. */
	int prune(int budget, UnaryOperator<List<TileKey>> idleOnly)
	{
		synchronized (this.pruneLock) {
			return this.pruneParts(budget, idleOnly) + this.pruneGenerations(budget, idleOnly);
		}
	}

	private int pruneGenerations(int budget, UnaryOperator<List<TileKey>> idleOnly)
	{
		if (!this.pendingForget.isEmpty()) {
			// Builds from the slot the batch was taken in may still use these generations.
			if (this.activeBuilds[this.pendingSlot].get() != 0) {
				return 0;
			}

			List<Map.Entry<TileKey, Long>> observed = this.pendingForget;
			this.pendingForget = List.of();
			List<TileKey> candidates = new ArrayList<>(observed.size());

			for (Map.Entry<TileKey, Long> entry : observed) {
				candidates.add(entry.getKey());
			}

			// Filtered outside the lock: a predicate may consult store-side state.
			Set<TileKey> forgettable = new HashSet<>(idleOnly.apply(candidates));
			int pruned = 0;

			synchronized (this.generationLock) {
				for (Map.Entry<TileKey, Long> entry : observed) {
					TileKey key = entry.getKey();
					// Changed or outdated keys keep their generation.
					if (forgettable.contains(key) && !this.changed.contains(key)
						&& !this.outdated.containsKey(key) && this.generations.forget(key, entry.getValue())) {
						pruned++;
					}
				}
			}

			this.prunedGenerations.add(pruned);

			return pruned;
		}

		// The other slot must have drained before it becomes the current one again.
		if (this.activeBuilds[this.buildEpoch + 1 & 1].get() != 0) {
			return 0;
		}

		List<Map.Entry<TileKey, Long>> batch = this.generations.nextSweepBatch(budget);

		if (batch.isEmpty()) {
			return 0;
		}

		// Take the batch under the current slot, then move new builds to the other slot.
		this.pendingForget = batch;
		// The batch belongs to the slot that was current while it was read. Builds already running
		// there may hold these generations. The epoch flip below sends every new build to the
		// other slot, so the old one can only drain.
		this.pendingSlot = this.buildEpoch & 1;
		this.buildEpoch++;

		return 0;
	}

	int trackedGenerations()
	{
		return this.generations.size();
	}

	int trackedParts()
	{
		return this.knownParts.size();
	}

	int outdatedCount()
	{
		return this.outdated.size();
	}

	/** Keys whose offered baseline ever differed from the known one (growth diagnostic). */
	int partsInvalidatedKeys()
	{
		return this.partsInvalidatedKeys.size();
	}

	/** Drains the composites finalized while being built as inputs of another build. */
	List<TileKey> drainFinalizedChildren()
	{
		List<TileKey> keys = new ArrayList<>();
		TileKey key;

		// Polls until empty. Keys added during the drain may be returned now or on the next call.
		while ((key = this.finalizedChildren.poll()) != null) {
			keys.add(key);
		}

		return keys;
	}

	/** Bumps {@code key}'s generation and returns the new one. */
	long renew(TileKey key)
	{
		synchronized (this.generationLock) {
			this.generations.bump(key);

			return this.generations.current(key);
		}
	}

	/** Outdated keys at {@code level} or above. */
	int outdatedAtOrAbove(int level)
	{
		int count = 0;

		synchronized (this.generationLock) {
			// Same lock as every writer of outdated, so the count is not taken across a
			// half-applied invalidation.
			for (TileKey key : this.outdated.keySet()) {
				if (key.level() >= level) {
					count++;
				}
			}
		}

		return count;
	}

	/** Keys whose quiet period or maximum delay has elapsed: due for a rebuild. */
	List<TileKey> dueRebuilds(long now)
	{
		List<TileKey> due = new ArrayList<>();

		for (Map.Entry<TileKey, Outdated> entry : this.outdated.entrySet()) {
			// Higher levels wait longer, doubling per level above the first.
			int shift = Math.max(0, entry.getKey().level() - 1);
			Outdated state = entry.getValue();

			// Each threshold doubles per level above 1. With a 500 ms quiet base, levels 0 and 1
			// wait 500 ms, level 2 waits 1 s and level 3 waits 2 s. The max-delay bound fires even
			// while children keep changing, because sinceNanos is not moved by later changes.
			if (now - state.lastNanos >= this.quietBaseNanos << shift ||
				now - state.sinceNanos >= this.maxDelayBaseNanos << shift) {
				due.add(entry.getKey());
			}
		}

		return due;
	}

	boolean isOutdated(TileKey key)
	{
		return this.outdated.containsKey(key);
	}
}
