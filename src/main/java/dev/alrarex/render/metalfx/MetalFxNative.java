/*
 * Binds functions from the bundled MetalFX native library through the Java foreign function API
 * and wraps each call in a Java method. A nonzero status or a NULL result becomes an
 * IllegalStateException carrying the native last-error text. The constructor resolves every
 * symbol, then runs the native ABI check with ABI_VERSION and STATS_BYTES, so a mismatched library
 * fails at load time. createContext turns a command queue address into a context, which is then
 * passed to spatialUpscale, stats and destroyContext. stats reads a 64-byte block at the declared
 * offsets into a Stats record.
 */
package dev.alrarex.render.metalfx;

import dev.alrarex.metal.shared.BundledNativeLibrary;

import java.io.IOException;
import java.lang.foreign.AddressLayout;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.nio.file.Path;

/**
 * Downcall bindings to the bundled MetalFX native library. The ABI version and stats layout are
 * checked against the native when it is loaded.
 */
final class MetalFxNative {

    /**
     * Sent to mvfx_abi_check with STATS_BYTES; a nonzero status from that check makes construction
     * throw.
     */
    static final int ABI_VERSION = 1;

    /** Size in bytes of the stats block filled by the native. */
    static final int STATS_BYTES = 64;

    /**
     * Block layout: two longs at 0 and 8, three 4-byte ints at 16, 20 and 24, then four doubles at
     * 32, 40, 48 and 56. The last double ends at 56 + 8 = 64, which equals STATS_BYTES.
     */
    static final int STATS_FRAMES_SUBMITTED = 0;
    static final int STATS_FRAMES_COMPLETED = 8;
    static final int STATS_WINDOW_FRAMES = 16;
    static final int STATS_GPU_ERRORS = 20;
    static final int STATS_SCALER_BUILDS = 24;
    static final int STATS_WINDOW_AVG_MS = 32;
    static final int STATS_WINDOW_MIN_MS = 40;
    static final int STATS_WINDOW_MAX_MS = 48;
    static final int STATS_LAST_MS = 56;

    /**
     * Colour mode argument for spatialUpscale; it is the value the upscaler passes.
     */
    static final int COLOR_PERCEPTUAL = 0;

    /** A snapshot of the native context's counters. */
    record Stats(
            long submitted,
            long completed,
            int windowFrames,
            int gpuErrors,
            int scalerBuilds,
            double avgGpuMs,
            double minGpuMs,
            double maxGpuMs,
            double lastGpuMs
    ) {
    }

    /**
     * Native 32-bit integers are carried as Java int. Every invokeExact cast below must match
     * these layouts exactly, or the call throws.
     */
    private static final ValueLayout.OfInt U32 = ValueLayout.JAVA_INT;
    private static final AddressLayout PTR = ValueLayout.ADDRESS;

    /**
     * Returns a pointer to the native library's most recent error message.
     */
    private final MethodHandle lastError;
    private final MethodHandle contextCreate;
    private final MethodHandle contextDestroy;
    private final MethodHandle spatialUpscale;
    private final MethodHandle stats;

    /**
     * Every symbol is bound before the ABI check runs, so a missing function fails here first,
     * with its name in the message.
     */
    private MetalFxNative(SymbolLookup symbols) {
        Linker linker = Linker.nativeLinker();
        lastError = bind(linker, symbols, "mvfx_last_error", FunctionDescriptor.of(PTR));
        // Kept local because it is only needed once, during construction.
        MethodHandle abiCheck = bind(linker, symbols, "mvfx_abi_check",
                FunctionDescriptor.of(U32, U32, U32));
        contextCreate = bind(linker, symbols, "mvfx_context_create", FunctionDescriptor.of(PTR, PTR));
        contextDestroy = bind(linker, symbols, "mvfx_context_destroy", FunctionDescriptor.ofVoid(PTR));
        spatialUpscale = bind(linker, symbols, "mvfx_spatial_upscale",
                FunctionDescriptor.of(U32, PTR, PTR, U32, U32, PTR, U32));
        stats = bind(linker, symbols, "mvfx_stats", FunctionDescriptor.of(U32, PTR, PTR));

        int status;
        try {
            status = (int) abiCheck.invokeExact(ABI_VERSION, STATS_BYTES);
        } catch (Throwable error) {
            throw new IllegalStateException("mvfx_abi_check call failed", error);
        }
        // The failure message comes from the native side, read through lastError().
        if (status != 0) {
            throw new IllegalStateException(lastError());
        }
    }

    static MetalFxNative loadBundled(Path gameDir) throws IOException {
        return new MetalFxNative(BundledNativeLibrary.symbols(gameDir));
    }

    private static MethodHandle bind(Linker linker, SymbolLookup symbols, String name, FunctionDescriptor descriptor) {
        // An absent symbol becomes an IllegalStateException instead of an empty Optional.
        MemorySegment symbol = symbols.find(name).orElseThrow(
                () -> new IllegalStateException("Native symbol missing: " + name));
        return linker.downcallHandle(symbol, descriptor);
    }

    String lastError() {
        try {
            MemorySegment message = (MemorySegment) lastError.invokeExact();
            // The returned pointer has zero length. reinterpret gives it a 512-byte bound so that
            // getString can read the terminated text.
            String text = message.reinterpret(512).getString(0);
            return text.isEmpty() ? "no native error message" : text;
        } catch (Throwable error) {
            // Reading errors are turned into text rather than thrown, because this method builds
            // the messages of other exceptions.
            return "could not read native error: " + error;
        }
    }

    /**
     * An IllegalStateException is returned unchanged, so a status failure thrown inside a try
     * block, as in stats(), is not wrapped a second time.
     */
    private static IllegalStateException callFailed(String what, Throwable error) {
        return error instanceof IllegalStateException state ? state
                : new IllegalStateException(what + " call failed", error);
    }

    MemorySegment createContext(long commandQueue) {
        MemorySegment context;
        try {
            // The raw queue address is wrapped as a zero-length segment because the handle expects
            // a pointer.
            context = (MemorySegment) contextCreate.invokeExact(MemorySegment.ofAddress(commandQueue));
        } catch (Throwable error) {
            throw callFailed("mvfx_context_create", error);
        }
        // A NULL context means native creation failed; the reason is read from lastError().
        if (context.equals(MemorySegment.NULL)) {
            throw new IllegalStateException("mvfx_context_create: " + lastError());
        }
        return context;
    }

    void destroyContext(MemorySegment context) {
        try {
            contextDestroy.invokeExact(context);
        } catch (Throwable error) {
            throw callFailed("mvfx_context_destroy", error);
        }
    }

    /**
     * Runs one spatial upscale from the input texture into the output texture. The caller submits
     * its pending GPU work first, so the input is complete when it is read.
     */
    void spatialUpscale(MemorySegment context, long input, int inputWidth, int inputHeight,
                        long output, int colorMode) {
        int status;
        try {
            // Texture handles arrive as raw addresses and are wrapped as pointers. Width and
            // height describe the input.
            status = (int) spatialUpscale.invokeExact(context,
                    MemorySegment.ofAddress(input), inputWidth, inputHeight,
                    MemorySegment.ofAddress(output), colorMode);
        } catch (Throwable error) {
            throw callFailed("mvfx_spatial_upscale", error);
        }
        if (status != 0) {
            throw new IllegalStateException("mvfx_spatial_upscale: " + lastError());
        }
    }

    /** Reads the context's counters in a single native call. */
    Stats stats(MemorySegment context) {
        // The confined arena frees the output block when the try block exits, including on the
        // throw paths.
        try (Arena call = Arena.ofConfined()) {
            // 8-byte alignment fits the long and double fields in the block.
            MemorySegment out = call.allocate(STATS_BYTES, 8);
            int status = (int) stats.invokeExact(context, out);
            if (status != 0) {
                throw new IllegalStateException("mvfx_stats: " + lastError());
            }
            return new Stats(
                    out.get(ValueLayout.JAVA_LONG, STATS_FRAMES_SUBMITTED),
                    out.get(ValueLayout.JAVA_LONG, STATS_FRAMES_COMPLETED),
                    out.get(U32, STATS_WINDOW_FRAMES),
                    out.get(U32, STATS_GPU_ERRORS),
                    out.get(U32, STATS_SCALER_BUILDS),
                    out.get(ValueLayout.JAVA_DOUBLE, STATS_WINDOW_AVG_MS),
                    out.get(ValueLayout.JAVA_DOUBLE, STATS_WINDOW_MIN_MS),
                    out.get(ValueLayout.JAVA_DOUBLE, STATS_WINDOW_MAX_MS),
                    out.get(ValueLayout.JAVA_DOUBLE, STATS_LAST_MS));
        } catch (Throwable error) {
            throw callFailed("mvfx_stats", error);
        }
    }
}
