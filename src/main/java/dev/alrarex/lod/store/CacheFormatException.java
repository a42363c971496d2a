package dev.alrarex.lod.store;

/// Why a LOD cache body could not be used: written in another format, or
/// corrupt.
final class CacheFormatException extends Exception {
    enum Kind {
        /// The body was written for a format this code does not read.
        MISMATCH,

        /// The bytes are not a valid cache body.
        CORRUPT
    }

    private final Kind kind;

    CacheFormatException(Kind kind, String message) {
        // No cause, and suppression and stack traces are off, so throwing one is cheap and it
        // carries only its kind and message.
        super(message, null, false, false);
        this.kind = kind;
    }

    /**
     * Lets a caller tell MISMATCH from CORRUPT without parsing the message.
     */
    Kind kind() {
        return kind;
    }

    static CacheFormatException corrupt(String message) {
        return new CacheFormatException(Kind.CORRUPT, message);
    }

    static CacheFormatException mismatch(String message) {
        return new CacheFormatException(Kind.MISMATCH, message);
    }
}
