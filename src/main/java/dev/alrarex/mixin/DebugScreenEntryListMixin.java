/*
 * Each time the enabled debug entry list is rebuilt, adds LodDebugEntry.ID to it, as long as the
 * overlay is visible and LodDebugEntry.shown() is true.
 */
package dev.alrarex.mixin;

import dev.alrarex.config.LodDebugEntry;

import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.components.debug.DebugScreenEntryList;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds the LOD overlay entry while the debug overlay is visible and the entry is to be shown.
 */
@Mixin(DebugScreenEntryList.class)
public abstract class DebugScreenEntryListMixin {
	@Shadow
	@Final
	private List<Identifier> currentlyEnabled;

	@Shadow
	private boolean isOverlayVisible;

	@Inject(method = "rebuildCurrentList", at = @At("TAIL"))
	private void macosVoxel$addLodLines(CallbackInfo callback) {
		// The contains check keeps the identifier from being added twice when the rebuilt list
		// already holds it.
		if (this.isOverlayVisible
				&& !this.currentlyEnabled.contains(LodDebugEntry.ID)
				&& LodDebugEntry.shown()) {
			this.currentlyEnabled.add(LodDebugEntry.ID);
			// Sorting after the add puts the whole list in Identifier's natural order, instead of
			// leaving the new entry at the end.
			this.currentlyEnabled.sort(Comparator.naturalOrder());
		}
	}
}
