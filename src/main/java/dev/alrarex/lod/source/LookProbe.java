/*
 * Compares the ARGB colour path with the look-codec path on the same terrain around the first
 * player, once per instance, when colour probing is switched on by a system property. tick sets up
 * both colour sets, the look table and the tile sources on the server thread, then hands the work
 * to a daemon thread. That thread compares saved chunks over the noise base through a 2x2 group of
 * subtrees, then the noise base alone at each level, then a row of squares generated from the
 * seed. Context holds the state that every comparison shares, including a single KnownHandles
 * session. subtree fills Context.level0, so dump must run after every subtree call.
 */
package dev.alrarex.lod.source;

import dev.alrarex.VoxelClient;
import dev.alrarex.lod.ColumnTile;
import dev.alrarex.lod.LookTiles;
import dev.alrarex.lod.TileDownsampler;
import dev.alrarex.lod.TileKey;
import dev.alrarex.lod.color.ColorSpace;
import dev.alrarex.lod.color.IntSet;
import dev.alrarex.lod.color.LookCodec;
import dev.alrarex.lod.color.LookResolver;
import dev.alrarex.lod.color.LookSpace;
import dev.alrarex.lod.color.LookSpaces;
import dev.alrarex.lod.color.LookTable;
import dev.alrarex.lod.store.StoredTile;
import dev.alrarex.lod.store.TileRecords;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;

/**
 * Diagnostic that builds squares around the first player both in ARGB and in the look codec
 * and compares them: saved chunks over the noise base, the noise base alone at every level,
 * and squares generated from the seed. Results go to the log and to a dump directory.
 *
 * <p>Enabled with {@code -Dalrarex.probeLooks=true}.
 */
public final class LookProbe {
    /** Server ticks with a player present before the probe starts. */
    private static final int SETTLE_TICKS = 100;

    /** Level of the subtree roots probed around the player. */
    private static final int SUBTREE_LEVEL = 3;

    /** Level-0 squares generated from the seed and compared against their ARGB twins. */
    private static final int GENERATED_TILES = 4;

    /**
     * Read once when the instance is built; Boolean.getBoolean is true only when the property's
     * text equals "true", ignoring case.
     */
    private final boolean enabled = Boolean.getBoolean("alrarex.probeLooks");
    /**
     * Counts only ticks that have at least one player, and is never reset if the players leave.
     */
    private int seenTicks;
    /**
     * Latches before the thread starts, so later ticks return at once while the probe is still
     * running and after it has finished.
     */
    private boolean started;

    public void tick(MinecraftServer server) {
        if(!this.enabled || this.started || !(server instanceof IntegratedServer)) return;
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        // Short-circuiting means the counter advances only when a player is present; the probe
        // starts on the 100th such tick.
        if(players.isEmpty() || ++this.seenTicks < SETTLE_TICKS) return;
        this.started = true;
        ServerPlayer player = players.getFirst();
        ServerLevel level = player.level();

        BlockColors argb = BlockColors.create();
        Registry<Biome> biomes = level.registryAccess().lookupOrThrow(Registries.BIOME);
        LookTable table = new LookTable(4194304);
        LookSpaces spaces = new LookSpaces(table);
        LookSpace space = spaces.forLevel(0);
        // looks is the ARGB colour set re-expressed in the level-0 look space, keyed by biome
        // registry ids; the resolver turns handles back into colours for the comparisons.
        BlockColors looks = argb.withLooks(space, biomes::getId);
        LookResolver resolver = new LookResolver(table, argb.lookBases(biomes::byId));
        SavedChunkSource saved = SavedChunkSource.forLevel(level, argb);
        // The noise and generated sources are optional; a level without them skips the matching
        // section of the probe.
        Optional<NoiseTileSource> noiseArgb = NoiseTileSource.forLevel(level, argb);
        Optional<NoiseTileSource> noiseLooks = NoiseTileSource.forLevel(level, looks);
        Optional<GeneratedChunks> generatedArgb = GeneratedChunks.forLevel(level, argb);
        Optional<GeneratedChunks> generatedLooks = GeneratedChunks.forLevel(level, looks);

        int blockX = player.getBlockX();
        int blockZ = player.getBlockZ();
        VoxelClient.LOGGER.info("Look probe: start at {}, {} in {}; textured colours {}",
                blockX, blockZ, level.dimension().identifier(), argb.textured());

        // Everything below runs off the server thread, so slow chunk reads and generation do not
        // stall ticks, and a daemon thread does not hold the JVM open.
        Thread.ofPlatform().name("alrarex-look-probe").daemon().start(() -> {
            // Closing the executor at the end of the try block waits for queued chunk reads to
            // finish.
            try(ExecutorService io = Executors.newFixedThreadPool(4, Thread.ofPlatform().daemon().factory())) {
                long start = System.nanoTime();
                Context context = new Context(argb, looks, spaces, resolver, table, saved, io,
                        noiseArgb.orElse(null), noiseLooks.orElse(null));

                // Four subtrees at SUBTREE_LEVEL around the player, each level-0 square built
                // from saved chunks over the noise base, in both colour spaces.
                LookComparison[] exact = new LookComparison[SUBTREE_LEVEL + 1];
                // One comparison per level from 0 to SUBTREE_LEVEL, indexed by the level in
                // subtree.
                for(int i = 0; i <= SUBTREE_LEVEL; i++) {
                    exact[i] = new LookComparison();
                }
                // The origin is moved 256 blocks toward negative x and z before the division;
                // floorDiv keeps negative coordinates in the correct root (-1 divided by any
                // positive width gives -1, not 0).
                int rootX = Math.floorDiv(blockX - GENERATED_TILES / 2 * 128, TileKey.CELLS_PER_SIDE << SUBTREE_LEVEL);
                int rootZ = Math.floorDiv(blockZ - GENERATED_TILES / 2 * 128, TileKey.CELLS_PER_SIDE << SUBTREE_LEVEL);
                for(int r = 0; r < GENERATED_TILES; r++) {
                    // (r & 1, r >> 1) gives the offsets (0,0), (1,0), (0,1), (1,1) for r = 0..3,
                    // so the four roots form a 2x2 square.
                    context.subtree(new TileKey(SUBTREE_LEVEL, rootX + (r & 1), rootZ + (r >> 1)), exact);
                }

                Path dump = FabricLoader.getInstance().getGameDir().resolve("look-probe");
                // Must follow the subtree calls, because the dump reads the level-0 pairs they
                // collected.
                context.dump(dump);
                for(int i = 0; i <= SUBTREE_LEVEL; i++) {
                    VoxelClient.LOGGER.info("Look probe: saved chunks over noise, {}", exact[i].line("L" + i));
                    for(String example : exact[i].examples) {
                        VoxelClient.LOGGER.info("Look probe:   L{} differs: {}", i, example);
                    }
                }

                if(context.noiseArgb != null) {
                    // At each level, the four tiles at offsets -1..0 from the tile holding the
                    // player are built from noise in both colour sets.
                    for(int l = 0; l <= TileKey.MAX_LEVEL; l++) {
                        LookComparison noise = new LookComparison();
                        for(int dx = -1; dx <= 0; dx++) {
                            for(int dz = -1; dz <= 0; dz++) {
                                TileKey key = new TileKey(l,
                                        Math.floorDiv(blockX, TileKey.CELLS_PER_SIDE << l) + dx,
                                        Math.floorDiv(blockZ, TileKey.CELLS_PER_SIDE << l) + dz);
                                noise.add(context.noiseArgb.build(key, 1L), context.noiseLooks.build(key, 1L),
                                        resolver, table, context.session);
                            }
                        }
                        VoxelClient.LOGGER.info("Look probe: noise, {}", noise.line("L" + l));
                    }
                }

                // Level-0 squares generated from the seed in both colour spaces and compared.
                if(generatedArgb.isPresent() && generatedLooks.isPresent()) {
                    LookComparison generated = new LookComparison();
                    for(int i = 0; i < GENERATED_TILES; i++) {
                        // Four consecutive level-0 tiles along x, starting 24 tiles toward +x and
                        // 20 tiles toward -z from the player's tile.
                        TileKey key = new TileKey(0, Math.floorDiv(blockX, TileKey.CELLS_PER_SIDE) + 24 + i, Math.floorDiv(blockZ, TileKey.CELLS_PER_SIDE) - 20);
                        generated.add(generatedArgb.get().generate(key, 1L), generatedLooks.get().generate(key, 1L),
                                resolver, table, context.session);
                    }
                    VoxelClient.LOGGER.info("Look probe: generated from the seed, {}", generated.line("L0"));
                }

                // The nanoTime difference divided by 1,000,000 gives whole milliseconds.
                VoxelClient.LOGGER.info("Look probe: finished in {} ms; look table {} entries, session definitions {}",
                        (System.nanoTime() - start) / 1_000_000L, table.size(), context.session.size());
            } catch(Exception | LinkageError error) {
                VoxelClient.LOGGER.error("Look probe failed", error);
            }
        });
    }

    /** Shared state of one probe run. */
    private static final class Context {
        final BlockColors argb;
        final BlockColors looks;
        final LookSpaces spaces;
        final ColorSpace space;
        final LookResolver resolver;
        final LookTable table;
        final SavedChunkSource saved;
        final ExecutorService io;
        final NoiseTileSource noiseArgb;
        final NoiseTileSource noiseLooks;
        /**
         * A single session shared by every comparison, so handle definitions build up across the
         * whole run; its size is logged at the end.
         */
        final LookCodec.KnownHandles session = new LookCodec.KnownHandles();
        int minY;
        /**
         * Level-0 ARGB/look pairs in the order subtree visits them; either entry may be null.
         */
        final List<ColumnTile[]> level0 = new ArrayList<>();

        Context(BlockColors argb, BlockColors looks, LookSpaces spaces, LookResolver resolver, LookTable table,
                SavedChunkSource saved, ExecutorService io, NoiseTileSource noiseArgb, NoiseTileSource noiseLooks) {
            this.argb = argb;
            this.looks = looks;
            this.spaces = spaces;
            // Level-0 squares are assembled in this space, while downsampled levels use
            // spaces.forLevel of their own level.
            this.space = spaces.forLevel(0);
            this.resolver = resolver;
            this.table = table;
            this.saved = saved;
            this.io = io;
            this.noiseArgb = noiseArgb;
            this.noiseLooks = noiseLooks;
            this.minY = saved.heights().getMinY();
        }

        /**
         * Builds one square's subtree from the bottom up - saved chunks over the noise base at
         * level 0 and the 2x2 pyramid above - in both colour spaces at once, comparing every
         * finished square along the way.
         */
        ColumnTile[] subtree(TileKey key, LookComparison[] stats) throws Exception {
            ColumnTile a;
            ColumnTile l;
            if(key.level() == 0) {
                ColumnTile[] pair = level0(key);
                a = pair[0];
                l = pair[1];
                // Recorded even when both entries are null, so the dump has to skip empty pairs.
                this.level0.add(pair);
            } else {
                ColumnTile[] ac = new ColumnTile[4];
                ColumnTile[] lc = new ColumnTile[4];
                // Depth-first over the four children; from SUBTREE_LEVEL 3 this yields 4^3 = 64
                // level-0 squares per root, 256 across the four roots.
                for(int q = 0; q < 4; q++) {
                    ColumnTile[] pair = subtree(key.child(q), stats);
                    ac[q] = pair[0];
                    lc[q] = pair[1];
                }
                // Each space is downsampled on its own: ARGB with the fixed ARGB space, looks with
                // the space of the parent's level.
                a = TileDownsampler.downsample(key, ac, 1L, ColorSpace.ARGB);
                l = TileDownsampler.downsample(key, lc, 1L, this.spaces.forLevel(key.level()));
            }
            // Each square is compared once its children are done, so stats must have an entry for
            // every level up to the root's.
            stats[key.level()].add(a, l, this.resolver, this.table, this.session);
            return new ColumnTile[]{a, l};
        }

        /**
         * Writes the collected level-0 pairs, the definition closure of their handles and the
         * base handles of the look table into the directory.
         */
        void dump(Path directory) throws IOException {
            Files.createDirectories(directory);
            IntSet handles = new IntSet(1 << 12);
            try(DataOutputStream argbOut = stream(directory.resolve("argb.bin"));
                DataOutputStream lookOut = stream(directory.resolve("looks.bin"))) {
                for(ColumnTile[] pair : this.level0) {
                    // Pairs without an ARGB square are skipped, so argb.bin and looks.bin hold the
                    // same keys in the same order.
                    if(pair[0] == null) continue;
                    write(argbOut, pair[0]);
                    write(lookOut, pair[1]);
                    for(int handle : LookTiles.handles(pair[1])) {
                        handles.add(handle);
                    }
                }
            }
            int[] roots = handles.toArray();
            ByteArrayOutputStream definitions = new ByteArrayOutputStream();
            // A fresh KnownHandles makes the file hold every definition reachable from the dumped
            // handles, independent of what the session has already seen.
            LookCodec.writeClosure(this.table, roots, roots.length, new LookCodec.KnownHandles(), definitions);
            Files.write(directory.resolve("definitions.bin"), definitions.toByteArray());
            // Format marker for the dump layout.
            Files.writeString(directory.resolve("format-2"), "look definitions with handle deltas\n");
            // Base handles with their resolved colour and whether they vary by position.
            StringBuilder bases = new StringBuilder();
            // Handle 0 is never visited; colours are resolved at position 0,0, and the last column
            // records whether the colour depends on position.
            for(int handle = 1; handle < this.table.size(); handle++) {
                if(this.table.kind(handle) == LookTable.BASE) {
                    bases.append(handle).append(' ')
                            .append(Integer.toHexString(this.resolver.resolve(handle, 0, 0)))
                            .append(' ').append(this.resolver.positional(handle) ? 1 : 0).append('\n');
                }
            }
            Files.writeString(directory.resolve("bases.txt"), bases);
            VoxelClient.LOGGER.info("Look probe: dumped {} level-0 pairs and {} definitions to {}",
                    this.level0.size(), roots.length, directory);
        }

        private static DataOutputStream stream(Path file) throws IOException {
            // The buffer is flushed when the try-with-resources in dump closes the stream.
            return new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(file)));
        }

        private static void write(DataOutputStream out, ColumnTile tile) throws IOException {
            // Each record is four big-endian ints (level, x, z, byte length) followed by the
            // encoded tile.
            byte[] record = TileRecords.encode(tile, false, StoredTile.NO_PARTS);
            out.writeInt(tile.key().level());
            out.writeInt(tile.key().x());
            out.writeInt(tile.key().z());
            out.writeInt(record.length);
            out.write(record);
        }

        private ColumnTile[] level0(TileKey key) throws Exception {
            List<CompletableFuture<Optional<SerializableChunkData>>> reads = new ArrayList<>();
            // A level-0 tile spans 4x4 chunks starting at key*4; for key x = 2, that means chunk x
            // 8..11. Reads are queued z-major.
            for(int cz = 0; cz < 4; cz++) {
                for(int cx = 0; cx < 4; cx++) {
                    // All sixteen reads are submitted before any is awaited, so they run in
                    // parallel on the io pool.
                    reads.add(this.saved.readParsed(key.x() * 4 + cx, key.z() * 4 + cz, this.io));
                }
            }
            // Snapshots of each saved chunk in both colour spaces.
            List<ChunkColumns> argbChunks = new ArrayList<>();
            List<ChunkColumns> lookChunks = new ArrayList<>();
            for(CompletableFuture<Optional<SerializableChunkData>> read : reads) {
                // Blocks until the read finishes; a failed read throws here and ends the whole run
                // through the outer catch.
                Optional<SerializableChunkData> data = read.get();
                // Chunks that are not saved are dropped from both lists together, so the lists
                // stay aligned.
                if(data.isEmpty()) continue;
                argbChunks.add(ChunkSnapshots.fromSaved(data.get(), this.saved.heights(), this.saved.rules(), this.argb, 1L));
                lookChunks.add(ChunkSnapshots.fromSaved(data.get(), this.saved.heights(), this.saved.rules(), this.looks, 1L));
            }
            // The noise base, when the level has one, underlies both assembled squares.
            ColumnTile argbBase = this.noiseArgb == null ? null : this.noiseArgb.build(key, 1L);
            ColumnTile lookBase = this.noiseLooks == null ? null : this.noiseLooks.build(key, 1L);
            // With no saved chunks, the square is the noise base alone, or null when the level has
            // no noise source.
            if(argbChunks.isEmpty()) return new ColumnTile[]{argbBase, lookBase};
            return new ColumnTile[]{
                    TileAssembler.assemble(key, this.minY, argbChunks, argbBase, 1L, ColorSpace.ARGB),
                    TileAssembler.assemble(key, this.minY, lookChunks, lookBase, 1L, this.space)};
        }
    }
}
