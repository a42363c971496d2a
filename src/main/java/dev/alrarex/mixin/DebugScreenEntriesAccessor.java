/*
 * Lets code outside DebugScreenEntries call its register method to add a DebugScreenEntry under an
 * Identifier; the body below throws only when the invoker is not applied.
 */
package dev.alrarex.mixin;

import net.minecraft.client.gui.components.debug.DebugScreenEntries;
import net.minecraft.client.gui.components.debug.DebugScreenEntry;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/// Opens the vanilla registry for the local F3 overlay entry.
@Mixin(DebugScreenEntries.class)
public interface DebugScreenEntriesAccessor {
	@Invoker("register")
	static Identifier macosVoxel$register(Identifier id, DebugScreenEntry entry) {
		throw new AssertionError("mixin not applied");
	}
}
