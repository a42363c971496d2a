package dev.alrarex.render.vitrail;

import com.mojang.renderpearl.api.buffers.GpuBuffer;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.List;

/**
 * The Vitrail surface we consume, resolved once and reached only through method
 * handles, so Vitrail's classes never appear in our bytecode and its absence shows
 * up as a resolve failure rather than a link error.
 */
final class VitrailApi {

    private static final String DISTANT_DRAW = "dev.vitrail.render.DistantDraw";
    private static final String SECTION = "dev.vitrail.dh.DhLods$Section";
    private static final String PIECE = "dev.vitrail.dh.DhLods$Piece";
    private static final String PACK_CHAIN = "dev.vitrail.render.PackChain";

    private final MethodHandle draw;
    private final MethodHandle section;
    private final MethodHandle piece;

    private VitrailApi(MethodHandle draw, MethodHandle section, MethodHandle piece) {
        this.draw = draw;
        this.section = section;
        this.piece = piece;
    }

    /**
     * Throws ReflectiveOperationException if any class, method or constructor is missing or
     * mismatched, so the API is either fully resolved or not at all.
     */
    static VitrailApi resolve() throws ReflectiveOperationException {
        ClassLoader loader = VitrailApi.class.getClassLoader();
        // The public lookup reaches only public members of public classes.
        var lookup = MethodHandles.publicLookup();
        // Classes are loaded but not initialized here; initialization waits until a handle is
        // first invoked.
        Class<?> distantDraw = Class.forName(DISTANT_DRAW, false, loader);
        Class<?> sectionType = Class.forName(SECTION, false, loader);
        Class<?> pieceType = Class.forName(PIECE, false, loader);
        var draw = lookup.findStatic(distantDraw, "draw",
                MethodType.methodType(boolean.class, boolean.class, List.class));
        // Adapted to return Object so our call sites never name the section type.
        var section = lookup.findConstructor(sectionType,
                MethodType.methodType(void.class, int.class, int.class, int.class, List.class))
                .asType(MethodType.methodType(Object.class, int.class, int.class, int.class, List.class));
        var piece = lookup.findConstructor(pieceType,
                MethodType.methodType(void.class, GpuBuffer.class, GpuBuffer.class, int.class))
                .asType(MethodType.methodType(Object.class, GpuBuffer.class, GpuBuffer.class, int.class));
        return new VitrailApi(draw, section, piece);
    }

    /** The pack chain's {@code drawingPack()} getter, resolved separately from
     *  {@link #resolve()}. */
    static MethodHandle drawingPack() throws ReflectiveOperationException {
        Class<?> chain = Class.forName(PACK_CHAIN, false, VitrailApi.class.getClassLoader());
        return MethodHandles.publicLookup().findStatic(chain, "drawingPack",
                MethodType.methodType(boolean.class));
    }

    /** @return what Vitrail's draw call answers for this pass. */
    boolean draw(boolean opaque, List<?> sections) throws Throwable {
        // invokeExact needs the call-site type to match exactly, (boolean, List)boolean, hence the
        // raw List cast and the boolean cast.
        return (boolean) draw.invokeExact(opaque, (List) sections);
    }

    /** Returned as Object, so the section type stays out of our bytecode. */
    Object section(int originXBlocks, int originYBlocks, int originZBlocks, List<?> pieces)
            throws Throwable {
        // The Object cast makes the call-site return type match the adapted handle; without it
        // invokeExact throws WrongMethodTypeException.
        return (Object) section.invokeExact(originXBlocks, originYBlocks, originZBlocks, (List) pieces);
    }

    Object piece(GpuBuffer vertices, GpuBuffer indices, int indexCount) throws Throwable {
        return (Object) piece.invokeExact(vertices, indices, indexCount);
    }
}
