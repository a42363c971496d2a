package dev.alrarex.lod.store;

/// A new tile was not accepted for persistence.
///
/// The tile itself stays usable for the current session; it is only not
/// cached.
public final class CacheWriteRejectedException extends IllegalStateException {
    /**
     * Carries the failure that kept the look definitions from being saved.
     */
    public CacheWriteRejectedException(Throwable cause) {
        super("LOD cache definitions could not be saved; this tile was not"
                + " accepted for persistence", cause);
    }

    /**
     * No cause: the pending-write limit was reached.
     */
    public CacheWriteRejectedException() {
        super("LOD cache pending limit reached; this tile was not accepted for"
                + " persistence");
    }
}
