package dev.alrarex.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.GpuQueryPool;
import com.mojang.renderpearl.api.device.GpuDevice;

import java.util.OptionalLong;
import java.util.function.LongConsumer;

/** The GPU-side frame clock: times from the GPU's own timestamps, not from how long a frame took on the CPU. */
final class GpuFrameClock implements AutoCloseable {
    /** Two timestamps per slice; this many slices can be pending at once before {@link #begin} skips. */
    private static final int SLOTS = 16;

    /**
     * Slice i uses query 2i for its start and 2i+1 for its end, so the pool holds SLOTS * 2
     * queries.
     */
    private final GpuQueryPool pool;
    private final double nanosPerTick;
    /**
     * Per slot, whether the slice was marked when it closed; poll reads this instead of the live
     * flag.
     */
    private final boolean[] marked = new boolean[SLOTS];
    private int writeSlot;
    private int readSlot;
    private int pendingCount;
    private boolean open;
    private boolean markOpen;

    private GpuFrameClock(GpuQueryPool pool, double nanosPerTick) {
        this.pool = pool;
        this.nanosPerTick = nanosPerTick;
    }

    /** Creates the clock against the GPU device currently installed in the render system. */
    static GpuFrameClock create() {
        GpuDevice device = RenderSystem.getDevice();
        double period = device.getDeviceInfo().timestampPeriod();
        // Written as a negation so NaN is rejected as well as zero and negatives.
        if (!(period > 0)) {
            throw new IllegalStateException("device reports timestampPeriod " + period);
        }
        return new GpuFrameClock(device.createTimestampQueryPool(SLOTS * 2), period);
    }

    /** Opens a slice by writing its start timestamp. Does nothing while a slice is open or every slot is pending. */
    void begin() {
        // The full check keeps writeSlot from overwriting a slot whose values poll has not read
        // yet.
        if (open || pendingCount == SLOTS) return; // already measuring / too many in flight
        RenderSystem.getDevice().createCommandEncoder().writeTimestamp(pool, writeSlot * 2);
        open = true;
        // Cleared per slice, so a mark never carries over into the next slice.
        markOpen = false;
    }

    /** Marks the slice now open, so its duration is reported once the GPU values arrive. */
    void mark() {
        if (open) markOpen = true;
    }

    /** Closes the current slice. Safe to call without a matching {@link #begin}. */
    void end() {
        if (!open) return;
        RenderSystem.getDevice().createCommandEncoder().writeTimestamp(pool, writeSlot * 2 + 1);
        open = false;
        marked[writeSlot] = markOpen;
        pendingCount++;
        // Wraps from 15 to 0; with the full check above, writeSlot never passes readSlot.
        writeSlot = (writeSlot + 1) % SLOTS;
    }

    /**
     * Offers the durations of every slice whose values have arrived, oldest first. A slice whose
     * values are not ready yet stays pending and no slice after it is offered.
     *
     * <p>Whether a slice is offered was decided when it was written: only marked slices are offered.
     * A ready value that is zero or negative is dropped along with its slice.
     */
    void poll(LongConsumer sink) {
        while (pendingCount > 0) {
            OptionalLong[] values = pool.getValues(readSlot * 2, 2);
            if (values[0].isEmpty() || values[1].isEmpty()) return; // still in flight; read order is FIFO
            long ticks = values[1].getAsLong() - values[0].getAsLong();
            // Converts ticks to nanoseconds: 2500 ticks at a period of 0.5 give 1250.
            if (ticks > 0 && marked[readSlot]) sink.accept(Math.round(ticks * nanosPerTick));
            pendingCount--;
            readSlot = (readSlot + 1) % SLOTS;
        }
    }

    @Override
    public void close() {
        pool.close();
    }
}
