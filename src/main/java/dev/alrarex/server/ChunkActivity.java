package dev.alrarex.server;

import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;

import java.util.function.BooleanSupplier;

/// Tracks whether the server is still loading chunks, so background work can wait until the chunk count has been steady for a while.
/// The client's exact generation polls its own instance as a [BooleanSupplier].
public final class ChunkActivity implements BooleanSupplier {
    static final long QUIET_NANOS = 2_000_000_000L;
    private final ServerChunkCache chunks;
    /**
     * -1 matches no real count. The first sample therefore always records a change and reports
     * busy for QUIET_NANOS.
     */
    private int lastLoaded = -1;
    private long lastChangeNanos;
    private volatile boolean busy;

    public ChunkActivity (ServerLevel level) { this.chunks = level.getChunkSource(); }

    void sample () {
        long now = System.nanoTime();
        int loaded = chunks.getLoadedChunksCount();
        if (loaded != lastLoaded) {
            lastLoaded = loaded;
            lastChangeNanos = now;
        }
        // Busy while tasks are pending or within two seconds of the last change in the loaded
        // count. The other fields are plain, so sample must not run on several threads at once;
        // only busy is read elsewhere.
        busy = chunks.getPendingTasksCount() > 0 || now - lastChangeNanos < QUIET_NANOS;
    }

    boolean busy () { return busy; }

    /// Samples and answers at once, for a poller that owns this instance.
    @Override
    public boolean getAsBoolean () {
        sample();
        return busy;
    }

    @Override
    public String toString () { return lastLoaded + " chunks loaded, " + (busy ? "busy" : "quiet"); }
}
