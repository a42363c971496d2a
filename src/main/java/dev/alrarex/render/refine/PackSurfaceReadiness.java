package dev.alrarex.render.refine;

/** Per-frame check that all opaque draws came from one ready pack load. */
final class PackSurfaceReadiness {
	private String load;
	private boolean drew, refused;

	void beginFrame() { load = null; drew = refused = false; }

	void opaque(String generation, boolean terrain) {
		drew = true;
		// Refused on a non-terrain draw, a null generation, or a generation differing from the
		// first one, e.g. "a","a" stays valid, "a","b" refuses.
		if (!terrain || generation == null || load != null && !load.equals(generation)) refused = true;
		if (load == null) load = generation;
	}

	boolean ready(java.util.function.Predicate<String> currentPackReady) {
		// A frame without opaque draws is never ready.
		return drew && !refused && load != null && currentPackReady.test(load);
	}
}
