package dev.alrarex.config;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

/**
 * The machine's ceiling as configuration sees it: its cores and its physical memory.
 */
public record Machine(int cores, long memoryBytes) {
    public static Machine current() {
        // 0 means the physical memory is unknown.
        long memory = 0;
        // Physical memory is known only through the HotSpot MXBean; without it the figure stays 0.
        if (ManagementFactory.getOperatingSystemMXBean() instanceof OperatingSystemMXBean os) {
            memory = os.getTotalMemorySize();
        }

        return new Machine(Runtime.getRuntime().availableProcessors(), memory);
    }

    /** This machine's memory in GiB, rounded down. */
    public long memoryGiB() {
        // Shifting by 30 divides by 2^30 and rounds down. For example, 17179869184 bytes is 16,
        // and an unknown 0 stays 0.
        return memoryBytes >> 30;
    }
}
