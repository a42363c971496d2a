package dev.alrarex.server;

import dev.alrarex.VoxelCommon;
import dev.alrarex.lod.TileKey;
import dev.alrarex.lod.color.LookCodec;
import dev.alrarex.lod.color.LookTable;
import dev.alrarex.net.LodCodec;
import dev.alrarex.net.LodMessage;
import dev.alrarex.net.LodProtocol;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.LongSupplier;

/**
 * Answering, prioritizing, policing bandwidth and pacing every connection run on one
 * dedicated thread.
 *
 * <p>Each frame this takes a snapshot of every negotiated connection, hands a bounded
 * batch of wants to each dimension's tile service, assembles the answers from what those
 * services already hold, and queues them. The queue is drained against a byte budget:
 * tokens refill from an injected clock (the monotonic one in production, a manual one
 * under test) and every answer spends what it costs before it may leave. A connection
 * whose transport has too many bytes unwritten receives nothing more until it drains.
 *
 * <p>Background work is held while the mean server tick time stays above the pause
 * threshold, or while an operator holds it.
 */
final class LodDispatcher implements AutoCloseable {
    /** Twenty Hertz. */
    static final long FRAME_NANOS = 50_000_000L;
    /** The largest budget for one message. */
    static final int MESSAGE_BYTES = 128 * 1024;
    /** Bytes that may wait unwritten in one connection's transport. */
    static final int UNWRITTEN_BYTES = 96 * 1024;
    /** A write that takes this long to drain signalled a slower client than assumed. */
    static final long SLOW_WRITE_NANOS = 100_000_000L;
    /** Only writes this fast are evidence the client is asking for more. */
    static final long FAST_WRITE_NANOS = 25_000_000L;
    /** The floor the measured rate may be scaled down to. */
    static final double MIN_RATE_FACTOR = 0.05;
    /** Wants taken from one player per frame. */
    static final int WANTS_PER_FRAME = 256;
    /** Tile keys remembered per player, least recently used dropped first. */
    static final int HELD_KEYS = 32768;
    /** Frames between refreshes of the held keys handed to each service. */
    static final int HELD_REFRESH_FRAMES = 4;
    private static final int RETRY_NO_DATA_MILLIS = 60_000;
    private static final int RETRY_OUT_OF_RANGE_MILLIS = 3_000;

    private final LodSessions sessions;
    private final LookTable table;
    private volatile ServerConfig config;
    private final Function<String, ? extends TileService> services;
    private final Map<UUID, PlayerView> positions;
    private final LodSessions.Transport transport;
    private final TickMonitor ticks;

    /** The subset of the tick thread's player view the dispatcher may read. */
    record PlayerView(String dimension, double x, double z,
                      double borderMinX, double borderMinZ, double borderMaxX, double borderMaxZ) {
    }

    /** Everything the dispatcher remembers about one negotiated session. */
    private static final class Delivery {
        int session = -1;
        String dimension;
        final ArrayDeque<Outgoing> outbox = new ArrayDeque<>();
        long outboxBytes;
        /**
         * The true third argument makes this access-ordered. Both get and put count as a use, so
         * eviction drops the key untouched longest.
         */
        final LinkedHashMap<TileKey, Long> held =
                new LinkedHashMap<>(256, 0.75f, true) {
                    @Override
                    protected boolean removeEldestEntry(Map.Entry<TileKey, Long> eldest) {
                        // Evicts only when the map grows past HELD_KEYS, so at most 32768 keys are
                        // held per player.
                        return size() > HELD_KEYS;
                    }
                };
        final Set<TileKey> queued = new HashSet<>();
        final ArrayDeque<TileKey> changed = new ArrayDeque<>();
        LookCodec.KnownHandles known = new LookCodec.KnownHandles();
        double tokens;
        long bytesSent;
        long tilesSent;
        final AtomicLong unwritten = new AtomicLong();
        final AtomicLong slowestWriteNanos = new AtomicLong();
        double rateFactor = 1;
        boolean rateLimited;
        long adjustedNanos;
        int clientKiBps;

        void newSession(int id, String dimension) {
            session = id;
            this.dimension = dimension;
            outbox.clear();
            outboxBytes = 0;
            held.clear();
            queued.clear();
            changed.clear();
        }
    }

    private final Map<UUID, Delivery> deliveries = new HashMap<>();
    /**
     * Concurrent because ended() may be called from any thread. The queue is drained only inside
     * frame.
     */
    private final ConcurrentLinkedQueue<UUID> ended = new ConcurrentLinkedQueue<>();
    private final Thread thread;
    private volatile boolean running = true;
    private double globalTokens;
    private final LongSupplier clock;
    private long lastRefill;
    private int roundRobin;
    private boolean backgroundHeld;
    private volatile boolean operatorHold;
    private final long[] secondBytes = new long[10];
    private long currentSecond;
    private volatile String status = "";
    private long totalBytes;
    private long totalTiles;
    private long totalUnavailable;
    private long totalNotices;
    private long totalUnchanged;
    private long pausedFrames;
    private long frames;
    /** The held keys handed to each dimension's service, copied once per fifth of a second. */
    private final Map<String, List<TileKey>> heldCopies = new HashMap<>();

    LodDispatcher(LodSessions sessions, LookTable table, ServerConfig config,
                  Function<String, ? extends TileService> services,
                  Map<UUID, PlayerView> positions, LodSessions.Transport transport, TickMonitor ticks) {
        this.sessions = sessions;
        this.table = table;
        this.config = config;
        this.services = services;
        this.positions = positions;
        this.transport = transport;
        this.ticks = ticks;
        this.clock = System::nanoTime;
        this.lastRefill = clock.getAsLong();
        // As a daemon, this thread does not keep the JVM alive on its own.
        this.thread = Thread.ofPlatform().name("alrarex LOD dispatcher").daemon().start(this::loop);
    }

    /**
     * A dispatcher that never starts its thread and takes its clock from {@link #step}, for
     * tests that drive every frame.
     */
    LodDispatcher(LodSessions sessions, LookTable table, ServerConfig config,
                  Function<String, ? extends TileService> services,
                  Map<UUID, PlayerView> positions, LodSessions.Transport transport,
                  TickMonitor ticks, boolean manual) {
        this.sessions = sessions;
        this.table = table;
        this.config = config;
        this.services = services;
        this.positions = positions;
        this.transport = transport;
        this.ticks = ticks;
        this.clock = () -> manualNanos;
        this.lastRefill = clock.getAsLong();
        this.thread = null;
    }

    /**
     * Field initializers run before the constructor body, so the manual clock already reads ten
     * seconds when lastRefill is taken.
     */
    private long manualNanos = 10_000_000_000L;

    /** Advances the manual clock and runs one frame. */
    void step(double seconds) {
        if (thread != null) throw new IllegalStateException("step() drives only a manual dispatcher");
        // The fractional nanosecond is truncated.
        manualNanos += (long) (seconds * 1_000_000_000.0);
        frame();
    }

    /** Holds background work regardless of tick times. */
    void operatorHold(boolean hold) {
        this.operatorHold = hold;
    }

    boolean operatorHeld() {
        return operatorHold;
    }

    void reconfigure(ServerConfig config) {
        this.config = config;
    }

    /** Any thread: the player is forgotten at the start of the next frame. */
    void ended(UUID player) {
        ended.add(player);
    }

    private void loop() {
        while (running) {
            long start = System.nanoTime();
            try {
                frame();
            } catch (Throwable t) {
                VoxelCommon.LOGGER.error("LOD dispatcher frame failed", t);
            }
            // A frame that overruns 50 ms is followed immediately by the next, with no sleep.
            long sleep = FRAME_NANOS - (System.nanoTime() - start);
            if (sleep > 0) {
                try {
                    Thread.sleep(sleep / 1_000_000, (int) (sleep % 1_000_000));
                } catch (InterruptedException e) {
                    // An interrupt, which close sends, ends the loop.
                    return;
                }
            }
        }
    }

    private void frame() {
        frames++;
        UUID ended;
        while ((ended = this.ended.poll()) != null) {
            deliveries.remove(ended);
        }
        // Hysteretic, so the background hold does not flap around one threshold.
        double mean = ticks.meanMs(60);
        // Background work is held once the mean rises above the pause threshold. It is released
        // only once the mean falls below the resume threshold.
        if (!backgroundHeld && mean > config.pauseTickMs()) backgroundHeld = true;
        else if (backgroundHeld && mean < config.resumeTickMs()) backgroundHeld = false;
        if (backgroundHeld || operatorHold) pausedFrames++;

        List<LodSessions.View> views = sessions.snapshot(WANTS_PER_FRAME);
        Map<String, List<LodSessions.View>> byDimension = new HashMap<>();
        for (LodSessions.View view : views) {
            Delivery delivery = deliveries.computeIfAbsent(view.player(), p -> new Delivery());
            // Delivery starts with session -1, so the first view always resets it. A new session
            // id discards everything queued or held for the previous one.
            if (delivery.session != view.session()) delivery.newSession(view.session(), view.dimension());
            delivery.clientKiBps = view.rateKiBps();
            byDimension.computeIfAbsent(view.dimension(), d -> new ArrayList<>()).add(view);
        }

        for (var entry : byDimension.entrySet()) {
            TileService service = services.apply(entry.getKey());
            if (service == null) continue;
            serve(entry.getKey(), service, entry.getValue());
        }
        // Cached copies are kept only for dimensions that had at least one view this frame. A
        // dimension that reappears is refreshed at once.
        heldCopies.keySet().retainAll(byDimension.keySet());
        send();
    }

    private void serve(String dimension, TileService service, List<LodSessions.View> views) {
        Map<TileKey, Double> requested = new LinkedHashMap<>();
        // Recomputing every player's set every frame is the cost that grows with players,
        // not with terrain: copy it once per fifth of a second and reuse the rest.
        boolean refreshHeld = frames % HELD_REFRESH_FRAMES == 0 || !heldCopies.containsKey(dimension);
        // On the frames between refreshes the previous list is passed to the service unchanged.
        // Keys held since the last refresh are not in it yet.
        List<TileKey> held = refreshHeld ? new ArrayList<>() : heldCopies.get(dimension);
        for (LodSessions.View view : views) {
            Delivery delivery = deliveries.get(view.player());
            PlayerView where = positions.get(view.player());
            // Held keys are collected before the position check below. A player standing in
            // another dimension, or with no position, still keeps its tiles in the set handed to
            // the service.
            if (refreshHeld) held.addAll(delivery.held.keySet());
            if (where == null || !where.dimension().equals(view.dimension())) continue;
            // Radii are in chunks and distances in blocks, 16 blocks to a chunk. Example: a
            // requested radius of 32 with a maximum of 24 gives 384 blocks.
            double limit = 16.0 * Math.min(view.radiusChunks(), config.maxRadiusChunks());
            // The multiplication is done in long, so a large KiB setting cannot overflow int.
            long queueCap = config.maxQueuedKiB() * 1024L;
            for (LodMessage.WantEntry want : view.wants()) {
                TileKey key = want.key();
                // A key already waiting in the outbox is not answered twice. It leaves this set
                // when sendOne takes it.
                if (delivery.queued.contains(key)) continue;
                // Past the queue cap no further answer is queued for this player.
                boolean full = delivery.outboxBytes >= queueCap;
                double distance = distance(key, where.x(), where.z());
                if (distance > limit || outsideBorder(key, where)) {
                    if (full) continue;
                    answer(view, delivery, LodMessage.TileEntry.unavailable(key,
                            LodMessage.TileEntry.UNAVAILABLE_OUT_OF_RANGE, RETRY_OUT_OF_RANGE_MILLIS), null);
                    totalUnavailable++;
                    continue;
                }
                if (!service.servable(key)) {
                    if (full) continue;
                    answer(view, delivery, LodMessage.TileEntry.unavailable(key,
                            LodMessage.TileEntry.UNAVAILABLE_NO_DATA, RETRY_NO_DATA_MILLIS), null);
                    totalUnavailable++;
                    continue;
                }
                Built built = service.current(key);
                if (built != null) {
                    if (full) continue;
                    // A cached hash of 0 never matches, so the full tile is sent.
                    if (want.cachedHash() != 0 && want.cachedHash() == built.hash()) {
                        answer(view, delivery, LodMessage.TileEntry.unchanged(key, built.hash()), null);
                        totalUnchanged++;
                    } else {
                        answer(view, delivery, LodMessage.TileEntry.tile(key, built.provisional(),
                                built.hash(), built.record(view.version())), built.handles());
                    }
                    // The hash remembered here is what the rebuild callback compares against to
                    // decide on a change notice.
                    delivery.held.put(key, built.hash());
                    // Only an outdated tile is also requested for rebuilding.
                    if (!service.outdated(key)) continue;
                }
                // Holes come first; everything else is ordered by distance.
                requested.merge(key, want.hole() ? 0.0 : distance, Math::min);
            }
        }
        if (refreshHeld) heldCopies.put(dimension, held);
        List<TileService.Request> requests = new ArrayList<>(requested.size());
        for (var r : requested.entrySet()) requests.add(new TileService.Request(r.getKey(), r.getValue()));
        // One call per dimension carries every player's requests and held keys.
        service.frame(requests, held, backgroundHeld || operatorHold, built -> {
            for (LodSessions.View view : views) {
                Delivery delivery = deliveries.get(view.player());
                Long hash = delivery.held.get(built.key());
                // hash is a Long and built.hash() a primitive long, so this unboxes and compares
                // by value. A player whose held hash already matches the rebuilt tile gets no
                // notice.
                if (hash == null || hash == built.hash()) continue;
                PlayerView where = positions.get(view.player());
                // Only players within the update radius are told about the change.
                if (where == null
                        || distance(built.key(), where.x(), where.z())
                        > 16.0 * config.updateRadiusChunks()) continue;
                delivery.changed.add(built.key());
                // Dropping the key means one rebuild yields at most one notice per player, until a
                // fresh answer puts the key back in held.
                delivery.held.remove(built.key());
            }
        });
    }

    private void answer(LodSessions.View view, Delivery delivery, LodMessage.TileEntry entry, int[] handles) {
        // Every answer is charged a fixed 24 bytes plus its record. Unchanged and unavailable
        // answers, which carry no record, cost exactly 24.
        int bytes = 3 * 8 + (entry.record() == null ? 0 : entry.record().length);
        delivery.outbox.add(new Outgoing(entry, handles, bytes));
        delivery.outboxBytes += bytes;
        delivery.queued.add(entry.key());
        sessions.answered(view.player(), view.session(), entry.key());
    }

    private void send() {
        long now = clock.getAsLong();
        // At most one second of refill, so a long stall cannot fund a burst.
        double seconds = Math.min(1.0, (now - lastRefill) / 1e9);
        lastRefill = now;
        double global = config.globalKiBps() * 1024.0;
        // The global bucket holds at most one second of the global rate. Example: 4096 KiB/s caps
        // it at 4 MiB.
        globalTokens = Math.min(global, globalTokens + global * seconds);
        List<UUID> players = new ArrayList<>(deliveries.keySet());
        if (players.isEmpty()) {
            publish(now);
            return;
        }
        for (UUID player : players) {
            Delivery delivery = deliveries.get(player);
            // Each connection's rate is re-evaluated at most once per second. The slowest write
            // seen in that second is taken and reset to zero.
            if (now - delivery.adjustedNanos >= 1_000_000_000L) {
                delivery.adjustedNanos = now;
                delivery.rateFactor = adjustRate(delivery.rateFactor,
                        delivery.slowestWriteNanos.getAndSet(0), delivery.rateLimited);
                delivery.rateLimited = false;
            }
            double rate = playerRate(delivery);
            // Each player's bucket is likewise capped at one second of that player's current rate.
            delivery.tokens = Math.min(rate, delivery.tokens + rate * seconds);
            if (delivery.changed.isEmpty()) continue;
            // Notices cost no tokens.
            List<TileKey> keys = new ArrayList<>();
            while (!delivery.changed.isEmpty() && keys.size() < LodProtocol.MAX_KEYS_PER_MESSAGE) keys.add(delivery.changed.poll());
            transport.send(player, LodCodec.encode(new LodMessage.Changed(delivery.session, keys)));
            totalNotices += keys.size();
        }
        // Round-robin over the players until the global budget or every outbox runs out.
        boolean progress = true;
        // Passes repeat only while some player sent something in the previous pass. A pass in
        // which everyone is empty, out of tokens or backed up ends the loop.
        while (progress && globalTokens > 0) {
            progress = false;
            for (int i = 0; i < players.size() && globalTokens > 0; i++) {
                UUID player = players.get((roundRobin + i) % players.size());
                Delivery delivery = deliveries.get(player);
                if (delivery.outbox.isEmpty()) continue;
                // Tokens can be negative after an oversized first answer, so this is a
                // less-or-equal test rather than an equality test.
                if (delivery.tokens <= 0.0) {
                    // Counted at the next rate adjustment.
                    delivery.rateLimited = true;
                    continue;
                }
                // Budget, do not predict: whatever the transport does to buffer bytes, this
                // never puts more than UNWRITTEN_BYTES in front of it.
                long room = UNWRITTEN_BYTES - delivery.unwritten.get();
                if (room <= 0) continue;
                // Taking the minimum of message cap, transport room, player tokens and global
                // tokens, floored at 1, means sendOne always gets a positive budget. Example:
                // tokens 10,000, global 500,000 and room 98,304 give a budget of 10,000.
                int budget = (int) Math.max(1.0, Math.min(Math.min(MESSAGE_BYTES, room),
                        Math.min(delivery.tokens, globalTokens)));
                int bytes = sendOne(player, delivery, budget);
                delivery.tokens -= bytes;
                globalTokens -= bytes;
                progress = true;
            }
            // Advancing the start index each pass rotates which player is served first, so no
            // single player always gets the global budget first.
            roundRobin++;
        }
        publish(now);
    }

    /** Packs the oldest queued answers it may carry, dedupes their look definitions, sends. */
    private int sendOne(UUID player, Delivery delivery, int budget) {
        List<LodMessage.TileEntry> entries = new ArrayList<>();
        List<Integer> handles = new ArrayList<>();
        int bytes = 0;
        // At most 512 answers go into one message, whatever the budget.
        while (!delivery.outbox.isEmpty() && entries.size() < LodProtocol.MAX_TILES_PER_MESSAGE) {
            Outgoing next = delivery.outbox.peek();
            // The first answer always goes, however large.
            if (!entries.isEmpty() && bytes + next.bytes() > budget) break;
            delivery.outbox.poll();
            delivery.outboxBytes -= next.bytes();
            entries.add(next.entry());
            delivery.queued.remove(next.entry().key());
            bytes += next.bytes();
            if (next.handles() != null) {
                for (int h : next.handles()) handles.add(h);
            }
            if (next.entry().status() == LodMessage.Status.TILE) delivery.tilesSent++;
        }
        int[] roots = new int[handles.size()];
        for (int i = 0; i < roots.length; i++) roots[i] = handles.get(i);
        ByteArrayOutputStream definitions = new ByteArrayOutputStream();
        // The known-handle state lives on the delivery, so deduplication spans all messages of
        // this connection.
        LookCodec.writeClosure(table, roots, roots.length, delivery.known, definitions);
        byte[] message = LodCodec.encode(new LodMessage.Tiles(
                delivery.session, definitions.toByteArray(), entries));
        // The charge is taken before the bytes are handed over.
        long sentAt = clock.getAsLong();
        delivery.unwritten.addAndGet(message.length);
        // The completion callback undoes the unwritten charge and records how long the write took.
        // Both are atomics because the callback updates them outside the frame.
        transport.send(player, message, () -> {
            delivery.unwritten.addAndGet(-message.length);
            delivery.slowestWriteNanos.accumulateAndGet(clock.getAsLong() - sentAt, Math::max);
        });
        delivery.bytesSent += message.length;
        totalBytes += message.length;
        totalTiles += entries.size();
        // The bytes go into the slot of the last published second, not the clock's current second.
        secondBytes[(int) (currentSecond % secondBytes.length)] += message.length;
        return message.length;
    }

    private double playerRate(Delivery delivery) {
        double kiBps = config.playerKiBps();
        // A client rate of zero or less means the client set no limit, and the server's per-player
        // rate applies alone.
        if (delivery.clientKiBps > 0) kiBps = Math.min(kiBps, delivery.clientKiBps);
        return kiBps * 1024.0 * delivery.rateFactor;
    }

    /** The adjustment of one connection's rate after a second of evidence. */
    static double adjustRate(double factor, long slowestWriteNanos, boolean rateLimited) {
        // Slow writes cut the factor by 30% per second, down to a floor of 5%: 1.0, then 0.7, then
        // 0.49. Recovery is 0.1 per second, capped at 1.0, and only while the connection ran out
        // of tokens and wrote quickly.
        if (slowestWriteNanos > SLOW_WRITE_NANOS) return Math.max(MIN_RATE_FACTOR, factor * 0.7);
        if (rateLimited && slowestWriteNanos < FAST_WRITE_NANOS) return Math.min(1.0, factor + 0.1);
        return factor;
    }

    private void publish(long now) {
        long second = now / 1_000_000_000L;
        if (second == currentSecond) return;
        // Seconds in which nothing was sent are cleared, so the total does not keep
        // showing an old burst as current.
        for (long s = currentSecond + 1; s <= second && s - currentSecond <= secondBytes.length; s++) {
            secondBytes[(int) (s % secondBytes.length)] = 0;
        }
        currentSecond = second;
        long sum = 0;
        for (long b : secondBytes) sum += b;
        int queued = 0;
        // Starting at 1 means that with no connections the lowest rate reads 100%.
        double slowest = 1;
        for (Delivery delivery : deliveries.values()) {
            queued += delivery.outbox.size();
            slowest = Math.min(slowest, delivery.rateFactor);
        }
        status = String.format(Locale.ROOT,
                "sent %.1f KiB/s over 10 s, %d MiB and %d answers in total (%d unchanged, %d unavailable),"
                        + " %d notices, %d answers queued, lowest rate %.0f%%, background %s",
                sum / 10.0 / 1024.0, totalBytes >> 20, totalTiles, totalUnchanged, totalUnavailable,
                totalNotices, queued, slowest * 100.0, operatorHold ? "held (paused by an operator)"
                        : backgroundHeld ? "held (ticks slow)" : "free");
    }

    String statusLine() {
        return status;
    }

    /** How many bytes of answers are queued for one player. */
    long queuedBytes(UUID player) {
        Delivery delivery = deliveries.get(player);
        return delivery == null ? 0 : delivery.outboxBytes;
    }

    long pausedFrames() {
        return pausedFrames;
    }

    /** Horizontal blocks from the point to the nearest edge of the tile. */
    static double distance(TileKey key, double x, double z) {
        double minX = key.minBlockXLong();
        double minZ = key.minBlockZLong();
        double size = key.sizeBlocks();
        // Inside the tile both terms are negative, so the distance is zero. Example: a tile at 0
        // with size 16 and x = 20 gives dx = 4.
        double dx = Math.max(Math.max(minX - x, x - (minX + size)), 0.0);
        double dz = Math.max(Math.max(minZ - z, z - (minZ + size)), 0.0);
        return Math.sqrt(dx * dx + dz * dz);
    }

    static boolean outsideBorder(TileKey key, PlayerView where) {
        double minX = key.minBlockXLong();
        double minZ = key.minBlockZLong();
        double size = key.sizeBlocks();
        // A tile that only touches the border line counts as outside.
        return minX >= where.borderMaxX() || minZ >= where.borderMaxZ()
                || minX + size <= where.borderMinX() || minZ + size <= where.borderMinZ();
    }

    @Override
    public void close() {
        // Clearing running first ends the loop even if the interrupt lands outside the sleep. The
        // join waits at most five seconds.
        running = false;
        if (thread == null) return;
        thread.interrupt();
        try {
            thread.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private record Outgoing(LodMessage.TileEntry entry, int[] handles, int bytes) {
    }
}
