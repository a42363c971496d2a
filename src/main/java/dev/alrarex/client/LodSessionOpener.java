/*
 * Assembles a distant-terrain session for one client level, or returns null while its inputs are
 * not ready. It picks the tile producers: a noise or density source and exact generation when a
 * local server exists, tiles served over the network, or a cache of terrain this client has seen.
 * It then picks a matching store and cache, builds the LodWorld with one mesher per worker, and
 * creates the renderer. Finally it drains the chunk snapshots already queued in the intake and
 * subscribes to later ones. The holder and preparedSink references let mesh workers reach objects
 * that are set only after the world is built.
 */
package dev.alrarex.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import dev.alrarex.VoxelClient;
import dev.alrarex.client.observed.ObservedStore;
import dev.alrarex.client.observed.ObservedWorld;
import dev.alrarex.lod.ColumnTile;
import dev.alrarex.lod.OcclusionRegistry;
import dev.alrarex.lod.TileDownsampler;
import dev.alrarex.lod.TileMesh;
import dev.alrarex.lod.TileMesher;
import dev.alrarex.lod.source.BlockColors;
import dev.alrarex.lod.source.ChunkColumns;
import dev.alrarex.lod.source.DensityTileSource;
import dev.alrarex.lod.source.DimensionRules;
import dev.alrarex.lod.source.GeneratedChunks;
import dev.alrarex.lod.source.NoiseTileSource;
import dev.alrarex.lod.source.SavedChunkSource;
import dev.alrarex.lod.store.LookLogStore;
import dev.alrarex.lod.store.MemoryTileStore;
import dev.alrarex.lod.store.TileCache;
import dev.alrarex.lod.store.TileStore;
import dev.alrarex.lod.stream.LodWorld;
import dev.alrarex.lod.stream.TileCombiner;
import dev.alrarex.lod.stream.TileProducer;
import dev.alrarex.lod.stream.WorkerPriority;
import dev.alrarex.net.client.ClientNetworking;
import dev.alrarex.net.client.RemoteTiles;
import dev.alrarex.net.client.ServerLods;
import dev.alrarex.render.LodRenderer;
import dev.alrarex.render.metal.MetalFrameHooks;
import dev.alrarex.render.metal.MetalLodRenderer;
import dev.alrarex.render.vitrail.VitrailLodRenderer;
import dev.alrarex.server.ChunkActivity;
import dev.alrarex.world.ChunkIntake;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;

/** Builds the streaming world, its sources and the renderer for a dimension. */
final class LodSessionOpener {

    private LodSessionOpener() {
    }

    /**
     * Wire a session for the level. Null when the colours, the looks, the
     * player or the server's LOD answer are not ready yet.
     */
    static SessionParts wire(Minecraft mc, ClientLevel level, ChunkIntake intake, ClientLooks looks,
            LodSettings settings, RenderTarget mcRenderTarget, boolean vitrail, boolean reopen) throws Exception {
        // The intake has no colours for this level yet; together with the looks, the player and
        // the looks serving this level, this gates the whole session, and null tells the caller
        // nothing was built.
        BlockColors colors = intake.colors(level);
        if (colors == null || looks == null || !looks.serves(mc, level) || !looks.ready()
                || mc.player == null) {
            return null;
        }

        Path gameDir = FabricLoader.getInstance().getGameDir();
        IntegratedServer server = mc.getSingleplayerServer();
        // Null on a multiplayer client, or when the local server has no level for this dimension;
        // every local-server source below depends on it.
        ServerLevel serverLevel = server == null ? null : server.getLevel(level.dimension());
        // Noise source first, density source as the fallback; only with a local server.
        Optional<TileProducer> noiseSource = serverLevel == null
                ? Optional.empty()
                : NoiseTileSource.forLevel(serverLevel, colors).<TileProducer>map(source -> source::build)
                .or(() -> DensityTileSource.forLevel(serverLevel, colors).<TileProducer>map(source -> source::build));
        // Null without a local server, or when neither the noise source nor the density source
        // could be made for the level.
        TileProducer background = noiseSource.orElse(null);

        // Exact generation needs the setting, a local server and a GeneratedChunks source; it is
        // given the background producer and the radius in blocks.
        GenerationDriver generate = settings.exactGeneration() && serverLevel != null
                ? GeneratedChunks.forLevel(serverLevel, colors).map(g -> GenerationDriver.over(g, background, settings.radiusBlocks())).orElse(null)
                : null;
        String dimension = level.dimension().identifier().toString();
        // With a local server remoteState stays null, so it matches neither PENDING nor NOT_SERVED
        // and the two early returns below are skipped.
        ServerLods remoteState = serverLevel != null ? null : ClientNetworking.serverLods();
        // Server has not answered yet: build nothing.
        if (remoteState == ServerLods.PENDING) {
            return null;
        }
        // Without served LODs the observed caches must be ready before opening.
        if (remoteState == ServerLods.NOT_SERVED && !ObservedCaches.ready()) {
            return null;
        }

        // Remote tiles are opened only when the server answered SERVED, so remote and the observed
        // store are never both present.
        RemoteTiles remote = remoteState == ServerLods.SERVED
                ? ClientNetworking.openRemote(level, looks.table()) : null;
        // Coarser tiles are downsampled from their children.
        boolean dimensionTopRuns = DimensionRules.of(level.dimensionType()).uncappedTopRuns();
        // The same combiner is used by the LodWorld and by the observed cache, so both downsample
        // with the dimension's top-run rule and the level's colour space.
        TileCombiner combine = (parent, children, wet) -> TileDownsampler.downsample(parent,
                children, wet, looks.spaces().forLevel(parent.level()), dimensionTopRuns);
        // Without a look table on disk, terrain seen from this client is kept
        // in memory only.
        ObservedWorld observedWorld = null;
        ObservedStore observedStore = null;
        TileCache observedDiskCache = null;
        // When the server does not serve LODs and no look table exists on disk, all three observed
        // references stay null and the memory store is used below.
        if (remoteState == ServerLods.NOT_SERVED && looks.log() == null) {
            VoxelClient.LOGGER.warn("Observed LOD cache unavailable without a look table on disk; "
                    + "seen terrain is kept in memory only");
        } else if (remoteState == ServerLods.NOT_SERVED) {
            observedWorld = ObservedCaches.world(mc, level);
            try {
                // The player is known to be non-null here because of the check at the start of the
                // method.
                ObservedCaches.Opened observed = ObservedCaches.open(observedWorld, dimension,
                        DimensionRules.of(level.dimensionType()).cacheIdentity(dimension),
                        SharedConstants.getCurrentVersion().name(),
                        mc.player.getX(), mc.player.getZ(), looks.log(), combine);
                observedStore = observed.store();
                observedDiskCache = observed.cache();
            } catch (IOException | RuntimeException e) {
                // Only the persistence goes; the session continues in memory.
                VoxelClient.LOGGER.warn("Observed LOD cache unavailable; seen terrain is kept in memory only: {}",
                        e.toString());
                // The store is assigned only after open returns, so after a failure both
                // observedWorld and observedStore are null.
                observedWorld = null;
            }
        }
        // The base producer is chosen in this order: the generation driver's base tile, the
        // background source, the remote tiles, then the observed store. It is null when none of
        // them exist.
        TileProducer backgroundBase = generate != null
                ? generate::baseTile
                : (background != null
                ? background
                : (remote != null ? remote.asBase()
                : (observedStore != null ? observedStore.baseProducer() : null)));
        // ExactChunks holds the snapshots offered later from the intake and falls back to the base
        // producer for columns it lacks.
        ExactChunks exact = new ExactChunks(level.getMinY(), backgroundBase, colors.space(), DimensionRules.of(level.dimensionType()));
        TileCache cache;
        TileStore store;
        // A singleplayer world with a look table on disk gets a persistent cache.
        if (server != null && looks.log() != null) {
            // The cache directory is keyed by the game directory, the world folder name and the
            // dimension; the game version and the dimension's cache identity are passed to open.
            cache = TileCache.open(TileCache.directoryFor(gameDir, worldName(server), dimension),
                    SharedConstants.getCurrentVersion().name(),
                    DimensionRules.of(level.dimensionType()).cacheIdentity(dimension),
                    TileCache.Options.defaults()
                            .withErrorSink((message, error) -> VoxelClient.LOGGER.warn(message, error)));
            store = new LookLogStore(cache, looks.log(), VoxelClient.LOGGER::warn);
        } else if (observedStore != null) {
            // The observed store brings its own disk cache, which is reused as the session's
            // cache.
            cache = observedDiskCache;
            store = observedStore;
        } else {
            cache = observedDiskCache;
            // No persistent store applies here, so tiles are held in memory only.
            store = new MemoryTileStore(8192);
        }
        OcclusionRegistry occlusionRegistry = new OcclusionRegistry();
        // The session fills this holder after wiring; until then mesh workers see null and do not
        // record literal colours.
        AtomicReference<LodSession> holder = new AtomicReference<>();
        // Set only on the metal path, after the world is built, so meshes made before that skip
        // prepare and discard.
        AtomicReference<MetalLodRenderer> preparedSink = new AtomicReference<>();
        LodWorld.Builder builder = LodWorld.builder()
                .store(store)
                .producer(exact)
                .combiner(combine)
                .mesherPerWorker(() -> {
                    // Each worker gets its own mesher and its own resolver, so none of this state
                    // is shared between worker threads.
                    TileMesher mesher = new TileMesher(settings.debugLevels());
                    // One resolver per worker.
                    ClientLooks.Resolving coloured = looks.resolving();
                    return lookTile -> {
                        ColumnTile built = coloured.resolve(lookTile);
                        LodSession current = holder.get();
                        if (current != null) {
                            current.noteLiterals(lookTile);
                        }
                        // The registry both records the tile for occlusion and returns the mesh
                        // that is passed on.
                        TileMesh mesh = occlusionRegistry.register(mesher.mesh(built), built);
                        MetalLodRenderer mtl = preparedSink.get();
                        // The metal renderer prepares meshes on the worker.
                        if (mtl != null) mtl.prepare(mesh);
                        return mesh;
                    };
                })
                .meshDiscarded(mesh -> {
                    MetalLodRenderer mtl = preparedSink.get();
                    if (mtl != null) mtl.discard(mesh);
                })
                .errorSink((message, error) -> VoxelClient.LOGGER.warn(message, error))
                .workers(settings.workers())
                .nonBlockingRenderThread(true)
                .threadNamePrefix("alrarex lod ");
        // Background priority only applies when generation runs.
        WorkerPriority backgroundQos = generate == null ? WorkerPriority.NONE : ThreadQos.fromProperty();
        // Without generation the workers keep their default priority; otherwise the priority comes
        // from a system property.
        builder.workerPriority(backgroundQos);
        // Further producers join the exact one; at most one of remote and observed applies, so
        // only one retry count is set (10 frames for remote, 30 for observed).
        if (background != null) builder.producer(background);
        if (remote != null) {
            builder.producer(remote);
            builder.retryUnavailableFrames(10);
        }
        if (observedStore != null) {
            builder.producer(observedStore.fillProducer());
            builder.retryUnavailableFrames(30);
        }
        LodWorld world = builder.build();
        if (remote != null) {
            // Remote invalidations reach the world, and the remote side asks the world which tiles
            // are still resident.
            remote.onInvalidate(world::invalidate);
            remote.onResident(world::isResident);
        }
        // The driver is wired only after build because it needs the world's pacing hold and is
        // then handed to the world as its background job.
        if (generate != null) {
            generate.exactDistance(settings.exactDistanceBlocks());
            generate.attach(exact, store);
            generate.priorityName(backgroundQos.toString());
            generate.publishForBench();
            generate.pacingHolds(world::backgroundHolds);
            generate.watchServer(new ChunkActivity(serverLevel));
            world.background(generate);
        }

        LodRenderer renderer;
        // Either renderer can fail to load, including with a LinkageError, after the world, store
        // and remote are already running.
        try {
            if (vitrail) {
                renderer = VitrailLodRenderer.create();
            } else {
                MetalLodRenderer mtlRenderer = MetalLodRenderer.create(mcRenderTarget, gameDir);
                mtlRenderer.setMsaaSamples(settings.msaaSamples());
                mtlRenderer.setSlopePrefilter(settings.slopePrefilter());
                MetalFrameHooks.activate(mtlRenderer);
                // Publishing the renderer here lets mesh workers start preparing and discarding
                // meshes on it.
                preparedSink.set(mtlRenderer);
                renderer = mtlRenderer;
            }
        } catch (Exception | LinkageError e) {
            // World, store and remote source are already
            // live; a half-built session must not leak
            // their workers and files.
            world.close();
            store.close();
            ClientNetworking.closeRemote(remote);
            throw e;
        }

        // Snapshots older than this level are dropped; snapshots of another
        // dimension are only counted.
        ResourceKey<Level> sessionDimension = level.dimension();
        AtomicLong foreignSnapshots = new AtomicLong();
        // Snapshots queued before the listener existed are drained first, so none are lost between
        // opening and subscribing.
        long floor = intake.levelStartGeneration();
        ChunkColumns early;
        while ((early = intake.poll()) != null) {
            // Snapshots from before the current level started are stale and dropped.
            if (early.generation() < floor) continue;
            if (sessionDimension.equals(intake.dimension())) {
                exact.offer(early, true);
            } else foreignSnapshots.incrementAndGet();
        }
        intake.setListener(columns -> {
            // The listener reads the start generation again on each call rather than the captured
            // floor, so a later level start raises the cutoff.
            if (columns.generation() < intake.levelStartGeneration()) return;
            if (sessionDimension.equals(intake.dimension())) {
                exact.offer(columns, true);
            } else foreignSnapshots.incrementAndGet();
        });
        // A reopened client-only session asks for the loaded chunks again.
        int resnapshotted = serverLevel == null && reopen
                ? ObservedCaches.requestLoadedChunks(mc, level, intake) : 0;
        SavedImports.Factory imports = null;
        // Saved-region import needs the setting and a local server; the factory builds one
        // importer for each from/to range it is given.
        if (settings.importSaved() && serverLevel != null) {
            Path regionDir = DimensionType.getStorageFolder(level.dimension(), server.getWorldPath(LevelResource.ROOT)).resolve("region");
            SavedChunkSource source = SavedChunkSource.forLevel(serverLevel, colors);
            imports = (from, to) -> {
                // Imports saved region files, starting around the player's chunk.
                LocalPlayer player = mc.player;
                // Without a player the import centres on chunk 0, 0.
                int playerChunkX = player == null ? 0 : player.chunkPosition().x();
                int playerChunkZ = player == null ? 0 : player.chunkPosition().z();
                SavedChunkImporter importer = new SavedChunkImporter(
                        source, regionDir, exact, playerChunkX, playerChunkZ, from, to);
                importer.start();
                return importer;
            };
        }
        // observedWorld is non-null whenever observedStore is, because a failed open clears both.
        VoxelClient.LOGGER.info("LOD session opened for {}: renderer {}, radius {} chunks, noise {}, cache {}, saved import {}, {} workers, generation {}{}",
                dimension, renderer.name(), settings.radiusChunks(), noiseSource.isPresent(),
                server != null, imports != null, world.workerCount(), generate != null,
                remoteState == null ? "" : ", server LODs " + remoteState
                + (observedStore == null ? ""
                : ", observed cache " + observedWorld.dimensionDirectory(ObservedCaches.root(), dimension))
                + (resnapshotted > 0 ? ", " + resnapshotted + " loaded chunks snapshotted again" : ""));

        // Paces generation so workers stay free and GC pauses are taken into account.
        GenerationPacer pacer = generate == null ? null
                : new GenerationPacer(Math.max(1, world.workerCount() - 2),
                        GenerationPacer.gcPauseMillis(),
                        settings.smoothGeneration(), System.nanoTime());
        // The pacer, created just above, gets the worker count minus two with a floor of one: 8
        // workers give 6, and 2 workers give 1. The session also receives the holder, so it can
        // publish itself to the mesh workers, and the counter the intake listener increments for
        // snapshots of other dimensions.
        return new SessionParts(level, intake, looks, renderer, store, world, exact, occlusionRegistry,
                cache, observedStore, observedWorld, generate, pacer, remote, remoteState, imports,
                noiseSource.isPresent(), foreignSnapshots, holder);
    }

    /**
     * Normalising first removes a trailing "." segment, so a root of saves/World1/. yields World1
     * rather than ".".
     */
    private static String worldName(IntegratedServer server) {
        return server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize()
                .getFileName().toString();
    }

    /** Root directory of the current world's LOD cache, or null without an integrated server. */
    static Path worldCacheDirectory(Minecraft mc) {
        // Null on a multiplayer client, where no local world folder exists.
        IntegratedServer server = mc.getSingleplayerServer();
        if (server == null) return null;
        // Returns the parent of the directory TileCache gives for this world and the name
        // "dimension".
        return TileCache.directoryFor(
                FabricLoader.getInstance().getGameDir(), worldName(server), "dimension").getParent();
    }
}
