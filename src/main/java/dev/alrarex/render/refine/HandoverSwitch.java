package dev.alrarex.render.refine;

/**
 * Latched self-disablement of the refined overlay pass. The latch is reset by
 * a new pack epoch or a new world.
 *
 * <p>The flag is volatile because it is set and read from different threads.</p>
 */
final class HandoverSwitch {
	private volatile boolean disabled;
	// The first epoch seen is a baseline, never a reset.
	private int seenPackEpoch;
	private boolean epochKnown;

	boolean disabled() { return disabled; }

	/** @return {@code true} only for the edge that disables the pass. */
	boolean disable() { boolean first = !disabled; disabled = true; return first; }

	/**
	 * A changed pack epoch re-enables refinement. The first call only records
	 * the baseline. @return {@code true} when the edge actually re-enabled.
	 */
	boolean packEpoch(int epoch) {
		// The first epoch only records a baseline, even when the pass is disabled.
		if (!epochKnown) { epochKnown = true; seenPackEpoch = epoch; return false; }
		if (epoch == seenPackEpoch) return false;
		seenPackEpoch = epoch;
		return reset();
	}

	/** A new world re-enables refinement. @return whether it actually re-enabled. */
	boolean newWorld() { return reset(); }

	/** @return {@code true} only for the edge that re-enables the pass. */
	private boolean reset() { boolean was = disabled; disabled = false; return was; }

	/** Device loss is rethrown, never swallowed. */
	static void rethrowDeviceLoss(RuntimeException error) {
		// Only device loss is rethrown; any other error returns normally.
		if (error instanceof com.mojang.renderpearl.api.device.GpuDeviceLossException loss) throw loss;
	}
}
