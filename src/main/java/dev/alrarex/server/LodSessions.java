package dev.alrarex.server;

import dev.alrarex.lod.TileKey;
import dev.alrarex.net.LodCodec;
import dev.alrarex.net.LodMessage;
import dev.alrarex.net.LodProtocol;
import dev.alrarex.net.ProtocolException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;

// The server's side of sessions, deliberately free of every dedicated
// server class so that the whole protocol is exercised by tests.
//
// This class owns the per-player rate accounting because it owns the
// session lifecycle: it bounds and rate-limits the messages that require
// a response, and tells players when not serving is the server's choice.
public final class LodSessions {

    /** Where outbound protocol messages go. The three-argument form runs
     *  the callback once the message has been handed on. */
    public interface Transport {
        void send(UUID player, byte[] message);
        /**
         * With this default the callback runs right after send returns, on the same thread.
         */
        default void send(UUID player, byte[] message, java.lang.Runnable written) {
            send(player, message);
            written.run();
        }
    }

    /** What the advertisement currently says about this server. */
    public record ServerInfo(boolean enabled, String worldId, long registryFingerprint,
                             LodMessage.Limits limits, boolean opening) {
        public ServerInfo(boolean enabled, String worldId, long registryFingerprint,
                          LodMessage.Limits limits) {
            this(enabled, worldId, registryFingerprint, limits, false);
        }
    }

    /** Notified when a session starts (also on a dimension change, with
     *  the new id) or ends. */
    public interface Listener {
        default void started(UUID player, int session, String dimension) {}
        default void ended(UUID player) {}
    }

    /** A snapshot of one session. */
    public record View(UUID player, int session, String dimension, int radiusChunks,
                       int rateKiBps, List<LodMessage.WantEntry> wants, int version) {}

    /**
     * Mutable fields are changed only under the enclosing LodSessions lock. The version and radius
     * stay fixed across dimension changes. Only the id, dimension and outstanding requests are
     * replaced.
     */
    public static final class Session {
        final UUID player;
        int id;
        String dimension;
        final int version;
        final int radiusChunks;
        int rateKiBps;
        final LinkedHashMap<TileKey, LodMessage.WantEntry> outstanding = new LinkedHashMap<>();
        long dropped;

        Session(UUID player, int id, String dimension, int version, int radiusChunks, int rateKiBps) {
            this.player = player;
            this.id = id;
            this.dimension = dimension;
            this.version = version;
            this.radiusChunks = radiusChunks;
            this.rateKiBps = rateKiBps;
        }

        public int id() { return id; }
        public String dimension() { return dimension; }
        public int radiusChunks() { return radiusChunks; }
        public int outstanding() { return outstanding.size(); }
    }

    // Atomic so that ids stay distinct even when several instances or
    // threads create sessions at once.
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final Supplier<ServerInfo> info;
    private final Transport transport;
    private final Consumer<String> problems;
    /**
     * Volatile because listener() is not synchronized while the callbacks run under the lock.
     */
    private volatile Listener listener = new Listener() {};

    private final Map<UUID, Session> sessions = new HashMap<>();

    // Rate accounting per player, kept across the sessions of one
    // connection so a quota cannot be escaped by saying hello again, and
    // judged by wall-clock time rather than ticks.
    private static final class Quota {
        /**
         * A negative value marks a bucket not yet filled, so admit() can fill it with the rate in
         * force at first use.
         */
        double tokens = -1; // lazily initialized to the bucket depth
        long touchedNanos;
        long refused;
    }

    private final java.util.function.LongSupplier clock;

    private final Map<UUID, Quota> quotas = new HashMap<>();

    // Ended players, checked before anything else: a stream already
    // decoded and queued behind the end must not be able to re-open the
    // session. Cleared on disconnect because that stops all input anyway.
    private final Map<UUID, String> closed = new HashMap<>();

    // Handshakes that arrived while serving was off but the server is
    // opening: they are held until serving decides (resumeWaiting)
    // rather than refused.
    private final Map<UUID, LodMessage.Hello> waiting = new HashMap<>();

    // Status counters: a cheap way to see the defences act.
    private long helloCount, refusals, protocolErrors, staleMessages, refusedRequests;

    // A player whose messages are refused this many times in total is
    // ended as a flood.
    static final int FLOOD_MESSAGES = 200;

    // Cancels only shrink the queue, so they cost a fraction of a request.
    static final double CANCEL_COST = 0.2;

    // Forgetting an idle player after this period costs them a fresh
    // quota (they can send only a bucket's worth more); it is a memory
    // bound, not a way around the limit.
    private static final long QUOTA_IDLE_NANOS = 5L * 60 * 1_000_000_000L;
    private static final int QUOTA_SWEEP_SIZE = 256;

    public LodSessions(Supplier<ServerInfo> info, Transport transport, Consumer<String> problems) {
        this(info, transport, problems, System::nanoTime);
    }

    // Tests drive the rate accounting by the clock.
    LodSessions(Supplier<ServerInfo> info, Transport transport,
                Consumer<String> problems, java.util.function.LongSupplier clock) {
        this.info = info;
        this.transport = transport;
        this.problems = problems;
        this.clock = clock;
    }

    public void listener(Listener listener) { this.listener = listener; }

    // --- inbound messages ---

    /** Processes one inbound message for the player, whose current
     *  dimension is known to the caller. */
    public synchronized void receive(UUID player, String dimension, byte[] bytes) {
        if (closed.containsKey(player)) {
            return; // already ended, decoded before this worker dequeued it
        }
        LodMessage message;
        try {
            message = LodCodec.decodeServerbound(bytes);
        } catch (ProtocolException error) {
            end(player, "protocol error: " + error.getMessage());
            return;
        }
        switch (message) {
            case LodMessage.Hello hello -> {
                // The handshake is charged before it is either held or answered.
                if (admit(player, 1)) hello(player, dimension, hello);
            }
            case LodMessage.Want want -> {
                // current() runs before admit(), so a message for a stale session id is dropped
                // without spending tokens.
                Session session = current(player, want.session());
                if (session != null && admit(player, 1)) want(session, want);
            }
            case LodMessage.Cancel cancel -> {
                Session session = current(player, cancel.session());
                // At this cost one token pays for five cancels.
                if (session != null && admit(player, CANCEL_COST)) {
                    for (TileKey key : cancel.keys()) {
                        session.outstanding.remove(key);
                    }
                }
            }
            case LodMessage.Rate rate -> {
                Session session = current(player, rate.session());
                if (session != null && admit(player, 1)) {
                    session.rateKiBps = rate.kiBps();
                }
            }
            case LodMessage.Bye ignored -> {
                // A client goodbye does not mark the player closed, so a later hello may open a
                // new session. It is also not charged against the quota.
                waiting.remove(player);
                if (sessions.remove(player) != null) listener.ended(player);
            }
            // Any decodable kind not handled above ends the player like a protocol error.
            default -> end(player, "unexpected message kind " + message.kind());
        }
    }

    private void hello(UUID player, String dimension, LodMessage.Hello hello) {
        ServerInfo server = info.get();
        // Holding applies only while serving is off. Once enabled, the opening flag is ignored.
        if (!server.enabled() && server.opening()) {
            // Serving is about to be decided; answering now would refuse
            // a handshake that may soon be accepted. Hold it instead.
            waiting.put(player, hello);
            return;
        }
        helloCount++;
        int version = LodProtocol.negotiate(hello.minVersion(), hello.maxVersion(),
                LodProtocol.MIN_VERSION, LodProtocol.MAX_VERSION);
        LodMessage.Refuse refuse = null;
        if (!server.enabled()) {
            refuse = new LodMessage.Refuse(LodMessage.Refuse.DISABLED,
                    "LOD serving is off on this server",
                    LodProtocol.MIN_VERSION, LodProtocol.MAX_VERSION);
        } else if (version < 0) {
            refuse = new LodMessage.Refuse(LodMessage.Refuse.VERSION,
                    "protocol " + hello.minVersion() + "-" + hello.maxVersion()
                            + " not supported",
                    LodProtocol.MIN_VERSION, LodProtocol.MAX_VERSION);
        } else if (hello.tileFormat() != LodProtocol.TILE_FORMAT_LOOKS
                || hello.mixtureLimit() < LodProtocol.MAX_MIXTURE) {
            refuse = new LodMessage.Refuse(LodMessage.Refuse.FORMAT,
                    "tile format " + hello.tileFormat()
                            + " with mixtures of " + hello.mixtureLimit(),
                    LodProtocol.MIN_VERSION, LodProtocol.MAX_VERSION);
        }
        // Any previous session ends here, before the refusal is decided, so a refused re-handshake
        // also loses the session it replaces. The listener sees ended before started.
        if (sessions.remove(player) != null) listener.ended(player);
        if (refuse != null) {
            refusals++;
            transport.send(player, LodCodec.encode(refuse));
            return;
        }
        // The radius is capped at the server's limit. The requested rate is kept as sent.
        Session session = new Session(player, NEXT_ID.getAndIncrement(), dimension, version,
                Math.min(hello.radiusChunks(), server.limits().maxRadiusChunks()),
                hello.rateKiBps());
        sessions.put(player, session);
        welcome(session, server);
        listener.started(player, session.id, dimension);
    }

    /** Negotiates afresh every handshake held while serving was off,
     *  for players whose dimension is still known. */
    public synchronized void resumeWaiting(java.util.function.Function<UUID, String> dimensionOf) {
        // The held handshakes are copied and the map cleared first, because hello() puts a
        // handshake back into waiting when serving is still opening.
        java.util.List<java.util.Map.Entry<UUID, LodMessage.Hello>> held
                = new java.util.ArrayList<>(waiting.entrySet());
        waiting.clear();
        for (java.util.Map.Entry<UUID, LodMessage.Hello> entry : held) {
            String dimension = dimensionOf.apply(entry.getKey());
            // A player ended while the handshake was held stays out.
            if (dimension != null && !closed.containsKey(entry.getKey())) {
                hello(entry.getKey(), dimension, entry.getValue());
            }
        }
    }

    /** How many handshakes are held awaiting the serving decision. */
    public synchronized int waitingCount() { return waiting.size(); }

    private void welcome(Session session, ServerInfo server) {
        transport.send(session.player, LodCodec.encode(new LodMessage.Welcome(
                session.version,
                server.worldId(), server.registryFingerprint(), session.dimension,
                session.id, server.limits())));
    }

    // Per-player token buckets judged by wall-clock time. Tokens count
    // requests; the bucket holds twice the per-second allowance, so
    // normal play never notices, and the beginning is not penalized.
    private boolean admit(UUID player, double cost) {
        // The rate is read on every message, so a changed limit applies at once. A rate of 0
        // leaves an empty bucket, which refuses everything and pushes the player toward the flood
        // limit.
        int rate = info.get().limits().requestsPerSecond();
        long now = clock.getAsLong();
        // Past QUOTA_SWEEP_SIZE tracked players, idle ones are forgotten.
        if (quotas.size() > QUOTA_SWEEP_SIZE) {
            // Sweeping only past the size bound keeps small player counts from scanning the map on
            // every message. A sweep can drop this player's own idle entry, which then starts
            // full.
            quotas.values().removeIf(q -> now - q.touchedNanos > QUOTA_IDLE_NANOS);
        }
        Quota quota = quotas.computeIfAbsent(player, p -> new Quota());
        // The first touch fills the bucket to twice the rate. After that it refills by elapsed
        // seconds times the rate, capped at the depth. For example, at 10 per second the depth is
        // 20, and 3 tokens left idle for 0.5 s become 8.
        if (quota.tokens < 0) quota.tokens = 2.0 * rate;
        else quota.tokens = Math.min(2.0 * rate,
                quota.tokens + (now - quota.touchedNanos) / 1e9 * rate);
        quota.touchedNanos = now;
        if (quota.tokens >= cost) {
            quota.tokens -= cost;
            return true;
        }
        refusedRequests++;
        // This count is never reset by refills or new sessions, only by disconnect, so 200
        // refusals spread over any time still end the player.
        if (++quota.refused >= FLOOD_MESSAGES) {
            end(player, "request flood (" + quota.refused + " messages over "
                    + rate + " per second)");
        }
        return false;
    }

    /** How many messages this player sent while over quota. */
    synchronized long refusedMessages(UUID player) {
        Quota quota = quotas.get(player);
        return quota == null ? 0 : quota.refused;
    }

    /** Tracked players. */
    synchronized int quotaCount() { return quotas.size(); }

    private void want(Session session, LodMessage.Want want) {
        int limit = info.get().limits().maxOutstanding();
        for (LodMessage.WantEntry entry : want.entries()) {
            // A key already outstanding is still accepted at the limit because replacing it does
            // not grow the map. LinkedHashMap keeps such a key at its original position in request
            // order.
            if (session.outstanding.size() >= limit
                    && !session.outstanding.containsKey(entry.key())) {
                // The backpressure bound: overflow is dropped, counted.
                session.dropped++;
                continue;
            }
            // Re-wants replace: the latest entry wins.
            session.outstanding.put(entry.key(), entry);
        }
    }

    private Session current(UUID player, int session) {
        Session current = sessions.get(player);
        // A missing session counts as stale too, for example a Want that arrives after Bye.
        if (current == null || current.id != session) {
            staleMessages++;
            return null;
        }
        return current;
    }

    /**
     * Floods are counted among protocol errors as well. The Bye is sent even when no session
     * exists, and closed keeps every later message out until disconnect.
     */
    private void end(UUID player, String reason) {
        protocolErrors++;
        waiting.remove(player);
        if (sessions.remove(player) != null) listener.ended(player);
        closed.put(player, reason);
        transport.send(player, LodCodec.encode(new LodMessage.Bye(true, reason)));
        problems.accept("LOD session of " + player + " ended: " + reason);
    }

    // --- server events ---

    /** Tells the session the player's dimension. A change gives the
     *  session a new id for the new dimension and drops its outstanding
     *  requests, so the old dimension's tiles are no longer served. */
    public synchronized void dimensionChanged(UUID player, String dimension) {
        Session current = sessions.get(player);
        if (current == null || current.dimension.equals(dimension)) return;
        // The fresh id makes every later message or answer tagged with the old id stale, so
        // old-dimension requests cannot come back.
        current.id = NEXT_ID.getAndIncrement();
        current.dimension = dimension;
        current.outstanding.clear();
        welcome(current, info.get());
        listener.started(player, current.id, dimension);
    }

    public synchronized void disconnected(UUID player) {
        waiting.remove(player);
        if (sessions.remove(player) != null) listener.ended(player);
        // The quota is dropped here too, so a new connection starts with a full bucket.
        closed.remove(player); // stops all input from this player anyway
        quotas.remove(player);
    }

    // --- queues for the tick ---

    /** Copies of each session's outstanding requests under the lock, at
     *  most maxWants per session: holes first, then the rest, each in
     *  request order. */
    public synchronized List<View> snapshot(int maxWants) {
        // Example with maxWants 3 and outstanding [a, b hole, c, d hole]: the result is [b, d, a].
        List<View> views = new ArrayList<>(sessions.size());
        for (Session session : sessions.values()) {
            List<LodMessage.WantEntry> wants = new ArrayList<>(
                    Math.min(maxWants, session.outstanding.size()));
            for (LodMessage.WantEntry entry : session.outstanding.values()) {
                if (wants.size() >= maxWants) break;
                if (entry.hole()) wants.add(entry);
            }
            for (LodMessage.WantEntry entry : session.outstanding.values()) {
                if (wants.size() >= maxWants) break;
                if (!entry.hole()) wants.add(entry);
            }
            views.add(new View(session.player, session.id, session.dimension,
                    session.radiusChunks, session.rateKiBps, wants, session.version));
        }
        return views;
    }

    /** This tile was answered for the player's session; it is no longer
     *  wanted. */
    public synchronized void answered(UUID player, int session, TileKey key) {
        // Answers for an older session id are ignored, so they cannot remove a newer request for
        // the same key.
        Session current = sessions.get(player);
        if (current != null && current.id == session) {
            current.outstanding.remove(key);
        }
    }

    // --- queries and termination ---

    /** A clean server-initiated close: ends the session, notifies the
     *  listener and sends a Bye. Unlike end() it does not mark the player
     *  closed, so the reconnect the goodbye invites stays possible. */
    public synchronized void bye(UUID player, String reason) {
        // Nothing is sent when there is no session. A handshake held in waiting is left alone.
        if (sessions.remove(player) != null) {
            listener.ended(player);
            transport.send(player, LodCodec.encode(new LodMessage.Bye(true, reason)));
        }
    }

    public synchronized Session session(UUID player) { return sessions.get(player); }
    public synchronized int active() { return sessions.size(); }

    public synchronized String statusLine() {
        int outstanding = 0;
        for (Session session : sessions.values()) outstanding += session.outstanding.size();
        return "sessions " + sessions.size()
                + " (hello " + helloCount
                + ", refused " + refusals
                + ", protocol errors " + protocolErrors
                + ", stale " + staleMessages
                + ", over quota " + refusedRequests
                + (waiting.isEmpty() ? "" : ", waiting for the open " + waiting.size()) + ")"
                + ", outstanding " + outstanding;
    }
}
