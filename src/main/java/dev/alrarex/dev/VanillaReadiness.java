package dev.alrarex.dev;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

/**
 * The level's own readiness: every chunk within one less than the effective render distance
 * (a circle around the player's chunk) is loaded, and the level renderer has built its chunk
 * sections (hasRenderedAllSections).
 *
 * <p>The gate re-arms whenever the player's chunk changes or a chunk goes missing, so the
 * coverage has to hold again around wherever the player is.
 *
 * <p>Once all chunks are loaded, the gate waits a quiet second before trusting
 * hasRenderedAllSections, so the section builds that follow the loads have been queued
 * before the renderer's built flag is read.
 */
final class VanillaReadiness implements BenchReadiness {

	/** The readiness name. */
	static final String NAME = "vanilla";

	/** How long all chunks must have been loaded before the sections' built flag is read. */
	private static final long SCHEDULE_NANOS = 1_000_000_000L;

	/** The chunk center the gate is armed for, or the sentinel on the first check. */
	private int centerX = Integer.MIN_VALUE;
	/**
	 * MIN_VALUE can never be a real chunk here, so the first check always re-arms.
	 */
	private int centerZ = Integer.MIN_VALUE;
	private long allLoadedSince = -1;
	private boolean built;

	@Override
	public String name() {
		return NAME;
	}

	@Override
	public Status check() {
		Minecraft minecraft = Minecraft.getInstance();
		ClientLevel level = minecraft.level;
		LocalPlayer player = minecraft.player;
		if (level == null || player == null) {
			return Status.waiting("no level");
		}
		// Floor before the cast, then an arithmetic shift, so negative coordinates land in the
		// right chunk. x = -0.5 gives chunk -1, where a plain cast would give chunk 0.
		int centerChunkX = (int) Math.floor(player.getX()) >> 4;
		int centerChunkZ = (int) Math.floor(player.getZ()) >> 4;
		if (centerChunkX != centerX || centerChunkZ != centerZ) {
			centerX = centerChunkX;
			centerZ = centerChunkZ;
			allLoadedSince = -1;
			built = false;
		}
		// One less than the render distance, but at least 1; a render distance of 12 gives radius
		// 11.
		int radius = Math.max(1, minecraft.options.getEffectiveRenderDistance() - 1);
		int total = 0;
		int missing = 0;
		for (int dz = -radius; dz <= radius; dz++) {
			for (int dx = -radius; dx <= radius; dx++) {
				// Circle test. Radius 2 counts 13 chunks: the center, 4 at distance 1, 4 diagonal
				// and 4 at distance 2.
				if (dx * dx + dz * dz > radius * radius) continue;
				total++;
				if (!level.getChunkSource().hasChunk(centerChunkX + dx, centerChunkZ + dz)) missing++;
			}
		}
		if (missing > 0) {
			allLoadedSince = -1;
			built = false;
			return Status.waiting(missing + " of " + total + " chunks within " + radius +
					" not loaded");
		}
		long now = System.nanoTime();
		// The quiet second counts from the first check that found every chunk loaded.
		if (allLoadedSince < 0) allLoadedSince = now;
		if (!built) {
			// The quiet second: let the builds that follow the loads be queued before the
			// renderer's built flag can mean anything (see the class note).
			if (now - allLoadedSince < SCHEDULE_NANOS) {
				return Status.waiting(total + " chunks loaded, sections not yet queued");
			}
			if (!minecraft.levelRenderer.hasRenderedAllSections()) {
				return Status.waiting("chunk sections building");
			}
			// Latched until the center moves or a chunk goes missing.
			built = true;
		}
		return Status.ready(total + " chunks within " + radius + " loaded, sections built");
	}
}
