package dev.alrarex.client;

import dev.alrarex.VoxelClient;
import dev.alrarex.lod.ColumnTile;
import dev.alrarex.lod.LookTiles;
import dev.alrarex.lod.color.LookResolver;
import dev.alrarex.lod.color.LookSpaces;
import dev.alrarex.lod.color.LookTable;
import dev.alrarex.lod.source.BlockColors;
import dev.alrarex.lod.source.TextureColors;
import dev.alrarex.lod.store.LookLog;
import dev.alrarex.net.RegistryFingerprint;
import dev.alrarex.server.ServerLookIds;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.IdMap;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.biome.Biome;

/**
 * The client half of the look system: the session {@link LookTable} and its {@link LookSpaces}.
 * With a world cache directory the table is opened from the stored {@link LookLog} on a virtual
 * thread and polled through {@link #ready()}; without one an in-memory table is used.
 * {@link ClientLooks.Resolving} resolves a tile's look ids into colours in the mesher's workers.
 */
public final class ClientLooks implements AutoCloseable {
    /**
     * The single live table. It is replaced only through forLevel and closeCurrent.
     */
    private static ClientLooks current;

    /**
     * A colour-table generation: the argb colours, the build-time look colours, the epoch and the
     * fingerprint of the textures they were made from.
     */
    private record Colors(BlockColors argb, BlockColors looks, int epoch, long textures) {}

    /** The key the table is open for: the world's cache directory, else the level. */
    private final Object key;

    private final boolean singleplayer;
    private final CompletableFuture<LookLog> log;
    /**
     * Volatile because ready() sets it and the mesher workers read it through Resolving.
     */
    private volatile LookTable table;
    private volatile LookSpaces spaces;
    private final ToIntFunction<Biome> biomeIds;
    private final IntFunction<Biome> biomes;
    private volatile Colors colors;
    private boolean failed;

    private ClientLooks(Object key, boolean singleplayer,
                        CompletableFuture<LookLog> log, ToIntFunction<Biome> biomeIds,
                        IntFunction<Biome> biomes) {
        this.key = key;
        this.singleplayer = singleplayer;
        this.log = log;
        this.biomeIds = biomeIds;
        this.biomes = biomes;
        // The flag passed in is true exactly when a cache directory exists. Without one the
        // in-memory table is ready at once.
        if (!singleplayer) setTable(new LookTable(LookLog.CAPACITY));
    }

    private void setTable(LookTable table) {
        // Spaces are written before the volatile table. A thread that sees the new table therefore
        // also sees its spaces.
        this.spaces = new LookSpaces(table);
        this.table = table;
    }

    /** Opens (or reuses) the table for {@code level}. */
    static ClientLooks forLevel(Minecraft minecraft, ClientLevel level) {
        IntegratedServer server = minecraft.getSingleplayerServer();
        boolean singleplayer = server != null;
        Path directory = directoryFor(minecraft, level);

        // Keyed by directory, so levels of one world share a table. Without a directory each level
        // gets its own.
        Object key = directory != null ? directory : level;
        if (current != null && current.key.equals(key)) return current;
        // The old table is closed before the new store starts opening.
        closeCurrent();
        Registry<Biome> clientBiomes = level.registryAccess().lookupOrThrow(Registries.BIOME);
        Registry<Biome> serverBiomes =
                !singleplayer ? null : server.registryAccess().lookupOrThrow(Registries.BIOME);
        ToIntFunction<Biome> biomeIds = biomeIds(clientBiomes, serverBiomes);

        CompletableFuture<LookLog> log;
        if (directory == null) {
            // A completed null log makes ready() build an in-memory table.
            log = CompletableFuture.completedFuture(null);
        } else {
            CompletableFuture<LookLog> opening = new CompletableFuture<>();
            log = opening;
            RegistryAccess registries = level.registryAccess();
            // Opening runs off the calling thread, and ready() polls the future.
            Thread.ofVirtual().name("alrarex look table").start(() -> {
                long start = System.nanoTime();
                try {
                    LookLog opened = LookLog.open(directory, ids(registries),
                            VoxelClient.LOGGER::warn);
                    VoxelClient.LOGGER.info("LOD look table {}: {} looks in {} ms",
                            directory.resolve("looks.dat"), opened.table().size() - 1,
                            (System.nanoTime() - start) / 1_000_000);
                    opening.complete(opened);
                } catch (Exception | LinkageError error) {
                    opening.completeExceptionally(error);
                }
            });
        }
        // Passes whether a directory exists, not whether a server runs.
        current = new ClientLooks(key, directory != null, log, biomeIds, ((IdMap<Biome>) clientBiomes)::byId);
        return current;
    }

    /** True if this table is the one for {@code level}. */
    boolean serves(Minecraft minecraft, ClientLevel level) {
        Path directory = directoryFor(minecraft, level);
        return key.equals(directory != null ? directory : level);
    }

    private static Path directoryFor(Minecraft minecraft, ClientLevel level) {
        return minecraft.getSingleplayerServer() != null
                ? LodSession.worldCacheDirectory(minecraft)
                : ObservedCaches.worldDirectory(minecraft, level);
    }

    /** The live table, or null between worlds. */
    static ClientLooks current() {
        return current;
    }

    /** Closes the live table at a world transition, before the next binds a new one. */
    static void closeCurrent() {
        ClientLooks closing = current;
        current = null;
        if (closing != null) closing.close();
    }

    /** True once the table may be consulted — opened off-thread, or known to be unusable. */
    boolean ready() {
        if (table == null) {
            if (!log.isDone()) return false;
            LookLog opened = log.isCompletedExceptionally() ? null : log.getNow(null);
            // The failure is warned about once; the failed flag guards repeat calls.
            if (log.isCompletedExceptionally() && !failed) {
                failed = true;
                VoxelClient.LOGGER.warn("LOD look table unavailable; this world's LODs are kept in memory only",
                        log.exceptionNow());
            }
            // After a failure, or with no log, this falls back to an in-memory table of the same
            // capacity.
            setTable(opened != null ? opened.table() : new LookTable(LookLog.CAPACITY));
        }
        if (colors == null) {
            // The first generation is epoch 0, the same value epoch() reports before any colours
            // exist.
            colors = colorsFor(currentTextures(), 0);
            if (DUMP_BASES) dumpBases();
        }
        return true;
    }

    /** The opened store; null while opening, when unusable, and when none was opened. */
    LookLog log() {
        return log.isDone() && !log.isCompletedExceptionally() ? log.getNow(null) : null;
    }

    boolean singleplayer() {
        return singleplayer;
    }

    /** The session's look table. */
    public LookTable table() {
        return table;
    }

    /** The look spaces over the session's table. */
    public LookSpaces spaces() {
        return spaces;
    }

    /** The build-time colours: the argb colours with the looks of level 0's space over them. */
    BlockColors buildColors() {
        return colors.looks();
    }

    /** The current colour-table generation; 0 before the colours are built. */
    public int epoch() {
        Colors now = colors;
        return now == null ? 0 : now.epoch();
    }

    /**
     * A texture reload: rebuilds the colours over the new textures as a new generation when their
     * fingerprint differs. No-op (false) before the colours are built or when nothing changed.
     */
    boolean recolour(TextureColors textures) {
        Colors now = colors;
        if (now == null || textures == null || textures.fingerprint() == now.textures()) return false;
        // A higher epoch makes every Resolving rebuild its resolver on its next call.
        colors = colorsFor(textures, now.epoch() + 1);
        return true;
    }

    /** The averaged textures in effect, else ones computed from the current client. */
    private static TextureColors currentTextures() {
        TextureColors textures = TextureColors.current();
        return textures != null ? textures : TextureColors.compute(Minecraft.getInstance());
    }

    /** Builds a generation over {@code textures}. */
    private Colors colorsFor(TextureColors textures, int epoch) {
        BlockColors argb = BlockColors.create(textures);
        return new Colors(argb, argb.withLooks(spaces.forLevel(0), biomeIds), epoch,
                textures.fingerprint());
    }

    /** A new colour channel for one worker thread. */
    public Resolving resolving() {
        return new Resolving();
    }

    /** The per-worker colour channel; rebuilds its resolver when the epoch changes. */
    public final class Resolving {
        private int epoch = -1;
        private LookResolver resolver;

        private Resolving() {}

        /** Resolves the tile's look ids against the current generation's colours. */
        public ColumnTile resolve(ColumnTile tile) {
            Colors now = colors;
            // Call only after ready() returned true, since colors must be built. Reading colors
            // once keeps the epoch and colours from one generation.
            if (now.epoch() != epoch || resolver == null) {
                resolver = new LookResolver(table, now.argb().lookBases(biomes));
                epoch = now.epoch();
            }
            return LookTiles.resolve(tile, resolver);
        }
    }

    static final boolean DUMP_BASES = Boolean.getBoolean("alrarex.dumpLookBases");
    static final String BASES_FILE = "look-bases.txt";

    /**
     * Dev flag {@code -Dalrarex.dumpLookBases=true}: writes every base look's state, biome, face
     * and colour to {@value #BASES_FILE} beside the store (temp file and atomic move). Written when
     * the colours are first built and again on close.
     */
    private void dumpBases() {
        // Only tables keyed by a cache directory are dumped.
        if (!(key instanceof Path directory) || table == null || colors == null) return;
        LookTable looks = table;
        LookResolver.Bases bases = colors.argb().lookBases(biomes);
        StringBuilder out = new StringBuilder("alrarex-look-bases/1 looks ")
                .append(looks.size() - 1).append('\n');
        int written = 0;
        for (int handle = 1; handle < looks.size(); handle++) {
            if (looks.kind(handle) != LookTable.BASE) continue; // only base looks
            int state = looks.a(handle);
            int biome = looks.b(handle);
            int face = looks.c(handle);
            // Each line holds state, biome, face, the colour in hex without leading zeros, and 1
            // when the look is positional.
            out.append(state).append(' ').append(biome).append(' ').append(face).append(' ')
                    .append(Integer.toHexString(bases.color(state, biome, face, 0, 0))).append(' ')
                    .append(bases.positional(state, biome, face) ? 1 : 0).append('\n');
            written++;
        }
        try {
            Path file = directory.resolve(BASES_FILE);
            Path temporary = directory.resolve(BASES_FILE + ".tmp");
            // Writing a temp file and then moving it means readers never see a half-written file.
            Files.writeString(temporary, out);
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            VoxelClient.LOGGER.info("Dev look bases: {} base looks written to {}", written, file);
        } catch (IOException | RuntimeException error) {
            VoxelClient.LOGGER.warn("Dev look bases could not be written", error);
        }
    }

    /** Closes the opened store once it is ready; dumps the bases first under the dev flag. */
    @Override
    public void close() {
        if (DUMP_BASES) dumpBases();
        // The close waits for opening to finish. An open that failed skips the action.
        log.thenAccept(opened -> {
            if (opened != null) opened.close();
        });
    }

    /**
     * Maps biomes to client registry ids; server biome instances are mapped by their key, and
     * unknown biomes fall back to their direct id, or 0.
     */
    static ToIntFunction<Biome> biomeIds(Registry<Biome> client, Registry<Biome> server) {
        // Matched by instance, because server Biome objects are distinct from the client's.
        Map<Biome, Integer> ids = new IdentityHashMap<>();
        for (Biome biome : client) ids.put(biome, client.getId(biome));
        if (server != null) {
            for (Biome biome : server) {
                Identifier key = server.getKey(biome);
                Biome same = key == null ? null : client.getValue(key);
                // Server biomes without a client counterpart are left out and take the fallback
                // below.
                if (same != null) ids.put(biome, client.getId(same));
            }
        }
        return biome -> {
            Integer id = ids.get(biome);
            if (id != null) return id;
            int direct = client.getId(biome);
            // A negative id for an unknown biome becomes 0.
            return Math.max(0, direct);
        };
    }

    /** Id tables over one session's registries: the registry fingerprint and the state and biome names. */
    static LookLog.Ids ids(RegistryAccess registries) {
        // The fingerprint is taken once; the server builds its tables the same way.
        return ServerLookIds.of(registries, RegistryFingerprint.of(registries));
    }
}
