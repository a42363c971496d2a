/*
 * Runs headless fake LOD clients that talk to the server through the injected send function and
 * decode replies with the mod's codec. The constructor lays the fakes out in a grid; tick sends
 * each fake's Hello on the first tick, then moves it along +z and, once receive has stored a
 * session from Welcome, sends Cancel and Want messages every 20 ticks. The received set and the
 * counters are written by receive and read by tick and statusLine, so they are concurrent. The
 * wanted set is replaced as a whole after each re-want.
 */
package dev.alrarex.server.dev;

import dev.alrarex.lod.TileKey;
import dev.alrarex.net.LodCodec;
import dev.alrarex.net.LodMessage;
import dev.alrarex.net.LodProtocol;
import dev.alrarex.net.ProtocolException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Fake LOD clients for the dev server, run headless in the server process. Each fake speaks the
 * wire format through an injected send function and the mod's own {@link LodCodec} (decode
 * included), accepts everything offered, flies towards {@code +z}, and re-wants its interest
 * every 20 ticks with a ring view from the root level down to level 0.
 */
public final class FakeSessions {

    /**
     * Blocks per second; tick divides by 20, so at 10.0 a fake moves 0.5 blocks per tick.
     */
    public static final double SPEED = 10.0;
    static final int SPACING = 3000;
    /**
     * Multiplies a level's tile size into ring distances: at level 1 (size 128) inner is 8.8 × 128
     * = 1126.4 blocks and outer is 8.8 × 256 = 2252.8.
     */
    static final double SPLIT = 8.8;
    /**
     * Sent in Hello, and view uses it as the block radius: 256 × 16 = 4096 blocks.
     */
    static final int RADIUS_CHUNKS = 256;

    public final class Fake {
        final UUID id;
        final double startX;
        final double startZ;
        double x;
        double z;
        /**
         * Stays -1 until a Welcome arrives, and tick sends no Want or Cancel while it is negative;
         * volatile because receive can set it from another thread.
         */
        volatile int session = -1;
        final Set<TileKey> received = ConcurrentHashMap.newKeySet();
        /**
         * The view sent at the last re-want, including keys already received; statusLine subtracts
         * those.
         */
        Set<TileKey> wanted = new HashSet<>();
        final AtomicLong bytes = new AtomicLong();
        final AtomicLong tiles = new AtomicLong();

        Fake(double startX, double startZ) {
            // fakes.size() is read before the constructor's add, so fake i always gets the same
            // name-based UUID.
            this.id = UUID.nameUUIDFromBytes(("alrarex fake " + fakes.size()).getBytes());
            this.startX = startX;
            this.startZ = startZ;
            this.x = startX;
            this.z = startZ;
        }

        public UUID id() {
            return id;
        }

        public double x() {
            return x;
        }

        public double z() {
            return z;
        }
    }

    private final List<Fake> fakes = new ArrayList<>();
    private final String dimension;
    private final BiConsumer<UUID, byte[]> toServer;
    private long ticks;

    public FakeSessions(
            int count, double originX, double originZ, String dimension, BiConsumer<UUID, byte[]> toServer) {
        this.dimension = dimension;
        this.toServer = toServer;
        for (int i = 0; i < count; i++) {
            // Two columns: i=0 at the origin, i=1 at +3000 x, i=2 at +3000 z, i=3 at both.
            fakes.add(new Fake(originX + (i % 2) * SPACING, originZ + (i / 2) * SPACING));
        }
    }

    /** Runs the fake fleet on a daemon thread, one tick (50 ms) at a time, until {@code running} goes false. */
    public void start(BooleanSupplier running, Consumer<Fake> moved) {
        // Each loop runs one tick, reports every fake to the callback, then sleeps 50 ms; an
        // interrupt during the sleep ends the thread.
        Thread.ofPlatform().name("alrarex fake LOD sessions").daemon().start(() -> {
            while (running.getAsBoolean()) {
                tick();
                for (Fake fake : fakes) {
                    moved.accept(fake);
                }
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException interrupted) {
                    return;
                }
            }
        });
    }

    public List<Fake> fakes() {
        return fakes;
    }

    public String dimension() {
        return dimension;
    }

    public boolean owns(UUID player) {
        for (Fake fake : fakes) {
            if (fake.id.equals(player)) {
                return true;
            }
        }
        return false;
    }

    public void tick() {
        ticks++;
        for (Fake fake : fakes) {
            if (ticks == 1) {
                toServer.accept(fake.id, LodCodec.encode(new LodMessage.Hello(LodProtocol.MIN_VERSION, LodProtocol.MAX_VERSION, LodProtocol.TILE_FORMAT_LOOKS, LodProtocol.MAX_MIXTURE, RADIUS_CHUNKS, 0)));
                continue;
            }
            // Position comes from the tick count, not from accumulated steps: tick 40 gives startZ
            // + 40 × 10 / 20 = startZ + 20.
            fake.z = fake.startZ + ticks * SPEED / 20.0;
            if (fake.session < 0 || ticks % 20 != 0) {
                continue;
            }
            Set<TileKey> view = view(fake.x, fake.z);
            List<TileKey> gone = new ArrayList<>();
            // A key counts as gone only if it left the view and never arrived, so received tiles
            // are not cancelled.
            for (TileKey key : fake.wanted) {
                if (!view.contains(key) && !fake.received.contains(key)) {
                    gone.add(key);
                }
            }
            // Nearest first, skipping tiles already received or already wanted.
            List<LodMessage.WantEntry> wants = new ArrayList<>();
            List<TileKey> ordered = new ArrayList<>(view);
            ordered.sort((a, b) -> Double.compare(distance(a, fake.x, fake.z), distance(b, fake.x, fake.z)));
            for (TileKey key : ordered) {
                if (!fake.received.contains(key) && !fake.wanted.contains(key)) {
                    // The priority is the entry's index among the new keys, so the nearest new
                    // tile gets 0.
                    wants.add(new LodMessage.WantEntry(key, wants.size(), false, 0L));
                }
            }
            // Cancels go out in batches of MAX_KEYS_PER_MESSAGE keys and Wants in batches of 512,
            // with all Cancels sent first.
            for (int from = 0; from < gone.size(); from += LodProtocol.MAX_KEYS_PER_MESSAGE) {
                toServer.accept(fake.id, LodCodec.encode(new LodMessage.Cancel(fake.session,
                        gone.subList(from, Math.min(gone.size(), from + LodProtocol.MAX_KEYS_PER_MESSAGE)))));
            }
            for (int from = 0; from < wants.size(); from += 512) {
                toServer.accept(fake.id, LodCodec.encode(new LodMessage.Want(fake.session,
                        wants.subList(from, Math.min(wants.size(), from + 512)))));
            }
            fake.wanted = view;
        }
    }

    /** Server → fake: every inbound message, decoded by the mod's own codec. */
    public void receive(UUID player, byte[] message) {
        for (Fake fake : fakes) {
            if (!fake.id.equals(player)) {
                continue;
            }
            // Bytes are counted before decoding, so a message that fails to decode is still
            // counted.
            fake.bytes.addAndGet(message.length);
            try {
                switch (LodCodec.decodeClientbound(message)) {
                    case LodMessage.Welcome welcome -> fake.session = welcome.session();
                    case LodMessage.Tiles tiles -> {
                        for (LodMessage.TileEntry entry : tiles.entries()) {
                            fake.received.add(entry.key());
                            // Every entry marks its key as received, whatever its status, but only
                            // TILE entries count towards the tile total.
                            if (entry.status() == LodMessage.Status.TILE) {
                                fake.tiles.incrementAndGet();
                            }
                        }
                    }
                    // Changed keys are removed from received, so they count as wanted again in
                    // statusLine.
                    case LodMessage.Changed changed -> changed.keys().forEach(fake.received::remove);
                    default -> {
                    }
                }
            } catch (ProtocolException error) {
                throw new IllegalStateException("fake LOD session got a bad message", error);
            }
            // At most one fake matches an id; a message for an unknown player is ignored.
            return;
        }
    }

    /**
     * Rings centred on the fake: the root level is whole and every level below keeps only the
     * ring just outside its parent's area (level 0 keeps everything within its outer ring).
     */
    static Set<TileKey> view(double x, double z) {
        Set<TileKey> keys = new HashSet<>();
        int radius = RADIUS_CHUNKS * 16;
        int root = TileKey.rootLevel(radius);
        for (int level = root; level >= 0; level--) {
            // The tile edge doubles per level: 64 blocks at level 0, 128 at level 1.
            int size = 64 << level;
            double outer = level == root ? radius : SPLIT * (size << 1);
            double inner = level == 0 || level == root ? 0 : SPLIT * size;
            // This is how many tiles to scan on each side of the centre tile, with one extra so
            // tiles that partly overlap the ring are tested.
            int reach = (int) Math.ceil(outer / size) + 1;
            int cx = (int) Math.floor(x / size);
            int cz = (int) Math.floor(z / size);
            for (int dz = -reach; dz <= reach; dz++) {
                for (int dx = -reach; dx <= reach; dx++) {
                    TileKey key = new TileKey(level, cx + dx, cz + dz);
                    double near = distance(key, x, z);
                    // The ring is capped at the whole radius; above level 0, a tile is kept if its
                    // nearest point lies no closer than one tile size inside the inner edge, so
                    // neighbouring levels overlap slightly.
                    if (near <= Math.min(outer, radius) && (level == 0 || near >= inner - size)) {
                        keys.add(key);
                    }
                }
            }
        }
        return keys;
    }

    /** Euclidean block distance from a point to a tile's footprint (0 when inside). */
    static double distance(TileKey key, double x, double z) {
        double minX = key.minBlockX();
        double minZ = key.minBlockZ();
        double size = key.sizeBlocks();
        // The value is zero when x lies within the tile's span: for minX 0 and size 64, x=100
        // gives 36 and x=30 gives 0.
        double dx = Math.max(Math.max(minX - x, x - (minX + size)), 0);
        double dz = Math.max(Math.max(minZ - z, z - (minZ + size)), 0);
        return Math.sqrt(dx * dx + dz * dz);
    }

    public String statusLine() {
        StringBuilder line = new StringBuilder("fakes");
        for (Fake fake : fakes) {
            // The wanted figure counts only keys that have not arrived yet.
            line.append(String.format(Locale.ROOT, " [%d, %d: %d tiles, %.1f MiB, %d wanted]",
                    (int) fake.x, (int) fake.z, fake.tiles.get(), fake.bytes.get() / (1024.0 * 1024.0),
                    fake.wanted.stream().filter(key -> !fake.received.contains(key)).count()));
        }
        return line.toString();
    }
}
