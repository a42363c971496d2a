package dev.alrarex.config;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * All LOD settings. Defaults for generation threads and GPU memory are computed from the
 * detected machine; everything else has a fixed default.
 *
 * <p>Each setting has a constant key (its name in changed-key sets and in
 * {@link #withKeysFrom}) and a {@code withX} setter returning a new record.
 */
public record LodConfig(
	boolean enabled,
	int radiusChunks,
	Quality quality,
	PackQuality packQuality,
	PackFarDetail packFarDetail,
	boolean useSavedChunks,
	boolean exactGeneration,
	int generationThreads,
	int gpuMemoryGiB,
	FogStrength distantFog,
	boolean antiAliasing,
	boolean rippleFilter,
	boolean chunkDissolve,
	boolean tintLevels,
	boolean horizonCulling,
	boolean debugOverlay,
	GenerationSpeed generationSpeed,
	boolean serverLods,
	ExactDistance exactDistance
) {

	/** The config schema version. */
	public static final int VERSION = 1;

	/** The GPU budget setting's bounds. */
	public static final int MIN_GPU_MEMORY_GIB = 1;
	public static final int MAX_GPU_MEMORY_GIB = 16;

	// each setting's key, also used in changed-key sets

	public static final String ENABLED = "enabled";
	/**
	 * Keys need not equal component names; for example, PACK_QUALITY is "shaderPackQuality".
	 * Changing a key's text changes what changedKeys reports and what withKeysFrom accepts.
	 */
	public static final String RADIUS = "radiusChunks";
	public static final String QUALITY = "quality";
	public static final String PACK_QUALITY = "shaderPackQuality";
	public static final String PACK_FAR_DETAIL = "shaderPackFarDetail";
	public static final String SAVED_CHUNKS = "useSavedChunks";
	public static final String EXACT_GENERATION = "exactGeneration";
	public static final String THREADS = "generationThreads";
	public static final String GPU_MEMORY = "gpuMemoryGiB";
	public static final String FOG = "distantFog";
	public static final String ANTI_ALIASING = "antiAliasing";
	public static final String RIPPLE_FILTER = "rippleFilter";
	public static final String CHUNK_DISSOLVE = "chunkDissolve";
	public static final String TINT_LEVELS = "tintLevels";
	public static final String HORIZON_CULLING = "horizonCulling";
	/**
	 * LodDebugEntry matches changed keys against this exact text, so renaming it must be done in
	 * both places.
	 */
	public static final String DEBUG_OVERLAY = "debugOverlay";
	public static final String GENERATION_SPEED = "generationSpeed";
	public static final String SERVER_LODS = "serverLods";
	public static final String EXACT_DISTANCE = "exactTerrainDistance";

	/** Every LOD setting's key, in field order. */
	public static final List<String> KEYS = List.of(
		ENABLED,
		RADIUS, QUALITY, PACK_QUALITY, PACK_FAR_DETAIL, SAVED_CHUNKS,
		EXACT_GENERATION, THREADS, GPU_MEMORY, FOG, ANTI_ALIASING,
		RIPPLE_FILTER, CHUNK_DISSOLVE, TINT_LEVELS, HORIZON_CULLING,
		DEBUG_OVERLAY, GENERATION_SPEED, SERVER_LODS, EXACT_DISTANCE
	);

	/**
	 * The defaults for this machine: thread count and GPU memory are derived from the
	 * hardware, every other setting has a fixed value.
	 */
	public static LodConfig defaults(Machine machine) {
		// Arguments are positional and must follow the record's component order.
		return new LodConfig(
			true,
			256,
			Quality.HIGH,
			PackQuality.SAME,
			PackFarDetail.BALANCED,
			true,
			true,
			defaultThreads(machine.cores()),
			defaultMemoryGiB(machine),
			FogStrength.NORMAL,
			false,
			false,
			false,
			false,
			true,
			false,
			GenerationSpeed.SMOOTH,
			true,
			ExactDistance.ALL
		);
	}

	/** Default engine GPU budget: half the machine's RAM, clamped to [{@value #MIN_GPU_MEMORY_GIB}, {@value #MAX_GPU_MEMORY_GIB}]; 8 if the RAM is unknown. */
	public static int defaultMemoryGiB(Machine machine) {
		// Unknown RAM is reported as zero or negative bytes. A machine with less than 1 GiB still
		// takes the clamp below and gets the minimum.
		if (machine.memoryBytes() <= 0) {
			return 8;
		}
		// For example, 16 GiB gives 8, 64 GiB is capped at 16, and 1 GiB halves to 0 and is raised
		// to 1.
		return Math.clamp(machine.memoryGiB() / 2, MIN_GPU_MEMORY_GIB, MAX_GPU_MEMORY_GIB);
	}

	/** Default generation threads: total cores minus 4, floored at 2 where the machine allows, capped at {@link #maxThreads}. */
	public static int defaultThreads(int cores) {
		// Math.clamp throws if min exceeds max, so the floor is lowered to the cap on one- and
		// two-core machines. The long subtraction cannot overflow. For example, 1 core gives 1, 4
		// cores give 2, 8 cores give 4 and 16 cores give 12.
		return Math.clamp(cores - 4L, Math.min(2, maxThreads(cores)), maxThreads(cores));
	}

	/** The largest generation pool: all cores but one, at least one thread. */
	public static int maxThreads(int cores) {
		// Zero or negative core counts still give one thread. For example, 1 core gives 1 and 8
		// cores give 7.
		return Math.max(1, cores - 1);
	}

	/** The bucket cell, in pixels, at the active quality (the pack quality when a shader pack is active). */
	public double detailPixels(boolean shaderPack) {
		// With a pack active and packQuality SAME, this is the same as without a pack. For
		// example, quality HIGH with pack ULTRA gives 0.5.
		return (shaderPack ? packQuality.resolve(quality) : quality).cellPixels();
	}

	/** The keys in which {@code other} differs from this config, in {@link #KEYS} order. */
	public Set<String> changedKeys(LodConfig other) {
		// LinkedHashSet keeps insertion order, and the checks below run in field order, so the
		// result follows KEYS order. Equal configs give an empty set.
		Set<String> changed = new LinkedHashSet<>();
		if (enabled != other.enabled) { changed.add(ENABLED); }
		if (radiusChunks != other.radiusChunks) { changed.add(RADIUS); }
		if (quality != other.quality) { changed.add(QUALITY); }
		if (packQuality != other.packQuality) { changed.add(PACK_QUALITY); }
		if (packFarDetail != other.packFarDetail) { changed.add(PACK_FAR_DETAIL); }
		if (useSavedChunks != other.useSavedChunks) { changed.add(SAVED_CHUNKS); }
		if (exactGeneration != other.exactGeneration) { changed.add(EXACT_GENERATION); }
		if (generationThreads != other.generationThreads) { changed.add(THREADS); }
		if (gpuMemoryGiB != other.gpuMemoryGiB) { changed.add(GPU_MEMORY); }
		if (distantFog != other.distantFog) { changed.add(FOG); }
		if (antiAliasing != other.antiAliasing) { changed.add(ANTI_ALIASING); }
		if (rippleFilter != other.rippleFilter) { changed.add(RIPPLE_FILTER); }
		if (chunkDissolve != other.chunkDissolve) { changed.add(CHUNK_DISSOLVE); }
		if (tintLevels != other.tintLevels) { changed.add(TINT_LEVELS); }
		if (horizonCulling != other.horizonCulling) { changed.add(HORIZON_CULLING); }
		if (debugOverlay != other.debugOverlay) { changed.add(DEBUG_OVERLAY); }
		if (generationSpeed != other.generationSpeed) { changed.add(GENERATION_SPEED); }
		if (serverLods != other.serverLods) { changed.add(SERVER_LODS); }
		if (exactDistance != other.exactDistance) { changed.add(EXACT_DISTANCE); }
		return changed;
	}

	/**
	 * This config with each of {@code keys}' fields taken from {@code source}. An unknown key
	 * throws rather than being silently ignored.
	 */
	public LodConfig withKeysFrom(LodConfig source, Set<String> keys) {
		// An empty key set returns this config unchanged. The result is built in a local, so a
		// throw on an unknown key leaves no partial change behind.
		LodConfig c = this;
		for (String key : keys) {
			// Case labels must be the compile-time key constants. A null key throws
			// NullPointerException before any case is tried.
			c = switch (key) {
				case ENABLED -> c.withEnabled(source.enabled);
				case RADIUS -> c.withRadiusChunks(source.radiusChunks);
				case QUALITY -> c.withQuality(source.quality);
				case PACK_QUALITY -> c.withPackQuality(source.packQuality);
				case PACK_FAR_DETAIL -> c.withPackFarDetail(source.packFarDetail);
				case SAVED_CHUNKS -> c.withUseSavedChunks(source.useSavedChunks);
				case EXACT_GENERATION -> c.withExactGeneration(source.exactGeneration);
				case THREADS -> c.withGenerationThreads(source.generationThreads);
				case GPU_MEMORY -> c.withGpuMemoryGiB(source.gpuMemoryGiB);
				case FOG -> c.withDistantFog(source.distantFog);
				case ANTI_ALIASING -> c.withAntiAliasing(source.antiAliasing);
				case RIPPLE_FILTER -> c.withRippleFilter(source.rippleFilter);
				case CHUNK_DISSOLVE -> c.withChunkDissolve(source.chunkDissolve);
				case TINT_LEVELS -> c.withTintLevels(source.tintLevels);
				case HORIZON_CULLING -> c.withHorizonCulling(source.horizonCulling);
				case DEBUG_OVERLAY -> c.withDebugOverlay(source.debugOverlay);
				case GENERATION_SPEED -> c.withGenerationSpeed(source.generationSpeed);
				case SERVER_LODS -> c.withServerLods(source.serverLods);
				case EXACT_DISTANCE -> c.withExactDistance(source.exactDistance);
				default -> throw new IllegalArgumentException("Unknown LOD setting " + key);
			};
		}
		return c;
	}

	/**
	 * Every setter copies all components and replaces one. A new component must also be added to
	 * each setter, defaults, KEYS, changedKeys and withKeysFrom.
	 */
	public LodConfig withEnabled(boolean v) {
		return new LodConfig(v, radiusChunks, quality, packQuality, packFarDetail, useSavedChunks, exactGeneration,
			generationThreads, gpuMemoryGiB, distantFog, antiAliasing, rippleFilter, chunkDissolve, tintLevels,
			horizonCulling, debugOverlay, generationSpeed, serverLods, exactDistance);
	}

	public LodConfig withRadiusChunks(int v) {
		return new LodConfig(enabled, v, quality, packQuality, packFarDetail, useSavedChunks, exactGeneration,
			generationThreads, gpuMemoryGiB, distantFog, antiAliasing, rippleFilter, chunkDissolve, tintLevels,
			horizonCulling, debugOverlay, generationSpeed, serverLods, exactDistance);
	}

	public LodConfig withQuality(Quality v) {
		return new LodConfig(enabled, radiusChunks, v, packQuality, packFarDetail, useSavedChunks, exactGeneration,
			generationThreads, gpuMemoryGiB, distantFog, antiAliasing, rippleFilter, chunkDissolve, tintLevels,
			horizonCulling, debugOverlay, generationSpeed, serverLods, exactDistance);
	}

	public LodConfig withPackQuality(PackQuality v) {
		return new LodConfig(enabled, radiusChunks, quality, v, packFarDetail, useSavedChunks, exactGeneration,
			generationThreads, gpuMemoryGiB, distantFog, antiAliasing, rippleFilter, chunkDissolve, tintLevels,
			horizonCulling, debugOverlay, generationSpeed, serverLods, exactDistance);
	}

	public LodConfig withPackFarDetail(PackFarDetail v) {
		return new LodConfig(enabled, radiusChunks, quality, packQuality, v, useSavedChunks, exactGeneration,
			generationThreads, gpuMemoryGiB, distantFog, antiAliasing, rippleFilter, chunkDissolve, tintLevels,
			horizonCulling, debugOverlay, generationSpeed, serverLods, exactDistance);
	}

	public LodConfig withUseSavedChunks(boolean v) {
		return new LodConfig(enabled, radiusChunks, quality, packQuality, packFarDetail, v, exactGeneration,
			generationThreads, gpuMemoryGiB, distantFog, antiAliasing, rippleFilter, chunkDissolve, tintLevels,
			horizonCulling, debugOverlay, generationSpeed, serverLods, exactDistance);
	}

	public LodConfig withExactGeneration(boolean v) {
		return new LodConfig(enabled, radiusChunks, quality, packQuality, packFarDetail, useSavedChunks, v,
			generationThreads, gpuMemoryGiB, distantFog, antiAliasing, rippleFilter, chunkDissolve, tintLevels,
			horizonCulling, debugOverlay, generationSpeed, serverLods, exactDistance);
	}

	public LodConfig withGenerationThreads(int v) {
		return new LodConfig(enabled, radiusChunks, quality, packQuality, packFarDetail, useSavedChunks, exactGeneration,
			v, gpuMemoryGiB, distantFog, antiAliasing, rippleFilter, chunkDissolve, tintLevels,
			horizonCulling, debugOverlay, generationSpeed, serverLods, exactDistance);
	}

	public LodConfig withGpuMemoryGiB(int v) {
		return new LodConfig(enabled, radiusChunks, quality, packQuality, packFarDetail, useSavedChunks, exactGeneration,
			generationThreads, v, distantFog, antiAliasing, rippleFilter, chunkDissolve, tintLevels,
			horizonCulling, debugOverlay, generationSpeed, serverLods, exactDistance);
	}

	public LodConfig withDistantFog(FogStrength v) {
		return new LodConfig(enabled, radiusChunks, quality, packQuality, packFarDetail, useSavedChunks, exactGeneration,
			generationThreads, gpuMemoryGiB, v, antiAliasing, rippleFilter, chunkDissolve, tintLevels,
			horizonCulling, debugOverlay, generationSpeed, serverLods, exactDistance);
	}

	public LodConfig withAntiAliasing(boolean v) {
		return new LodConfig(enabled, radiusChunks, quality, packQuality, packFarDetail, useSavedChunks, exactGeneration,
			generationThreads, gpuMemoryGiB, distantFog, v, rippleFilter, chunkDissolve, tintLevels,
			horizonCulling, debugOverlay, generationSpeed, serverLods, exactDistance);
	}

	public LodConfig withRippleFilter(boolean v) {
		return new LodConfig(enabled, radiusChunks, quality, packQuality, packFarDetail, useSavedChunks, exactGeneration,
			generationThreads, gpuMemoryGiB, distantFog, antiAliasing, v, chunkDissolve, tintLevels,
			horizonCulling, debugOverlay, generationSpeed, serverLods, exactDistance);
	}

	public LodConfig withChunkDissolve(boolean v) {
		return new LodConfig(enabled, radiusChunks, quality, packQuality, packFarDetail, useSavedChunks, exactGeneration,
			generationThreads, gpuMemoryGiB, distantFog, antiAliasing, rippleFilter, v, tintLevels,
			horizonCulling, debugOverlay, generationSpeed, serverLods, exactDistance);
	}

	public LodConfig withTintLevels(boolean v) {
		return new LodConfig(enabled, radiusChunks, quality, packQuality, packFarDetail, useSavedChunks, exactGeneration,
			generationThreads, gpuMemoryGiB, distantFog, antiAliasing, rippleFilter, chunkDissolve, v,
			horizonCulling, debugOverlay, generationSpeed, serverLods, exactDistance);
	}

	public LodConfig withHorizonCulling(boolean v) {
		return new LodConfig(enabled, radiusChunks, quality, packQuality, packFarDetail, useSavedChunks, exactGeneration,
			generationThreads, gpuMemoryGiB, distantFog, antiAliasing, rippleFilter, chunkDissolve, tintLevels,
			v, debugOverlay, generationSpeed, serverLods, exactDistance);
	}

	public LodConfig withDebugOverlay(boolean v) {
		return new LodConfig(enabled, radiusChunks, quality, packQuality, packFarDetail, useSavedChunks, exactGeneration,
			generationThreads, gpuMemoryGiB, distantFog, antiAliasing, rippleFilter, chunkDissolve, tintLevels,
			horizonCulling, v, generationSpeed, serverLods, exactDistance);
	}

	public LodConfig withServerLods(boolean v) {
		return new LodConfig(enabled, radiusChunks, quality, packQuality, packFarDetail, useSavedChunks, exactGeneration,
			generationThreads, gpuMemoryGiB, distantFog, antiAliasing, rippleFilter, chunkDissolve, tintLevels,
			horizonCulling, debugOverlay, generationSpeed, v, exactDistance);
	}

	public LodConfig withGenerationSpeed(GenerationSpeed v) {
		return new LodConfig(enabled, radiusChunks, quality, packQuality, packFarDetail, useSavedChunks, exactGeneration,
			generationThreads, gpuMemoryGiB, distantFog, antiAliasing, rippleFilter, chunkDissolve, tintLevels,
			horizonCulling, debugOverlay, v, serverLods, exactDistance);
	}

	public LodConfig withExactDistance(ExactDistance v) {
		return new LodConfig(enabled, radiusChunks, quality, packQuality, packFarDetail, useSavedChunks, exactGeneration,
			generationThreads, gpuMemoryGiB, distantFog, antiAliasing, rippleFilter, chunkDissolve, tintLevels,
			horizonCulling, debugOverlay, generationSpeed, serverLods, v);
	}

	/**
	 * The cell size shrinks as quality rises, from 4 pixels at LOW to 0.5 at ULTRA.
	 */
	public enum Quality {
		LOW(4.0),
		MEDIUM(2.0),
		HIGH(1.0),
		ULTRA(0.5);

		private final double cellPixels;

		Quality(double cellPixels) { this.cellPixels = cellPixels; }

		public double cellPixels() { return cellPixels; }

		/** Reverse of {@link #cellPixels}: the quality whose bucket cell is {@code pixels}, or
		 * null if none matches. */
		public static Quality ofCellPixels(double pixels) {
			for (Quality q : values()) {
				// Exact double comparison matches only these values. All of them are exactly
				// representable, but a computed 0.49 returns null.
				if (q.cellPixels == pixels) { return q; }
			}
			return null;
		}

		public String id() { return name().toLowerCase(java.util.Locale.ROOT); }
	}

	/** The quality used while a shader pack is active. SAME follows the quality setting. */
	public enum PackQuality {
		SAME, LOW, MEDIUM, HIGH, ULTRA;

		public Quality resolve(Quality withoutPack) {
			// This relies on every constant but SAME having the same name as a Quality constant. A
			// rename on either side makes valueOf throw IllegalArgumentException.
			return this == SAME ? withoutPack : Quality.valueOf(name());
		}

		public String id() { return name().toLowerCase(java.util.Locale.ROOT); }
	}

	/** Far detail while a shader pack is active: a scale factor and a distance in blocks. */
	public enum PackFarDetail {
		FULL(1.0, 0.0),
		BALANCED(2.0, 2048.0),
		LOW(2.0, 0.0);

		private final double factor;
		private final double distanceBlocks;

		PackFarDetail(double factor, double distanceBlocks) {
			this.factor = factor;
			this.distanceBlocks = distanceBlocks;
		}

		public double factor() { return factor; }

		public double distanceBlocks() { return distanceBlocks; }

		public String id() { return name().toLowerCase(java.util.Locale.ROOT); }
	}

	/** Distant-terrain fog: moves the fog start toward the end, or removes the fog. */
	public enum FogStrength {
		/** No distant fog. */
		OFF,
		/** Fog starts no nearer than halfway to its end. */
		LIGHT,
		/** The given fog distances unchanged. */
		NORMAL;

		// fog distances far beyond any view distance, used when the fog is off
		static final float OFF_START = 1.0e9f;
		/**
		 * The end is kept beyond the start so the fog range stays ordered while fog is off.
		 */
		static final float OFF_END = 2.0e9f;

		public float start(float start, float end) {
			return switch (this) {
				case OFF -> OFF_START;
				// LIGHT only ever moves the start farther out. For example, start 100 and end 400
				// give 200, while start 300 stays 300.
				case LIGHT -> Math.max(start, end * 0.5f);
				case NORMAL -> start;
			};
		}

		public float end(float start, float end) {
			// LIGHT and NORMAL both keep the given end.
			return this == OFF ? OFF_END : end;
		}

		public String id() { return name().toLowerCase(java.util.Locale.ROOT); }
	}

	/** How fast LODs are generated. */
	public enum GenerationSpeed {
		SMOOTH,
		FAST;

		public String id() { return name().toLowerCase(java.util.Locale.ROOT); }
	}

	/** The distance in blocks for exact terrain; {@link #ALL} means no limit. */
	public enum ExactDistance {
		BLOCKS_512(512),
		BLOCKS_1024(1024),
		BLOCKS_2048(2048),
		BLOCKS_4096(4096),
		BLOCKS_8192(8192),
		/**
		 * MAX_VALUE lets ALL pass any distance comparison without a special case.
		 */
		ALL(Integer.MAX_VALUE);

		private final int blocks;

		ExactDistance(int blocks) { this.blocks = blocks; }

		public int blocks() { return blocks; }

		/**
		 * ALL's id is "all", not its block count. The others use plain decimal, for example
		 * "2048".
		 */
		public String id() { return this == ALL ? "all" : Integer.toString(blocks); }

		/** Reverse of {@link #id}, ignoring case and surrounding whitespace, or null if none matches. */
		public static ExactDistance ofId(String id) {
			// A null id throws NullPointerException. For example, " 1024 " gives BLOCKS_1024 and
			// "ALL" gives ALL, but "2147483647" gives null.
			String text = id.trim().toLowerCase(java.util.Locale.ROOT);
			for (ExactDistance d : values()) {
				if (d.id().equals(text)) { return d; }
			}
			return null;
		}
	}
}
