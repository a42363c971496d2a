package dev.alrarex.client;

import dev.alrarex.client.observed.ObservedStore;
import dev.alrarex.client.observed.ObservedWorld;
import dev.alrarex.lod.OcclusionRegistry;
import dev.alrarex.lod.store.TileCache;
import dev.alrarex.lod.store.TileStore;
import dev.alrarex.lod.stream.LodWorld;
import dev.alrarex.net.client.RemoteTiles;
import dev.alrarex.net.client.ServerLods;
import dev.alrarex.render.LodRenderer;
import dev.alrarex.world.ChunkIntake;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Everything {@link LodSessionOpener} wired for one session, handed to {@link LodSession} in one
 * piece.
 *
 * @param cache            the disk cache behind the store, or null for a memory store
 * @param observed         the seen-terrain store, or null unless the server serves no LODs
 * @param observedWorld    the seen-terrain identity, or null without an observed cache
 * @param generation       exact background generation, or null without a local server
 * @param pacer            generation pacing, or null without generation
 * @param remote           the server's LODs, or null unless the server serves them
 * @param openedWith       the server's LOD answer the session was opened with; null in singleplayer
 * @param importerFactory  starts saved-chunk imports, or null when none run
 * @param noise            whether a noise or density source stands under the exact tiles
 * @param foreignSnapshots chunk snapshots of another dimension dropped by the intake listener
 * @param holder           the session once built, read by the workers' meshers
 */
record SessionParts(ClientLevel level, ChunkIntake intake, ClientLooks looks, LodRenderer renderer,
                    TileStore store, LodWorld world, ExactChunks exact, OcclusionRegistry occlusion,
                    TileCache cache, ObservedStore observed, ObservedWorld observedWorld,
                    GenerationDriver generation, GenerationPacer pacer, RemoteTiles remote,
                    ServerLods openedWith, SavedImports.Factory importerFactory, boolean noise,
                    AtomicLong foreignSnapshots, AtomicReference<LodSession> holder) {
}
