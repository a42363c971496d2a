package dev.alrarex.config;

import dev.alrarex.client.LodClient;
import dev.alrarex.mixin.DebugScreenEntriesAccessor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.debug.DebugScreenDisplayer;
import net.minecraft.client.gui.components.debug.DebugScreenEntry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jspecify.annotations.Nullable;

/**
 * The LOD engine's state as its own section of the debug screen. The lines are rebuilt at
 * most every 250ms and reused in between.
 */
public final class LodDebugEntry implements DebugScreenEntry {

	public static final Identifier ID = Identifier.fromNamespaceAndPath("alrarex", "lod");

	/**
	 * 250 ms in nanoseconds.
	 */
	private static final long REFRESH_NANOS = 250_000_000L;

	private final List<String> lines = new ArrayList<>();
	private boolean filled;
	private long refreshedAt;

	private LodDebugEntry() {}

	/** Registers the entry. */
	public static void install() {
		DebugScreenEntriesAccessor.macosVoxel$register(ID, new LodDebugEntry());
		// rebuild the debug screen's entry list as soon as the overlay setting changes
		ConfigStore.get().addListener((previous, current, changed) -> {
			// This literal must equal LodConfig.DEBUG_OVERLAY.
			if (changed.contains("debugOverlay")) {
				// The list is rebuilt only when the overlay setting changed, not on every config
				// change.
				Minecraft.getInstance().debugEntries.rebuildCurrentList();
			}
		});
	}

	/** Whether the debug overlay setting is on. */
	public static boolean shown() {
		return ConfigStore.get().current().debugOverlay();
	}

	@Override
	public void display(DebugScreenDisplayer displayer, @Nullable Level level,
		@Nullable LevelChunk clientChunk, @Nullable LevelChunk serverChunk) {
		long now = System.nanoTime();
		// nanoTime can have any origin, even a negative one, so a zero refreshedAt cannot mean
		// "never filled". The filled flag forces the first build. The subtraction stays correct if
		// nanoTime wraps.
		if (!filled || now - refreshedAt >= REFRESH_NANOS) {
			filled = true;
			refreshedAt = now;
			// The same list is reused across refreshes, so it is cleared first to drop the
			// previous lines.
			lines.clear();
			LodClient.debugLines(lines);
		}
		// Between refreshes, the same cached lines are shown again.
		displayer.addToGroup(ID, lines);
	}

	/** Allowed even with reduced debug info. */
	@Override
	public boolean isAllowed(boolean reducedDebugInfo) {
		// The section shows regardless of reducedDebugInfo.
		return true;
	}
}
