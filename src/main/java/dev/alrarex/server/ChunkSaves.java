package dev.alrarex.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.server.level.ServerLevel;

/// Hands chunk-save notifications to each listening dimension, packed as chunk x in the high and chunk z in the low 32 bits.
public final class ChunkSaves {
    private static final Map<ServerLevel, ConcurrentLinkedQueue<Long>> QUEUES =
            new ConcurrentHashMap<>();

    private ChunkSaves () {}

    public static void saved (ServerLevel level, int chunkX, int chunkZ) {
        ConcurrentLinkedQueue<Long> queue = QUEUES.get(level);
        // The mask stops a negative z from sign-extending over x. For example, x=1, z=-1 packs to
        // 0x00000001FFFFFFFF. Saves in levels with no listener are dropped.
        if (queue != null) queue.add(((long)chunkX << 32) | chunkZ & 0xffffffffL);
    }

    static ConcurrentLinkedQueue<Long> listen (ServerLevel level) {
        ConcurrentLinkedQueue<Long> queue = new ConcurrentLinkedQueue<>();
        // Replaces any earlier queue for this level, so only the latest listener receives
        // notifications.
        QUEUES.put(level, queue);
        return queue;
    }

    static void stop (ServerLevel level, ConcurrentLinkedQueue<Long> queue) {
        // Removes only if this queue is still registered, so closing an older service leaves a
        // newer listener in place. The queue is null when saved chunks are not served.
        if (queue != null) QUEUES.remove(level, queue);
    }
}
