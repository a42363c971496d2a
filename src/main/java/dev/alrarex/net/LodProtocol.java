package dev.alrarex.net;

/**
 * Constants and pure helpers of the LOD session protocol. The message definitions live in
 * {@link LodMessage}, their byte encoding in {@link LodCodec}.
 */
public final class LodProtocol {
    /** Channel identifier of the LOD payload. */
    public static final String CHANNEL = "alrarex:lod";

    /** This side's inclusive wire-version range; peers settle on the highest both support (see {@link #negotiate}). */
    public static final int MIN_VERSION = 4;

    /**
     * Equal to MIN_VERSION, so version 4 is the only one spoken.
     */
    public static final int MAX_VERSION = 4;

    public static final int BEAMS_VERSION = 2;

    public static final int MIDDLES_VERSION = 3;

    public static final int CEILING_VERSION = 4;

    public static final int TILE_FORMAT_LOOKS = 1;

    /** Size and count limits; the decoders reject messages exceeding them. */
    public static final int MAX_SERVERBOUND_BYTES = 32_000;

    /**
     * 1 MiB, which is 1,048,576 bytes.
     */
    public static final int MAX_CLIENTBOUND_BYTES = 1 << 20;
    public static final int MAX_KEYS_PER_MESSAGE = 1024;
    public static final int MAX_TILES_PER_MESSAGE = 512;

    /** Largest tile record a message may carry. */
    public static final int MAX_RECORD_BYTES = 256 * 1024;

    /** Largest definition block a tile message may carry. */
    public static final int MAX_DEFINITION_BYTES = 512 * 1024;

    public static final int MAX_STRING_BYTES = 256;
    public static final int MAX_MIXTURE = 8;
    /** Client-side streaming radius ceiling. */
    public static final int MAX_CLIENT_RADIUS_BLOCKS = 65_536;
    /** Slack added to the world border for the key limit. */
    public static final int KEY_MARGIN_BLOCKS = 98_304;

    /** Half-side of the square that every tile key must intersect. */
    public static final int KEY_LIMIT_BLOCKS = 30_000_000 + KEY_MARGIN_BLOCKS;

    /**
     * Picks the wire version two sides will speak from their inclusive ranges: the highest
     * both support.
     *
     * @return the negotiated version, or {@code -1} when the ranges don't overlap
     */
    public static int negotiate(int theirMin, int theirMax, int ourMin, int ourMax) {
        // Example: theirs 2 to 4 and ours 4 to 4 give min(4, 4) = 4, which is at least max(2, 4) =
        // 4, so the result is 4. Theirs 1 to 3 gives 3 < 4, so the result is -1.
        int version = Math.min(theirMax, ourMax);
        return version >= Math.max(theirMin, ourMin) ? version : -1;
    }

    private LodProtocol() {}
}
