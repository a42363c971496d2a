package dev.alrarex.world;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;

/**
 * Collapses bursts of block changes into one chunk request per chunk.
 *
 * <p>Every reported block change marks its chunk dirty, and the buffered chunks are handed to the
 * intake at most once every {@link #FLUSH_TICKS} ticks, one request per chunk.
 */
public final class BlockChangeTracker {
	/**
	 * Flushing at most once every 20 ticks collapses a burst of block changes into a single
	 * request per chunk.
	 */
	private static final int FLUSH_TICKS = 20;

	private static final Set<Long> DIRTY = new HashSet<>();

	private static ClientLevel dirtyLevel;
	private static int ticks;
	private static long requested;

	private BlockChangeTracker() {}

	/** Remember that the chunk holding this block has changed. */
	public static void blockChanged(ClientLevel level, int blockX, int blockZ) {
		// Chunks buffered for another level are discarded, because their coordinates do not belong
		// to this one.
		if (level != dirtyLevel) {
			DIRTY.clear();
			dirtyLevel = level;
		}
		// The arithmetic shift rounds toward negative infinity, so block -1 falls in chunk -1 and
		// block 16 falls in chunk 1.
		DIRTY.add(ChunkPos.pack(blockX >> 4, blockZ >> 4));
	}

	/** Called every client tick; re-requests the buffered chunks every twenty ticks. */
	public static void tick(Minecraft game, ChunkIntake intake) {
		// The counter keeps running while nothing is dirty, so after a quiet spell the first
		// change is flushed on the next tick.
		if (++ticks < FLUSH_TICKS || DIRTY.isEmpty()) {
			return;
		}
		ticks = 0;

		ClientLevel level = game.level;
		if (level != null && level == dirtyLevel) {
			for (long packed : DIRTY) {
				intake.request(level, ChunkPos.getX(packed), ChunkPos.getZ(packed));
			}
			requested += DIRTY.size();
		}
		// The set is cleared even when the level is gone or has changed, so stale chunks are
		// dropped rather than requested.
		DIRTY.clear();
	}

	public static long requested() {
		return requested;
	}
}
