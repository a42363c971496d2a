package dev.alrarex.world;

import dev.alrarex.VoxelClient;
import dev.alrarex.client.FrameCosts;
import dev.alrarex.lod.source.BlockColors;
import dev.alrarex.lod.source.ChunkColumns;
import dev.alrarex.lod.source.ChunkSnapshots;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * Turns requested chunks into {@link ChunkColumns} on cooperative ticks.
 *
 * <p>Snapshots are taken on the main thread in small slices per tick, limited by a time budget, so
 * a large batch of requests is spread over many ticks instead of stalling one.
 *
 * <p>Meshing is not done here. Results are either handed to the listener or queued; the caller
 * drains {@link #poll()}.
 */
public final class ChunkIntake implements AutoCloseable {
	/** Main-thread snapshot budget per tick. */
	private static final long TICK_BUDGET_NANOS = 1_000_000;

	/** Soft bound on the ready queue; beyond it the oldest results are dropped. */
	private static final int MAX_QUEUED = 8192;

	private static final int LOG_INTERVAL_TICKS = 200;

	/** A request tagged with the generation at queue time, so stale entries are skipped cheaply. */
	private record Request(long key, long generation) {}

	/**
	 * The same chunk may be queued several times. Only the entry whose generation matches the
	 * generations map is snapshotted.
	 */
	private final Deque<Request> pending = new ArrayDeque<>();
	/** Latest requested generation per chunk key. */
	private final Map<Long, Long> generations = new HashMap<>();
	private final ConcurrentLinkedQueue<ChunkColumns> ready = new ConcurrentLinkedQueue<>();
	private final AtomicInteger readyCount = new AtomicInteger();

	/** Monotonic id for requests; never reset, so ids stay unique across level changes. */
	private final AtomicLong generationCounter = new AtomicLong();
	/** First generation of the current level epoch. */
	private volatile long levelStartGeneration;
	private volatile ResourceKey<Level> dimension;

	/** When set, results are delivered here instead of queued for polling. */
	private volatile Consumer<ChunkColumns> listener;

	private ClientLevel activeLevel;
	private BlockColors colors;
	private Function<ClientLevel, BlockColors> colorSource = level -> BlockColors.create();
	private boolean disabled;

	// Diagnostics.
	private long snapshots;
	private long snapshotNanos;
	private long maxSnapshotNanos;
	private long staleRequests;
	private long droppedQueued;
	private long loggedSnapshots;

	private int ticks;

	/** Request a freshly loaded chunk. */
	public void onLoad(ClientLevel level, LevelChunk chunk) {
		request(level, chunk.getPos().x(), chunk.getPos().z());
	}

	/** Forget a chunk and invalidate its pending work. */
	public void onUnload(ClientLevel level, LevelChunk chunk) {
		if (activeLevel != level) {
			return;
		}
		long key = chunk.getPos().pack();
		// Removing the generation makes every pending entry for this chunk stale, so snapshotOne
		// skips it.
		generations.remove(key);
	}

	/** Request a chunk. A later request for the same chunk supersedes the earlier one. */
	public void request(ClientLevel level, int chunkX, int chunkZ) {
		if (disabled) {
			return;
		}
		// Switching level clears all earlier work before this request is queued.
		if (activeLevel != level) {
			changeLevel(level);
		}
		long key = ChunkPos.pack(chunkX, chunkZ);
		// Ids come from the shared counter, so every request in this epoch is greater than
		// levelStartGeneration.
		long generation = generationCounter.incrementAndGet();
		generations.put(key, generation);
		pending.addLast(new Request(key, generation));
	}

	/**
	 * Cooperative work for one game tick: snapshot pending chunks until the budget runs out, then
	 * log once per interval.
	 */
	public void tick(Minecraft game) {
		if (disabled) {
			return;
		}

		// Reset all state whenever the client's level instance changes.
		if (activeLevel != game.level) {
			changeLevel(game.level);
		}

		if (activeLevel != null) {
			try {
				// If the source returns null, pending work is kept, and the source is asked again
				// on the next tick.
				if (colors == null) {
					colors = colorSource.apply(activeLevel);
				}

				if (colors != null && !pending.isEmpty()) {
					long start = System.nanoTime();
					// The budget is checked before each snapshot. At least one request runs per
					// tick, and one slow chunk can run past the 1 ms budget.
					while (!pending.isEmpty() && System.nanoTime() - start < TICK_BUDGET_NANOS) {
						Request request = pending.removeFirst();
						snapshotOne(request);
					}
					FrameCosts.intake(System.nanoTime() - start);
				}
			} catch (RuntimeException error) {
				// A bad chunk must never take the game down with it. Disable the feature and keep
				// the game intact.
				VoxelClient.LOGGER.error("Chunk intake disabled after an unexpected error", error);
				// Disabling is permanent. After this, request and tick return early, and
				// changeLevel drops all queued state.
				disabled = true;
				changeLevel(null);
				return;
			}
		}

		// Logging only happens when snapshots has grown since the last log, so it is nonzero here
		// and the mean's division is defined.
		if (++ticks % LOG_INTERVAL_TICKS == 0 && activeLevel != null && snapshots != loggedSnapshots) {
			loggedSnapshots = snapshots;
			VoxelClient.LOGGER.info(
					"Chunk intake: pending={}, queued={}, snapshots={}, mean={} us, max={} us, stale={}, droppedQueued={}",
					pending.size(),
					readyCount.get(),
					snapshots,
					String.format("%.1f", snapshotNanos / 1000.0 / snapshots),
					String.format("%.1f", maxSnapshotNanos / 1000.0),
					staleRequests,
					droppedQueued
			);
		}
	}

	/** Snapshot one chunk on the main thread, skipping superseded or unloaded requests. */
	private void snapshotOne(Request request) {
		Long current = generations.get(request.key);
		// The comparison unboxes current against the primitive generation, so it compares values
		// rather than references.
		if (current == null || current != request.generation) {
			staleRequests++;
			return;
		}
		LevelChunk chunk = activeLevel.getChunkSource()
				.getChunk(ChunkPos.getX(request.key), ChunkPos.getZ(request.key), ChunkStatus.FULL, false);
		if (chunk == null) {
			// Unloaded between request and snapshot.
			staleRequests++;
			return;
		}

		long start = System.nanoTime();
		ChunkColumns columns = ChunkSnapshots.fromChunk(chunk, colors, activeLevel.getLightEngine(), request.generation);
		long elapsed = System.nanoTime() - start;
		snapshots++;
		snapshotNanos += elapsed;
		maxSnapshotNanos = Math.max(maxSnapshotNanos, elapsed);

		publish(columns);
	}

	private void publish(ChunkColumns columns) {
		// The volatile field is read once, so a concurrent setListener cannot split the null check
		// from the call.
		Consumer<ChunkColumns> consumer = listener;
		if (consumer != null) {
			// The consumer owns the drop policy.
			consumer.accept(columns);
			return;
		}
		ready.add(columns);
		// The separate counter stands in for ConcurrentLinkedQueue.size, which walks the whole
		// queue. The 8193rd result evicts the oldest, which keeps 8192.
		if (readyCount.incrementAndGet() > MAX_QUEUED) {
			// The consumer has stalled: shed the oldest result.
			if (ready.poll() != null) {
				readyCount.decrementAndGet();
				droppedQueued++;
			}
		}
	}

	/** Take one queued result, or null. */
	public ChunkColumns poll() {
		ChunkColumns columns = ready.poll();
		if (columns != null) {
			readyCount.decrementAndGet();
		}
		return columns;
	}

	public int pending() {
		return pending.size();
	}

	public int queued() {
		return readyCount.get();
	}

	/** First generation of the current level epoch; results from before it are stale. */
	public long levelStartGeneration() {
		return levelStartGeneration;
	}

	public ResourceKey<Level> dimension() {
		return dimension;
	}

	/** Deliver results directly instead of queueing them. The listener owns back-pressure. */
	public void setListener(Consumer<ChunkColumns> listener) {
		this.listener = listener;
	}

	/** Shared palette cache. */
	public BlockColors colors() {
		return colors;
	}

	/** The active cache, but only while it belongs to {@code level} (colors are per-level). */
	public BlockColors colors(ClientLevel level) {
		return activeLevel == level ? colors : null;
	}

	public void setColorSource(Function<ClientLevel, BlockColors> source) {
		colorSource = source;
	}

	/** Drop the palette cache so the next tick rebuilds it. */
	public void refreshColors() {
		colors = null;
	}

	private void changeLevel(ClientLevel level) {
		activeLevel = level;
		pending.clear();
		generations.clear();
		// Clearing this stops a poller from receiving results built for the previous level.
		ready.clear();
		readyCount.set(0);
		colors = null;
		dimension = level == null ? null : level.dimension();
		// This starts a new epoch. Every generation issued afterwards is greater than this value.
		levelStartGeneration = generationCounter.incrementAndGet();
	}

	@Override
	public void close() {
		changeLevel(null);
	}

}
