package dev.alrarex.net;

import dev.alrarex.lod.TileKey;

import java.util.List;

/**
 * One structured message of the LOD session protocol, carried inside a {@link LodPayload}.
 * Serverbound messages flow client to server, clientbound the reverse.
 * {@link LodCodec#decodeClientbound} and {@link LodCodec#decodeServerbound} parse them from bytes.
 */
public sealed interface LodMessage {
    /**
     * The first byte on the wire. Serverbound kinds are 0x01 to 0x05 and clientbound kinds 0x10 to
     * 0x15, and each decoder accepts only its own direction's kinds.
     */
    int kind();

    /** Session id for messages bound to a session, {@code -1} for those that carry none. */
    default int session() {
        return -1;
    }

    // ---- client -> server ----

    /**
     * First message from the client: the inclusive range of wire versions it speaks, its tile
     * format, and its mixture limit, view radius and byte budget.
     */
    record Hello(
            int minVersion, int maxVersion, int tileFormat, int mixtureLimit, int radiusChunks, int rateKiBps)
            implements LodMessage {
        public static final int KIND = 0x01;

        @Override
        public int kind() {
            return KIND;
        }
    }

    /** One tile the client wants, with its rank and, if non-zero, the hash of its cached copy. */
    record WantEntry(TileKey key, int rank, boolean hole, long cachedHash) {}

    /** Tiles the client wants in this session. */
    record Want(int session, List<WantEntry> entries) implements LodMessage {
        public static final int KIND = 0x02;

        public Want {
            // Stored as an immutable copy. List.copyOf throws on null elements.
            entries = List.copyOf(entries);
        }

        @Override
        public int kind() {
            return KIND;
        }
    }

    /** Tiles no longer wanted. */
    record Cancel(int session, List<TileKey> keys) implements LodMessage {
        public static final int KIND = 0x03;

        public Cancel {
            keys = List.copyOf(keys);
        }

        @Override
        public int kind() {
            return KIND;
        }
    }

    /** A new client-side byte budget, KiB/s. */
    record Rate(int session, int kiBps) implements LodMessage {
        public static final int KIND = 0x04;

        @Override
        public int kind() {
            return KIND;
        }
    }

    /** Either peer ends the session; the kind depends on the direction. */
    record Bye(boolean clientbound, String reason) implements LodMessage {
        public static final int KIND_SERVERBOUND = 0x05;
        public static final int KIND_CLIENTBOUND = 0x15;

        @Override
        public int kind() {
            // The decoder sets clientbound from which of the two kinds arrived, so the flag
            // survives a round trip.
            return clientbound ? KIND_CLIENTBOUND : KIND_SERVERBOUND;
        }
    }

    // ---- server -> client ----

    /** The server's limits on radius, outstanding requests, request rate and bandwidth, plus terrain flags. */
    record Limits(
            int maxRadiusChunks, int maxOutstanding, int requestsPerSecond, int kiBps,
            boolean generatedTerrain, boolean savedChunks) {}

    /** Session accepted, with the negotiated version, world identity, registry fingerprint and limits. */
    record Welcome(
            int version, String worldId, long registryFingerprint, String dimension, int session, Limits limits)
            implements LodMessage {
        public static final int KIND = 0x10;

        @Override
        public int kind() {
            return KIND;
        }
    }

    /** Session refused, with a reason code, detail text and the server's version range. */
    record Refuse(int reason, String detail, int serverMin, int serverMax) implements LodMessage {
        public static final int KIND = 0x11;
        /**
         * Values of the reason field.
         */
        public static final int VERSION = 1;
        public static final int DISABLED = 2;
        public static final int FORMAT = 3;

        @Override
        public int kind() {
            return KIND;
        }
    }

    /**
     * The ordinal is the status byte on the wire, so new values go only at the end.
     */
    enum Status {
        TILE,
        UNCHANGED,
        UNAVAILABLE
    }

    /**
     * One tile's answer: a tile record with its hash, a marker that the tile is unchanged
     * since the given hash, or a marker that it cannot be served for the given reason, with
     * a suggested retry interval.
     */
    record TileEntry(
            TileKey key, Status status, boolean provisional, long hash, byte[] record,
            int reason, int retryMillis) {
        /**
         * Values of reason for UNAVAILABLE entries.
         */
        public static final int UNAVAILABLE_NOT_YET = 1;
        public static final int UNAVAILABLE_OUT_OF_RANGE = 2;
        public static final int UNAVAILABLE_NO_DATA = 3;
        public static final int UNAVAILABLE_BUSY = 4;

        public static TileEntry tile(TileKey key, boolean provisional, long hash, byte[] record) {
            // Fields a status does not use are left at 0, false or null. The codec writes only the
            // fields of the entry's own status.
            return new TileEntry(key, Status.TILE, provisional, hash, record, 0, 0);
        }

        public static TileEntry unchanged(TileKey key, long hash) {
            return new TileEntry(key, Status.UNCHANGED, false, hash, null, 0, 0);
        }

        public static TileEntry unavailable(TileKey key, int reason, int retryMillis) {
            return new TileEntry(key, Status.UNAVAILABLE, false, 0, null, reason, retryMillis);
        }
    }

    /** A batch of answers, with the definitions block they come with. */
    record Tiles(int session, byte[] definitions, List<TileEntry> entries) implements LodMessage {
        public static final int KIND = 0x12;

        public Tiles {
            // Immutable copy, as in Want.
            entries = List.copyOf(entries);
        }

        @Override
        public int kind() {
            return KIND;
        }
    }

    /** Tiles whose content changed. */
    record Changed(int session, List<TileKey> keys) implements LodMessage {
        public static final int KIND = 0x13;

        public Changed {
            keys = List.copyOf(keys);
        }

        @Override
        public int kind() {
            return KIND;
        }
    }

    /** The server's limits changed mid-session. */
    record LimitsUpdate(int session, Limits limits) implements LodMessage {
        public static final int KIND = 0x14;

        @Override
        public int kind() {
            return KIND;
        }
    }
}
