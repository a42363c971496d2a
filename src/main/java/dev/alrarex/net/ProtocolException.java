package dev.alrarex.net;

/** A message violates the protocol: oversized, malformed varint, or out-of-range field. */
public final class ProtocolException extends Exception {
    /**
     * Checked, so every decode caller has to handle malformed input explicitly.
     */
    public ProtocolException(String message) {
        super(message);
    }
}
