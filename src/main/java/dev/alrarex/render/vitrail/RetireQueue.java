package dev.alrarex.render.vitrail;

import dev.alrarex.VoxelClient;

import java.util.ArrayDeque;
import java.util.function.Consumer;

/**
 * Delays closing items by a fixed number of frames after they are retired.
 */
final class RetireQueue<T> {

    private record Entry<T>(T item, long frame) {}

    private final int delayFrames;
    private final ArrayDeque<Entry<T>> entries = new ArrayDeque<>();
    private int closeFailures;

    RetireQueue(int delayFrames) {
        // At least one frame, so an item is never closed in the frame it was retired.
        if (delayFrames < 1) throw new IllegalArgumentException("delay must be at least one frame");
        this.delayFrames = delayFrames;
    }

    void retire(T item, long frame) {
        entries.addLast(new Entry<>(item, frame));
    }

    /** FIFO, and stops at the first entry too young to close. A failed close still
     *  consumes its entry, and only the first failure is logged. */
    void release(long frame, Consumer<T> closer) {
        // E.g. retired at frame 10 with delay 3, it closes from release(13) onward. Stopping at
        // the first young entry assumes frames are retired in nondecreasing order.
        while (!entries.isEmpty() && entries.peekFirst().frame() + delayFrames <= frame) {
            close(entries.pollFirst().item(), closer);
        }
    }

    /** Closes every queued item, including ones newer than the release delay. */
    void releaseAll(Consumer<T> closer) {
        while (!entries.isEmpty()) close(entries.pollFirst().item(), closer);
    }

    private void close(T item, Consumer<T> closer) {
        try {
            closer.accept(item);
        } catch (RuntimeException error) {
            // Every failure is counted, but only the first is logged.
            if (++closeFailures == 1) {
                VoxelClient.LOGGER.warn("Closing a retired GPU object failed; the rest of the queue is still closed (later failures are only counted)", error);
            }
        }
    }

    int closeFailures() {
        return closeFailures;
    }

    int size() {
        return entries.size();
    }
}
