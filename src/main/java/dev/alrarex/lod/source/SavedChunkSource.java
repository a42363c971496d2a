package dev.alrarex.lod.source;

import dev.alrarex.VoxelCommon;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.SharedConstants;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;
import net.minecraft.world.level.chunk.storage.SimpleRegionStorage;

/**
 * Reads saved chunks from region storage. Chunks from older data versions are upgraded to the running version before
 * they are parsed; chunks from newer versions are skipped. The counters are safe to update from parallel reads.
 */
public final class SavedChunkSource {
	private final SimpleRegionStorage storage;
	private final LevelHeightAccessor heights;
	private final PalettedContainerFactory containers;
	private final BlockColors colors;
	private final CompoundTag dataFixContext;
	private final int dataVersion = SharedConstants.getCurrentVersion().dataVersion().version();

	private final LongAdder upgraded = new LongAdder();
	private final LongAdder missing = new LongAdder();
	private final LongAdder skipped = new LongAdder();
	private final AtomicLong failed = new AtomicLong();

	private final DimensionRules rules;

	SavedChunkSource(SimpleRegionStorage storage, LevelHeightAccessor heights, PalettedContainerFactory containers, BlockColors colors, DimensionRules rules, CompoundTag dataFixContext) {
		this.rules = rules;
		// A private copy, so later changes to the caller's tag never reach this source. Each
		// upgrade copies it again, so parallel reads never share one context tag.
		this.dataFixContext = dataFixContext.copy();
		this.storage = storage;
		this.heights = heights;
		this.containers = containers;
		this.colors = colors;
	}

	/** Opens the chunk storage of a loaded level. */
	public static SavedChunkSource forLevel(ServerLevel level, BlockColors colors) {
		return new SavedChunkSource(level.getChunkSource().chunkMap, level, level.palettedContainerFactory(), colors,
				DimensionRules.of(level.dimensionType()), ChunkMap.getChunkDataFixContextTag(level.dimension(),
				level.getChunkSource().getGenerator().getTypeNameForDataFixer()));
	}

	/**
	 * Reads and scans one chunk on the worker. Missing, skipped and failed chunks give an empty optional; failures are
	 * counted here rather than left to the caller.
	 */
	public CompletableFuture<Optional<ChunkColumns>> read(int chunkX, int chunkZ, long generation, Executor worker) {
		// The storage future may complete on another thread. Parsing and scanning are moved onto
		// the worker, and all counters are updated there.
		return storage.read(new ChunkPos(chunkX, chunkZ)).thenApplyAsync(tag -> {
			if (tag.isEmpty()) {
				missing.increment();
				return Optional.empty();
			}
			return parse(tag.get(), generation);
		}, worker);
	}

	/** Reads and <b>parses</b> one chunk's NBT on the worker thread; no scanning. Only chunks at full status are returned;
		a missing chunk, a skipped chunk or any parse/upgrade failure gives an empty optional, and failures are counted
		through the shared failure counter. */
	CompletableFuture<Optional<SerializableChunkData>> readParsed(int chunkX, int chunkZ, Executor worker) {
		// Needs full status, not features status. A missing chunk gives an empty optional here
		// without counting it in missing().
		return storage.read(new ChunkPos(chunkX, chunkZ)).thenApplyAsync(tag -> tag.flatMap(nbt -> parseData(nbt,
			net.minecraft.world.level.chunk.status.ChunkStatus.FULL)), worker);
	}

	LevelHeightAccessor heights() {
		return heights;
	}

	public DimensionRules rules() {
		return rules;
	}

	private Optional<ChunkColumns> parse(CompoundTag tag, long generation) {
		// Scanning only needs features status, so it accepts chunks that are not yet full.
		Optional<SerializableChunkData> data = parseData(tag, net.minecraft.world.level.chunk.status.ChunkStatus.FEATURES);
		try {
			return data.map(chunk -> ChunkSnapshots.fromSaved(chunk, heights, rules, colors, generation));
		} catch (RuntimeException error) {
			recordFailure("scanning", tag, error);
			return Optional.empty();
		}
	}

	private Optional<SerializableChunkData> parseData(CompoundTag tag, net.minecraft.world.level.chunk.status.ChunkStatus minimum) {
		try {
			// A tag without a data version reads as -1. It then counts as older and goes through
			// the upgrade.
			int version = NbtUtils.getDataVersion(tag, -1);
			if (version > dataVersion) {
				// From a newer game we cannot interpret correctly; never downgrade it.
				skipped.increment();
				return Optional.empty();
			}
			// Work on a copy so the caller's tag is left untouched.
			tag = tag.copy();
			if (version < dataVersion) {
				// A fresh copy of the context for every upgrade.
				tag = storage.upgradeChunkTag(tag, -1, dataFixContext.copy(), dataVersion);
				upgraded.increment();
			}
			// Checked on the upgraded tag, so the status is read in the running version's format.
			if (!SerializableChunkData.getChunkStatusFromTag(tag).isOrAfter(minimum)) {
				skipped.increment(); // not at the required status yet
				return Optional.empty();
			}
			// A null parse result becomes empty without touching any counter.
			return Optional.ofNullable(SerializableChunkData.parse(heights, containers, tag));
		} catch (RuntimeException error) {
			// The tag here is the local copy. If the upgrade threw, it is the pre-upgrade copy, so
			// the logged version is the stored one.
			recordFailure("parsing/upgrading", tag, error);
			return Optional.empty();
		}
	}

	/** Logs the first failure at warn and counts the rest into {@link #failed()}, so there is one warning per run. */
	private void recordFailure(String stage, CompoundTag tag, RuntimeException error) {
		// getAndIncrement returns the previous value, so exactly one thread sees 0 and logs. An
		// AtomicLong is used because a LongAdder cannot give that.
		if (failed.getAndIncrement() == 0) {
			VoxelCommon.LOGGER.warn("Saved-chunk import failed while {} chunk [{}, {}] (data version {}); further failures are counted in the import summary",
				stage, tag.getIntOr("xPos", 0), tag.getIntOr("zPos", 0), NbtUtils.getDataVersion(tag, -1), error);
		}
	}

	public long upgraded() {
		return upgraded.sum();
	}

	public long missing() {
		return missing.sum();
	}

	/** Too new for this game, or not yet at the required status. */
	public long skipped() {
		return skipped.sum();
	}

	/** Chunks whose parsing, upgrading or scan threw. */
	public long failed() {
		return failed.get();
	}
}
