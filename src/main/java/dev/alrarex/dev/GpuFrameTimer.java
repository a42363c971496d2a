package dev.alrarex.dev;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.GpuQueryPool;
import com.mojang.renderpearl.api.device.GpuDevice;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.OptionalLong;

/**
 * Times each frame on the GPU with a timestamp query pool: begin writes query 2w of ring slot
 * w, end writes 2w+1. A ring of slots keeps several frames in flight, polled non-blocking:
 * resolved pairs record their duration, unresolved slots carry forward, and a begin that finds
 * every slot still pending is skipped and counted. Slots still pending at report time are
 * counted, not waited on.
 *
 * <p>What is measured: GPU time between the begin and end timestamps, converted from device
 * ticks to nanoseconds with the device's timestamp period.
 */
final class GpuFrameTimer implements AutoCloseable {

	/** Ring slots: up to 16 frames' worth of timestamp pairs in flight before a skip. */
	private static final int SLOTS = 16;

	private final GpuQueryPool pool;
	private final double nanosPerTick;
	private final boolean[] pending = new boolean[SLOTS];
	private final FrameTimes durations;
	/**
	 * writeSlot always equals (readSlot + pendingCount) % SLOTS.
	 */
	private int writeSlot;
	private int readSlot;
	private int pendingCount;
	private boolean open;
	private int skipped;
	private int invalid;

	private GpuFrameTimer(GpuQueryPool pool, double nanosPerTick, int expectedFrames) {
		this.pool = pool;
		this.nanosPerTick = nanosPerTick;
		this.durations = new FrameTimes(expectedFrames);
	}

	/** @return an armed timer; throws if the device reports no positive timestamp period. */
	static GpuFrameTimer create(int expectedFrames) {
		GpuDevice device = RenderSystem.getDevice();
		double period = device.getDeviceInfo().timestampPeriod();
		// Written as !(period > 0) so that NaN is rejected along with zero and negatives.
		if (!(period > 0.0)) throw new IllegalStateException("device reports timestampPeriod " +
				period);
		// Two queries per slot: 2w for begin and 2w+1 for end.
		return new GpuFrameTimer(device.createTimestampQueryPool(SLOTS * 2), period,
				expectedFrames);
	}

	/** Writes the frame's begin timestamp; a no-op while a frame is open, counted while full. */
	void begin() {
		// A second begin is ignored, so the open slot's begin timestamp is never overwritten.
		if (open) return;
		// When skipped, open stays false, so this frame's end() does nothing either.
		if (pendingCount == SLOTS) {
			skipped++;
			return;
		}
		RenderSystem.getDevice().createCommandEncoder().writeTimestamp(pool, writeSlot * 2);
		open = true;
	}

	/** Writes the frame's end timestamp; a no-op without a matching open begin. */
	void end() {
		if (!open) return;
		RenderSystem.getDevice().createCommandEncoder().writeTimestamp(pool, writeSlot * 2 + 1);
		open = false;
		// A slot becomes pending only once both timestamps are written.
		pending[writeSlot] = true;
		pendingCount++;
		writeSlot = (writeSlot + 1) % SLOTS;
	}

	/**
	 * Resolves pending slots in order, one query pair per slot, and stops at the first slot
	 * whose pair is not yet available.
	 */
	void poll() {
		while (pendingCount > 0) {
			OptionalLong[] values = pool.getValues(readSlot * 2, 2);
			// Slots resolve strictly in write order; a later pair that is already available waits
			// behind this one.
			if (values[0].isEmpty() || values[1].isEmpty()) return;
			long ticks = values[1].getAsLong() - values[0].getAsLong();
			// A non-positive difference is counted as invalid, but the slot is still freed.
			if (ticks > 0) {
				// Example: 250_000 ticks at 4.0 ns per tick gives 1_000_000 ns.
				durations.add(Math.round(ticks * nanosPerTick));
			} else {
				invalid++;
			}
			pending[readSlot] = false;
			pendingCount--;
			readSlot = (readSlot + 1) % SLOTS;
		}
	}

	/** @return how many timed slots still await resolution. */
	int pendingCount() {
		return pendingCount;
	}

	/**
	 * The "gpu" report section.
	 *
	 * @param method how the measurement is described in the report
	 */
	Map<String, Object> report(String method) {
		Map<String, Object> section = new LinkedHashMap<>();
		section.put("available", durations.size() > 0);
		section.put("method", method);
		section.put("timestampPeriodNs", nanosPerTick);
		section.put("samples", durations.size());
		section.put("skippedRingFull", skipped);
		section.put("invalidNonPositive", invalid);
		section.put("unresolvedAtEnd", pendingCount);
		if (durations.size() > 0) {
			FrameStats stats = FrameStats.of(durations.toArray());
			section.put("frameMs", stats.frameMsMap());
		} else {
			section.put("reason", "no timestamp pair became available");
		}
		return section;
	}

	@Override
	public void close() {
		pool.close();
	}
}
