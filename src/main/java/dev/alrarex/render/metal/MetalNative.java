/*
 * Binds a native rendering library through the Foreign Function and Memory API, turning each
 * exported C function into a downcall handle and wrapping it in a Java method that turns a nonzero
 * status or a NULL pointer into an IllegalStateException carrying the library's last-error text.
 * The constructor resolves every symbol and then runs an ABI check against the MetalAbi sizes, so
 * a mismatched library fails before any instance is handed out. Instances are cached, one per
 * normalized library path plus a single bundled instance. The context from createContext is passed
 * into the mesh, render, stats, GPU-error and depth-probe calls. Small out-structs are read at
 * MetalAbi offsets from buffers in per-call confined arenas.
 */
package dev.alrarex.render.metal;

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
import java.util.HashMap;
import java.util.Map;

/**
 * Package-private, stateless after construction apart from the static caches; all native state
 * lives behind the context and mesh handles the library returns.
 */
final class MetalNative {
    private static final ValueLayout.OfInt U32 = ValueLayout.JAVA_INT;
    private static final ValueLayout.OfFloat F32 = ValueLayout.JAVA_FLOAT;
    private static final AddressLayout PTR = ValueLayout.ADDRESS;
    /**
     * Serves two roles: the readable length given to the last-error pointer, and the buffer size
     * passed to mv_first_gpu_error.
     */
    private static final int FAULT_TEXT_BYTES = 512;

    private final MethodHandle lastError;
    private final MethodHandle contextCreate;
    private final MethodHandle contextDestroy;
    private final MethodHandle contextWaitIdle;

    private final MethodHandle meshUpload;
    private final MethodHandle meshRelease;
    private final MethodHandle meshPrepare;
    private final MethodHandle meshRegister;
    private final MethodHandle meshDiscard;

    private final MethodHandle frameRender;
    private final MethodHandle frameRenderOpaque;
    private final MethodHandle frameRenderLayers;

    private final MethodHandle stats;
    private final MethodHandle firstGpuError;
    private final MethodHandle textureDescribe;
    private final MethodHandle depthProbe;
    private final MethodHandle timeDrawables;
    private final MethodHandle takeDrawableTimes;
    /**
     * Kept apart from LOADED, so a bundled load and a load by explicit path of the same file
     * produce two instances.
     */
    private static MetalNative bundled;

    /**
     * Each component is the raw unsigned 32-bit value read from the native struct at the matching
     * MetalAbi TI_ offset; no enum mapping is applied.
     */
    record TextureInfo(int width, int height, int pixelFormat, int usage, int storageMode, int hazardTracking, int textureType, int sampleCount) {}

    /**
     * The four counts are read as 32-bit ints and the four depths as 32-bit floats, at the
     * MetalAbi DP_ offsets.
     */
    record DepthProbe(int width, int height, int skyPixels, int geometryPixels, float minGeometry, float maxGeometry, float centerDepth, float cornerDepth) {}

    private MetalNative(SymbolLookup symbols) {
        Linker linker = Linker.nativeLinker();
        this.lastError = bind(linker, symbols, "mv_last_error", FunctionDescriptor.of(PTR));

        // Held only in a local because it is invoked once, below, and never again.
        MethodHandle abiCheck = bind(linker, symbols, "mv_abi_check", FunctionDescriptor.of(
                U32, U32, U32, U32, U32));
        this.contextCreate = bind(linker, symbols, "mv_context_create", FunctionDescriptor.of(PTR, PTR));
        this.contextDestroy = bind(linker, symbols, "mv_context_destroy", FunctionDescriptor.ofVoid(PTR));
        this.contextWaitIdle = bind(linker, symbols, "mv_context_wait_idle", FunctionDescriptor.of(U32, PTR));
        // The trailing pointer is an out-slot where the library writes the new mesh's 32-bit
        // handle.
        this.meshUpload = bind(linker, symbols, "mv_mesh_upload", FunctionDescriptor.of(
                U32, PTR, PTR, U32, PTR, U32, PTR, U32, PTR, U32, PTR));
        this.meshRelease = bind(linker, symbols, "mv_mesh_release", FunctionDescriptor.of(U32, PTR, U32));

        // Returns an opaque pointer instead of a handle; registerMesh later exchanges it for a
        // handle, and discardMesh hands it back to the library.
        this.meshPrepare = bind(linker, symbols, "mv_mesh_prepare", FunctionDescriptor.of(
                PTR, PTR, PTR, U32, PTR, U32, PTR, U32, PTR, U32));
        this.meshRegister = bind(linker, symbols, "mv_mesh_register", FunctionDescriptor.of(U32, PTR, PTR, PTR));
        this.meshDiscard = bind(linker, symbols, "mv_mesh_discard", FunctionDescriptor.ofVoid(PTR));

        this.frameRender = bind(linker, symbols, "mv_frame_render", FunctionDescriptor.of(U32, PTR, PTR, PTR, PTR, U32));
        this.frameRenderOpaque = bind(linker, symbols, "mv_frame_render_opaque", FunctionDescriptor.of(U32, PTR, PTR, PTR, PTR, PTR, U32));
        this.frameRenderLayers = bind(linker, symbols, "mv_frame_render_layers", FunctionDescriptor.of(U32, PTR, PTR, PTR, PTR, PTR, PTR, U32));
        this.stats = bind(linker, symbols, "mv_stats", FunctionDescriptor.of(U32, PTR, PTR));
        this.firstGpuError = bind(linker, symbols, "mv_first_gpu_error", FunctionDescriptor.of(U32, PTR, PTR, U32));
        this.textureDescribe = bind(linker, symbols, "mv_texture_describe", FunctionDescriptor.of(U32, PTR, PTR));
        // The sky depth is passed by value as a float, matching the F32 in the descriptor.
        this.depthProbe = bind(linker, symbols, "mv_debug_depth_probe", FunctionDescriptor.of(U32, PTR, PTR, F32, PTR));
        this.timeDrawables = bind(linker, symbols, "mv_debug_time_drawables", FunctionDescriptor.of(U32));
        this.takeDrawableTimes = bind(linker, symbols, "mv_debug_take_drawable_times", FunctionDescriptor.of(U32, PTR));

        // The native library checks these values against the ones it was built with.
        int status;
        try {
            // invokeExact needs the static argument types to match the descriptor exactly, so the
            // MetalAbi constants must be ints and the result must be cast to int, or the call
            // throws WrongMethodTypeException.
            status = (int) abiCheck.invokeExact(
                    MetalAbi.VERSION,
                    MetalAbi.UNIFORMS_BYTES,
                    MetalAbi.DRAW_BYTES,
                    MetalAbi.STATS_BYTES
            );
        } catch (Throwable error) {
            throw new IllegalStateException("mv_abi_check call failed", error);
        }
        // A nonzero status means the library rejected one of the values; the reason comes from its
        // last-error text.
        if (status != 0) throw new IllegalStateException(lastError());
    }

    // The native library is opened once per path and kept for the whole process.
    private static final Map<Path, MetalNative> LOADED = new HashMap<>();

    /**
     * After the first call, gameDir is ignored and the cached instance is returned.
     */
    static synchronized MetalNative loadBundled(Path gameDir) throws IOException {
        if (bundled == null) bundled = new MetalNative(BundledNativeLibrary.symbols(gameDir));
        return bundled;
    }

    static synchronized MetalNative load(Path library) {
        // Normalizing makes "libs/../libs/x.dylib" and "libs/x.dylib" from the same working
        // directory hit one cache entry instead of opening the library twice.
        Path key = library.toAbsolutePath().normalize();
        MetalNative loaded = LOADED.get(key);
        if (loaded == null) {
            // The global arena keeps the library mapped until the process exits, so the bound
            // handles never outlive their code.
            loaded = new MetalNative(SymbolLookup.libraryLookup(key, Arena.global()));
            LOADED.put(key, loaded);
        }
        return loaded;
    }

    /**
     * Fails fast with the symbol name when the library lacks an export, so a partial library
     * cannot yield a half-bound instance.
     */
    private static MethodHandle bind(Linker linker, SymbolLookup symbols, String name, FunctionDescriptor descriptor) {
        MemorySegment symbol = symbols.find(name)
                .orElseThrow(() -> new IllegalStateException("Native symbol missing: " + name));
        return linker.downcallHandle(symbol, descriptor);
    }

    String lastError() {
        try {
            // A pointer returned from a downcall has zero length, so it must be reinterpreted to a
            // readable size before getString can scan for the terminating NUL.
            MemorySegment message = (MemorySegment) lastError.invokeExact();
            String text = message.reinterpret(FAULT_TEXT_BYTES).getString(0L);
            // Never throws, because it is called while building exception messages; an empty
            // string becomes a fixed placeholder.
            return text.isEmpty() ? "no native error message" : text;
        } catch (Throwable error) {
            return "could not read native error: " + error;
        }
    }

    private void check(int status, String what) {
        if (status != 0) throw new IllegalStateException(what + ": " + lastError());
    }

    /**
     * Each wrapper calls check inside a catch-all block, so the exception thrown by check is
     * caught there too; it is passed through unchanged rather than wrapped a second time.
     */
    private static IllegalStateException callFailed(String what, Throwable error) {
        return error instanceof IllegalStateException illegalState ? illegalState : new IllegalStateException(what + " call failed", error);
    }

    MemorySegment createContext(long commandQueue) {
        MemorySegment context;
        try {
            // The command queue arrives as a raw address and is wrapped as a zero-length segment
            // only to pass it as a pointer.
            context = (MemorySegment) contextCreate.invokeExact(MemorySegment.ofAddress(commandQueue));
        } catch (Throwable error) {
            throw callFailed("mv_context_create", error);
        }
        // The library signals failure here by returning NULL instead of a status code.
        if (context.equals(MemorySegment.NULL)) {
            throw new IllegalStateException("mv_context_create: " + lastError());
        }
        return context;
    }

    void destroyContext(MemorySegment context) {
        try {
            contextDestroy.invokeExact(context);
        } catch (Throwable error) {
            throw callFailed("mv_context_destroy", error);
        }
    }

    void waitIdle(MemorySegment context) {
        try {
            check((int) contextWaitIdle.invokeExact(context), "mv_context_wait_idle");
        } catch (Throwable error) {
            throw callFailed("mv_context_wait_idle", error);
        }
    }

    int uploadMesh(
            MemorySegment context,
            MemorySegment opaqueVertices,
            int opaqueVertexCount,
            MemorySegment opaqueIndices,
            int opaqueIndexCount,
            MemorySegment waterVertices,
            int waterVertexCount,
            MemorySegment waterIndices,
            int waterIndexCount
    ) {
        // The out-slot lives only for this call; the handle is copied out after the status check
        // and before the arena closes.
        try (Arena call = Arena.ofConfined()) {
            MemorySegment handle = call.allocate(U32);
            int status = (int) meshUpload.invokeExact(context, opaqueVertices, opaqueVertexCount, opaqueIndices, opaqueIndexCount, waterVertices, waterVertexCount, waterIndices, waterIndexCount, handle);
            check(status, "mv_mesh_upload");
            return handle.get(U32, 0L);
        } catch (Throwable error) {
            throw callFailed("mv_mesh_upload", error);
        }
    }

    MemorySegment prepareMesh(
            MemorySegment context,
            MemorySegment opaqueVertices,
            int opaqueVertexCount,
            MemorySegment opaqueIndices,
            int opaqueIndexCount,
            MemorySegment waterVertices,
            int waterVertexCount,
            MemorySegment waterIndices,
            int waterIndexCount
    ) {
        MemorySegment prepared;
        try {
            prepared = (MemorySegment) meshPrepare.invokeExact(
                    context, opaqueVertices, opaqueVertexCount, opaqueIndices, opaqueIndexCount,
                    waterVertices, waterVertexCount, waterIndices, waterIndexCount);
        } catch (Throwable error) {
            throw callFailed("mv_mesh_prepare", error);
        }
        // Unlike the other NULL checks, this message is the native text alone, without the
        // function name in front.
        if (prepared.equals(MemorySegment.NULL)) throw new IllegalStateException(lastError());
        return prepared;
    }

    int registerMesh(MemorySegment context, MemorySegment prepared) {
        // Same out-slot pattern as uploadMesh: a status check, then the 32-bit handle is read from
        // a scratch allocation.
        try (Arena call = Arena.ofConfined()) {
            MemorySegment handle = call.allocate(U32);
            check((int) meshRegister.invokeExact(context, prepared, handle), "mv_mesh_register");
            return handle.get(U32, 0L);
        } catch (Throwable error) {
            throw callFailed("mv_mesh_register", error);
        }
    }

    void discardMesh(MemorySegment prepared) {
        try {
            meshDiscard.invokeExact(prepared);
        } catch (Throwable error) {
            throw callFailed("mv_mesh_discard", error);
        }
    }

    /**
     * The handle is the int from uploadMesh or registerMesh, passed straight through as a 32-bit
     * value.
     */
    void releaseMesh(MemorySegment context, int mesh) {
        try {
            check((int) meshRelease.invokeExact(context, mesh), "mv_mesh_release");
        } catch (Throwable error) {
            throw callFailed("mv_mesh_release", error);
        }
    }

    void renderFrame(
            MemorySegment context,
            long lodTarget,
            MemorySegment uniforms,
            MemorySegment draws,
            int drawCount
    ) {
        try {
            // The target is a raw texture address from the caller, wrapped as a pointer; uniforms
            // and draws are caller-owned segments, and drawCount tells the library how many draw
            // records to read.
            int status = (int) frameRender.invokeExact(context, MemorySegment.ofAddress(lodTarget), uniforms, draws, drawCount);
            check(status, "mv_frame_render");
        } catch (Throwable error) {
            throw callFailed("mv_frame_render", error);
        }
    }

    void renderOpaque(
            MemorySegment context,
            long colorTarget,
            long depthTarget,
            MemorySegment uniforms,
            MemorySegment draws,
            int drawCount
    ) {
        try {
            // Opaque geometry is drawn into a separate color and depth target, each given as a raw
            // address.
            int status = (int) frameRenderOpaque.invokeExact(context, MemorySegment.ofAddress(colorTarget), MemorySegment.ofAddress(depthTarget), uniforms, draws, drawCount);
            check(status, "mv_frame_render_opaque");
        } catch (Throwable error) {
            throw callFailed("mv_frame_render_opaque", error);
        }
    }

    void renderLayers(
            MemorySegment context,
            long combinedTarget,
            long opaqueTarget,
            long depthTarget,
            MemorySegment uniforms,
            MemorySegment draws,
            int drawCount
    ) {
        try {
            // Three raw target addresses are passed in this order: combined, opaque, depth; the
            // argument order must match the native signature, because nothing checks it.
            int status = (int) frameRenderLayers.invokeExact(context, MemorySegment.ofAddress(combinedTarget), MemorySegment.ofAddress(opaqueTarget), MemorySegment.ofAddress(depthTarget), uniforms, draws, drawCount);
            check(status, "mv_frame_render_layers");
        } catch (Throwable error) {
            throw callFailed("mv_frame_render_layers", error);
        }
    }

    void stats(MemorySegment context, MemorySegment out) {
        try {
            // The caller owns out; the library writes the stats struct whose size was compared
            // during the ABI check.
            check((int) stats.invokeExact(context, out), "mv_stats");
        } catch (Throwable error) {
            throw callFailed("mv_stats", error);
        }
    }

    String firstGpuError(MemorySegment context) {
        try (Arena call = Arena.ofConfined()) {
            // A 512-byte buffer with byte alignment, and its capacity is passed along so the
            // library can bound what it writes.
            MemorySegment out = call.allocate(FAULT_TEXT_BYTES, 1L);
            check((int) firstGpuError.invokeExact(context, out, FAULT_TEXT_BYTES), "mv_first_gpu_error");
            String text = out.getString(0L);
            // An empty string means no GPU error has been recorded, and it is reported as null
            // rather than as text.
            return text.isEmpty() ? null : text;
        } catch (Throwable error) {
            throw callFailed("mv_first_gpu_error", error);
        }
    }

    TextureInfo describe(long texture) {
        try (Arena call = Arena.ofConfined()) {
            // Aligned to 8 bytes so the native struct can be written in place, whatever its field
            // widths.
            MemorySegment out = call.allocate(MetalAbi.TEXTURE_INFO_BYTES, ValueLayout.JAVA_LONG.byteAlignment());
            check((int) textureDescribe.invokeExact(MemorySegment.ofAddress(texture), out), "mv_texture_describe");
            return new TextureInfo(out.get(U32, MetalAbi.TI_WIDTH), out.get(U32, MetalAbi.TI_HEIGHT), out.get(U32, MetalAbi.TI_PIXEL_FORMAT), out.get(U32, MetalAbi.TI_USAGE), out.get(U32, MetalAbi.TI_STORAGE_MODE), out.get(U32, MetalAbi.TI_HAZARD_TRACKING), out.get(U32, MetalAbi.TI_TEXTURE_TYPE), out.get(U32, MetalAbi.TI_SAMPLE_COUNT));
        } catch (Throwable error) {
            throw callFailed("mv_texture_describe", error);
        }
    }

    DepthProbe probeDepth(MemorySegment context, long depthTexture, float skyDepth) {
        try (Arena call = Arena.ofConfined()) {
            MemorySegment out = call.allocate(MetalAbi.DEPTH_PROBE_BYTES, ValueLayout.JAVA_LONG.byteAlignment());
            // Fills the out-struct with pixel counts and depth extremes; pixels are classed as sky
            // or geometry against skyDepth.
            int status = (int) depthProbe.invokeExact(context, MemorySegment.ofAddress(depthTexture), skyDepth, out);
            check(status, "mv_debug_depth_probe");
            return new DepthProbe(out.get(U32, MetalAbi.DP_WIDTH), out.get(U32, MetalAbi.DP_HEIGHT), out.get(U32, MetalAbi.DP_SKY_PIXELS), out.get(U32, MetalAbi.DP_GEOMETRY_PIXELS), out.get(F32, MetalAbi.DP_MIN_GEOMETRY), out.get(F32, MetalAbi.DP_MAX_GEOMETRY), out.get(F32, MetalAbi.DP_CENTER_DEPTH), out.get(F32, MetalAbi.DP_CORNER_DEPTH));
        } catch (Throwable error) {
            throw callFailed("mv_debug_depth_probe", error);
        }
    }

    void timeDrawables() {
        try {
            // No context is involved, so a nonzero status is reported with the last-error text
            // alone.
            if ((int) timeDrawables.invokeExact() != 0) throw new IllegalStateException(lastError());
        } catch (IllegalStateException error) {
            throw error;
        } catch (Throwable error) {
            throw new IllegalStateException("mv_debug_time_drawables call failed", error);
        }
    }

    void takeDrawableTimes(MemorySegment out) {
        try {
            // The caller's out buffer receives the recorded drawable timings; a nonzero status
            // throws with the last-error text.
            if ((int) takeDrawableTimes.invokeExact(out) != 0) throw new IllegalStateException(lastError());
        } catch (IllegalStateException error) {
            throw error;
        } catch (Throwable error) {
            throw new IllegalStateException("mv_debug_take_drawable_times call failed", error);
        }
    }
}
