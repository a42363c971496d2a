package dev.alrarex.client;

import dev.alrarex.VoxelClient;
import dev.alrarex.client.observed.ObservedCacheLimit;
import dev.alrarex.client.observed.ObservedStore;
import dev.alrarex.client.observed.ObservedWorld;
import dev.alrarex.lod.ColumnTile;
import dev.alrarex.lod.TileKey;
import dev.alrarex.lod.store.LookLog;
import dev.alrarex.lod.store.LookLogStore;
import dev.alrarex.lod.store.StoredTile;
import dev.alrarex.lod.store.TileCache;
import dev.alrarex.lod.stream.TileCombiner;
import dev.alrarex.mixin.BiomeManagerAccessor;
import dev.alrarex.net.client.ClientNetworking;
import dev.alrarex.net.client.ServerLods;
import dev.alrarex.world.ChunkIntake;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/// Lifecycle of Observed-mode tile cache files; identity in [ObservedWorld].
/// Opening and closing a dimension write the activity marker and enforce the
/// cache size limit. That maintenance runs in order, one task after another,
/// on virtual threads.
final class ObservedCaches {
    /**
     * Each task gets its own virtual thread. Tasks still run one after another because `schedule`
     * chains each one after the previous, not because of this executor.
     */
    private static final Executor VIRTUAL = task -> Thread.ofVirtual()
            .name("alrarex observed cache").start(task);
    private static CompletableFuture<Void> maintenance = CompletableFuture.completedFuture(null);

    private ObservedCaches() {
    }

    /// Parent of every Observed cache under the game directory.
    static Path root() {
        return ObservedWorld.root(FabricLoader.getInstance().getGameDir());
    }

    /// Identity for the current server and level seed.
    static ObservedWorld world(Minecraft minecraft, ClientLevel level) {
        ServerData server = minecraft.getCurrentServer();
        // Without a current server entry the key is built from a null address with both flags
        // false.
        String key = ObservedWorld.serverKey(
                server == null ? null : server.ip,
                server != null && server.isLan(),
                server != null && server.isRealm());
        // The level seed part of the identity is the biome zoom seed, read through the accessor
        // mixin.
        return new ObservedWorld(key, ((BiomeManagerAccessor) level.getBiomeManager()).macosVoxel$biomeZoomSeed());
    }

    /// Cache directory of the world identity for this level.
    static Path worldDirectory(Minecraft minecraft, ClientLevel level) {
        return world(minecraft, level).directory(root());
    }

    /// The cache directory of the connected remote world, or null without a
    /// level, in singleplayer, or when the server serves its own LODs.
    static Path worldDirectory(Minecraft minecraft) {
        if (minecraft.level == null || minecraft.hasSingleplayerServer()) return null;
        if (ClientNetworking.serverLods() == ServerLods.SERVED) return null;
        return world(minecraft, minecraft.level).directory(root());
    }

    /// Completes once all queued marker/retention work has run.
    static CompletableFuture<Void> idle() {
        return maintenance;
    }

    /**
     * True when no queued marker or limit work is still pending. `idle` gives the future to wait
     * on instead.
     */
    static boolean ready() {
        return maintenance.isDone();
    }

    /// One dimension while it is connected.
    record Opened(ObservedStore store, TileCache cache) {
    }

    private interface IoTask {
        void run() throws IOException;
    }

    /**
     * The cache and store are opened on the calling thread. The marker write and size limit only
     * run later on the maintenance chain, so the returned cache can be in use before they finish.
     */
    static Opened open(
            ObservedWorld world,
            String dimension,
            String levelId,
            String gameVersion,
            double x,
            double z,
            LookLog looks,
            TileCombiner combiner) throws IOException {
        Path root = root();
        Path directory = world.dimensionDirectory(root, dimension);
        // Cache errors reported through the sink are logged as warnings rather than thrown to the
        // caller.
        TileCache cache = TileCache.open(directory, gameVersion, levelId, TileCache.Options.defaults()
                .withErrorSink((message, error) -> VoxelClient.LOGGER.warn(message, error))
                .withRegenerable(false));
        ObservedStore store = new ObservedStore(new LookLogStore(
                cache, looks, VoxelClient.LOGGER::warn), combiner, cache::mayHoldTilesBelow);
        Files.deleteIfExists(directory.resolve("unbuilt.keys"));
        schedule(() -> {
            world.touch(root, dimension, x, z, System.currentTimeMillis());
            // 2147483648 bytes is 2 GiB, the same limit used by `closed`. Here the just-opened
            // directory is passed in the set, while `closed` passes an empty one.
            ObservedCacheLimit.enforce(root, 2147483648L,
                    world.directory(root), ObservedWorld.safe(dimension),
                    new double[]{x, z}, Set.of(directory), VoxelClient.LOGGER::info);
        });
        return new Opened(store, cache);
    }

    /**
     * The marker is written on the calling thread, not on the chain. A failure is only logged, and
     * the limit is still enforced afterwards.
     */
    static void closed(ObservedWorld world, String dimension, double x, double z) {
        Path root = root();
        try {
            world.touch(root, dimension, x, z, System.currentTimeMillis());
        } catch (IOException | RuntimeException error) {
            VoxelClient.LOGGER.warn("Observed LOD cache marker not written: {}", error.toString());
        }
        schedule(() -> ObservedCacheLimit.enforce(root, 2147483648L,
                world.directory(root), ObservedWorld.safe(dimension), new double[]{x, z},
                Set.of(), VoxelClient.LOGGER::info));
    }

    private static void schedule(IoTask task) {
        // Keep the chain alive after one failed task; the previous result is
        // not this task's error report.
        maintenance = maintenance.handle((ignored, error) -> null).thenRunAsync(() -> {
            try {
                task.run();
            } catch (IOException | RuntimeException error) {
                VoxelClient.LOGGER.warn(
                        "Observed LOD cache maintenance failed: {}", error.toString());
            }
        }, VIRTUAL);
    }

    /// Requests every fully loaded chunk within the render distance (plus one)
    /// around the player; returns how many were requested.
    static int requestLoadedChunks(
            Minecraft minecraft, ClientLevel level, ChunkIntake intake) {
        // Without a player nothing is requested and 0 is returned.
        if (minecraft.player == null) return 0;
        int centerX = minecraft.player.chunkPosition().x();
        int centerZ = minecraft.player.chunkPosition().z();
        // A render distance of 8 scans a 19 by 19 square, 361 chunk positions.
        int radius = minecraft.options.getEffectiveRenderDistance() + 1;
        int requested = 0;
        for (int dz = -radius; dz <= radius; dz++) {
            for (int dx = -radius; dx <= radius; dx++) {
                // With the load flag false this only looks up chunks already present at FULL
                // status; it never loads one.
                if (level.getChunkSource().getChunk(centerX + dx, centerZ + dz, ChunkStatus.FULL,
                        false) != null) {
                    intake.request(level, centerX + dx, centerZ + dz);
                    requested++;
                }
            }
        }
        return requested;
    }

    record Flushed(int written, int unchanged, int left, long nanos) {
    }

    /// Writes every pending or changed tile to the store within the time budget;
    /// tiles whose parts match the stored ones are skipped.
    static Flushed flush(ObservedStore store, ExactChunks exact, long maxNanos) {
        long start = System.nanoTime();
        // Order is pending store keys, then dirty keys, then all exact keys. The LinkedHashSet
        // drops duplicates but keeps that order, so pending keys are handled first when time runs
        // out.
        Set<TileKey> keys = new LinkedHashSet<>(store.pendingKeys());
        exact.drainDirty(keys::add, Long.MAX_VALUE);
        keys.addAll(exact.keys());
        int written = 0;
        int unchanged = 0;
        int left = 0;
        for (TileKey key : keys) {
            // The budget is checked before each tile, so the last tile started may overrun it.
            // Keys past the budget are counted in `left` and not written.
            if (System.nanoTime() - start > maxNanos) {
                left++;
                continue;
            }
            long[] parts = exact.parts(key);
            // Pending tiles are always written; others only when their parts differ from the
            // stored ones.
            if (!store.pending(key)
                    && !ObservedStore.differs(parts, store.storedParts(key).orElse(StoredTile.NO_PARTS))) {
                unchanged++;
                continue;
            }
            ColumnTile tile;
            try {
                // A tile that fails here or comes back null is counted in none of written,
                // unchanged or left.
                tile = exact.produce(key, 0L);
            } catch (RuntimeException error) {
                // One failing tile must not stop the remaining tiles from being written.
                VoxelClient.LOGGER.warn("Observed LOD tile {} could not be assembled at close: {}",
                        key, error.toString());
                continue;
            }
            if (tile == null) continue;
            store.write(tile, false, parts);
            // After each write every ancestor up to the root is marked stale.
            for (TileKey ancestor = key.parent(); ancestor != null; ancestor = ancestor.parent()) {
                store.markStale(ancestor);
            }
            written++;
        }
        return new Flushed(written, unchanged, left, System.nanoTime() - start);
    }
}
