/*
 * Decides which refinement roles may apply, combining the pack bridge capability with readiness of
 * the pack and bridge hooks. The two boolean query methods simply forward to PackBridge.
 */
package dev.alrarex.render.refine;

import dev.alrarex.hooks.PackBridge;

/** Gates deciding which refinement roles may apply. */
public final class RefinementCapabilities {
	private RefinementCapabilities() {
	}

	public static boolean packBridge(boolean vitrail, boolean distantHorizons) {
		return PackBridge.allowed(vitrail, distantHorizons);
	}

	public static boolean refinement(boolean sodium, boolean vitrail, boolean distantHorizons) {
		return PackBridge.refinement(sodium, vitrail, distantHorizons);
	}

	/**
	 * Sodium terrain is always allowed; pack roles need the pack bridge and
	 * both hook sets applied.
	 */
	public static boolean roleAllowed(RefinementTarget role, boolean packCapability,
			boolean packHooksApplied, boolean bridgeHooksApplied) {
		// Wraps the fixed values in suppliers so both overloads share one decision.
		return roleAllowed(role, packCapability, () -> packHooksApplied, () -> bridgeHooksApplied);
	}

	public static boolean roleAllowed(RefinementTarget role, boolean packCapability,
			java.util.function.BooleanSupplier packHooksApplied,
			java.util.function.BooleanSupplier bridgeHooksApplied) {
		// Suppliers are called only after packCapability is true, and in order, so NONE and SODIUM
		// never query hook readiness.
		return switch (role) {
			case NONE -> false;
			case SODIUM -> true;
			case PACK_TERRAIN, PACK_TRANSLUCENT, PACK_LOD -> packCapability
					&& packHooksApplied.getAsBoolean() && bridgeHooksApplied.getAsBoolean();
		};
	}
}
