/*
 * Picks a lowered thread QoS class from a system property and, when the native pthread QoS
 * functions can be bound through the Java foreign linker, returns a WorkerPriority that moves the
 * calling worker thread to that class in background() and back to its earlier class in normal().
 * Each thread's earlier class is kept in a thread-local and captured on that thread's first
 * background() call. The first native failure on any thread is logged once and turns both methods
 * into no-ops for every thread sharing the instance. When binding fails or the mode turns it off,
 * WorkerPriority.NONE is returned instead.
 */
package dev.alrarex.client;

import dev.alrarex.VoxelClient;
import dev.alrarex.lod.stream.WorkerPriority;

import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/// macOS only: lowers the QoS class of background LOD worker threads while they work.
final class ThreadQos implements WorkerPriority {

    /**
     * QoS class codes passed as-is to pthread_set_qos_class_self_np; only utility and background
     * can be chosen as the lowered class.
     */
    static final int QOS_CLASS_UNSPECIFIED = 0x00;
    static final int QOS_CLASS_UTILITY = 0x11;
    static final int QOS_CLASS_BACKGROUND = 0x09;
    static final int QOS_CLASS_DEFAULT = 0x15;
    /// The class `raiseSelf` moves the calling thread to.
    static final int QOS_CLASS_USER_INITIATED = 0x19;

    /**
     * Read once when the class loads, then trimmed and lower-cased, so " Utility " selects utility
     * and later property changes have no effect.
     */
    static final String MODE = System.getProperty("alrarex.backgroundQos", "default")
            .trim().toLowerCase(Locale.ROOT);

    private final String name;
    private final int lowered;
    private final MethodHandle set;
    private final MethodHandle self;
    /**
     * Per-thread slot for the class the thread had before its first lowering; -1 means it has not
     * been captured yet.
     */
    private final ThreadLocal<int[]> original = ThreadLocal.withInitial(() -> new int[]{-1});
    /**
     * Shared by all threads: once set, no thread makes further native calls through this instance.
     */
    private final AtomicBoolean failed = new AtomicBoolean();

    private ThreadQos(String name, int lowered, MethodHandle set, MethodHandle self) {
        this.name = name;
        this.lowered = lowered;
        this.set = set;
        this.self = self;
    }

    static WorkerPriority fromProperty() {
        return forMode(MODE);
    }

    static WorkerPriority forMode(String mode) {
        var qos = switch (mode) {
            case "utility" -> QOS_CLASS_UTILITY;
            case "background" -> QOS_CLASS_BACKGROUND;
            case "default", "off", "none" -> -1;
            // Unknown values still lower the workers, falling back to utility after the warning.
            default -> {
                VoxelClient.LOGGER.warn(
                        "Ignoring -Dalrarex.backgroundQos={}: expected utility, background or default", mode);
                yield QOS_CLASS_UTILITY;
            }
        };
        if (qos < 0) {
            return WorkerPriority.NONE;
        }
        // find(...).orElseThrow() throws when a symbol is absent, so the catch below turns a
        // platform without these functions into NONE instead of an error.
        try {
            var linker = Linker.nativeLinker();
            var set = linker.downcallHandle(linker.defaultLookup().find("pthread_set_qos_class_self_np").orElseThrow(),
                    FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT));
            var self = linker.downcallHandle(linker.defaultLookup().find("qos_class_self").orElseThrow(),
                    FunctionDescriptor.of(ValueLayout.JAVA_INT));
            return new ThreadQos(qos == QOS_CLASS_UTILITY ? "utility QoS" : "background QoS", qos, set, self);
        } catch (Throwable error) {
            VoxelClient.LOGGER.warn("Background LOD work keeps its thread priority: macOS QoS unavailable ({})",
                    error.toString());
            return WorkerPriority.NONE;
        }
    }

    /**
     * Returns -1 when the native call throws, which normal() treats the same as a class that was
     * never captured.
     */
    int current() {
        try {
            return (int) self.invokeExact();
        } catch (Throwable error) {
            return -1;
        }
    }

    @Override
    public void background() {
        if (failed.get()) {
            return;
        }
        var saved = original.get();
        // Captured only on the first call per thread, so repeated background() calls never record
        // the lowered class as the original.
        if (saved[0] < 0) {
            saved[0] = current();
        }
        apply(lowered);
    }

    @Override
    public void normal() {
        if (failed.get()) {
            return;
        }
        // A saved value of -1 (never captured, or the read failed) or 0 (unspecified) restores the
        // default class instead.
        apply(original.get()[0] <= 0 ? QOS_CLASS_DEFAULT : original.get()[0]);
    }

    private void apply(int qos) {
        try {
            // The second argument is the relative priority, kept at zero; any non-zero return
            // counts as a failure.
            var result = (int) set.invokeExact(qos, 0);
            // compareAndSet lets only the first failure log, even when several threads fail at
            // once.
            if (result != 0 && failed.compareAndSet(false, true)) {
                VoxelClient.LOGGER.warn(
                        "Background LOD work keeps its thread priority: pthread_set_qos_class_self_np({}) returned {}",
                        "%#x".formatted(qos), result);
            }
        } catch (Throwable error) {
            if (failed.compareAndSet(false, true)) {
                VoxelClient.LOGGER.warn("Background LOD work keeps its thread priority: {}", error.toString());
            }
        }
    }

    @Override
    public String toString() {
        return failed.get() ? name + " (failed, unchanged)" : name;
    }

    /// Raises the calling thread to user-initiated QoS; true if the call succeeded.
    static boolean raiseSelf() {
        // Binds its own handle on every call and uses no instance state, so it works without a
        // ThreadQos; any lookup or call failure returns false.
        try {
            var linker = Linker.nativeLinker();
            var set = linker.downcallHandle(linker.defaultLookup().find("pthread_set_qos_class_self_np").orElseThrow(),
                    FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT));
            return (int) set.invokeExact(QOS_CLASS_USER_INITIATED, 0) == 0;
        } catch (Throwable error) {
            return false;
        }
    }
}
