/*
 * Identifies the running garbage collector from the names of the JVM's collector beans, records
 * the maximum heap, and turns them into at most one warning line. current builds the advice once
 * from the management beans and caches it. logAtStartup logs the collector and heap, then any
 * hint.
 */
package dev.alrarex.client;

import dev.alrarex.VoxelClient;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryManagerMXBean;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/** Which garbage collector Java chose for this client, and advice when it or the heap size
    is likely to make distant terrain stutter. */
public record GcAdvice(Collector collector, List<String> beanNames, long maxHeapBytes) {

    /** Collector families, with the Java argument that selects the ones worth warning about. */
    public enum Collector {
        G1("G1", null),
        ZGC("ZGC", null),
        SHENANDOAH("Shenandoah", null),
        /**
         * Only Parallel and Serial carry an argument, and a non-null argument is what makes hint
         * warn about the collector.
         */
        PARALLEL("Parallel", "-XX:+UseParallelGC"),
        SERIAL("Serial", "-XX:+UseSerialGC"),
        UNKNOWN("unknown", null);

        private final String displayName;
        private final String argument;
        Collector(String displayName, String argument) {
            this.displayName = displayName;
            this.argument = argument;
        }

        public String displayName() {
            return displayName;
        }
    }

    /** Below this heap size the hint suggests more memory. */
    static final long LOW_HEAP_BYTES = 3_758_096_384L; // 3.5 GiB

    private static final double GIB = 1024.0 * 1024.0 * 1024.0;
    /**
     * Filled lazily by current; volatile so a value set on one thread is seen on others.
     */
    private static volatile GcAdvice current;

    public GcAdvice {
        // Copies the names into an unmodifiable list, so later changes to the caller's list do not
        // reach the record; a null name throws.
        beanNames = List.copyOf(beanNames);
    }

    public static GcAdvice current() {
        GcAdvice advice = current;
        // Two threads can both see null and each build advice; whichever writes last stays cached.
        if (advice == null) {
            advice = of(ManagementFactory.getGarbageCollectorMXBeans().stream()
                    .map(MemoryManagerMXBean::getName)
                    .toList(), Runtime.getRuntime().maxMemory());
            current = advice;
        }
        return advice;
    }

    static GcAdvice of(List<String> beanNames, long maxHeapBytes) {
        return new GcAdvice(classify(beanNames), beanNames, maxHeapBytes);
    }

    static Collector classify(List<String> beanNames) {
        // The first name matching any rule decides; for example, "G1 Young Generation" lowercases
        // to a "g1 " prefix and gives G1. Names matching no rule give UNKNOWN, as does an empty
        // list.
        for (String name : beanNames) {
            String lower = name.toLowerCase(Locale.ROOT);
            if (lower.startsWith("zgc")) return Collector.ZGC;
            if (lower.startsWith("g1 ")) return Collector.G1;
            if (lower.startsWith("shenandoah")) return Collector.SHENANDOAH;
            if (lower.startsWith("ps ")) return Collector.PARALLEL;
            if (lower.equals("copy") || lower.equals("marksweepcompact")) return Collector.SERIAL;
        }
        return Collector.UNKNOWN;
    }

    /** The log line naming the fix, or empty when Java is set up well. */
    public Optional<String> hint() {
        // The collector warning is checked first, so a Parallel or Serial setup with a small heap
        // gets only that hint.
        if (collector.argument != null) {
            return Optional.of("Java's " + collector.displayName + " garbage collector stops the whole game"
                    + " while it cleans up memory, which can freeze distant terrain for a moment."
                    + " Remove " + collector.argument + " from this profile's Java arguments;"
                    + " the default collector works better.");
        }
        // A non-positive max heap skips the memory hint; 2 GiB gives 2147483648 / GIB = 2.0 in the
        // message.
        if (maxHeapBytes > 0 && maxHeapBytes < LOW_HEAP_BYTES) {
            return Optional.of("Minecraft has only " + String.format(Locale.ROOT, "%.1f", maxHeapBytes / GIB)
                    + " GB of memory, so Java has to clean up so often while distant terrain is built"
                    + " that the game stutters. Give this profile 4 GB or more"
                    + " (its memory setting, or -Xmx4G).");
        }
        return Optional.empty();
    }

    public static void logAtStartup() {
        GcAdvice advice = current();
        VoxelClient.LOGGER.info("Java garbage collector: {} ({}), max heap {} GiB",
                advice.collector().displayName(), String.join(", ", advice.beanNames()),
                String.format(Locale.ROOT, "%.1f", advice.maxHeapBytes() / GIB));
        advice.hint().ifPresent(VoxelClient.LOGGER::warn);
    }
}
