package dev.alrarex.render;

import dev.alrarex.lod.BeamMesh;
import dev.alrarex.lod.TileKey;
import dev.alrarex.lod.TileMesh;

import java.util.List;

/**
 * Contract between the engine and a renderer backend.
 *
 * The engine decides what to keep resident and in view; backends consume mesh bytes and must
 * release every native object in {@link #close()}.
 */
public interface LodRenderer extends AutoCloseable {
    String name();

    /** Whether native handles are present. */
    boolean available();

    /** Reason the backend failed, or null. */
    default String failureReason() { return null; }

    void upload(TileMesh mesh);

    /** Uploads the mesh and reports whether it was accepted. */
    default boolean tryUpload(TileMesh mesh) { upload(mesh); return true; }

    void remove(TileKey key);

    /** Already uploaded and not removed. */
    boolean isResident(TileKey key);

    /** Submit the visible subset for this camera frame. */
    void setFrame(LodFrame frame, List<TileKey> visible);

    /** By default shadow casters are ignored. */
    default void setFrame(LodFrame frame, List<TileKey> visible, List<TileKey> shadowCasters) {
        // Forwards to the two-argument form and drops the shadow casters.
        setFrame(frame, visible);
    }

    default void setBeams(List<BeamMesh> beams) {}

    default void streamState(int missingTiles, boolean drainCut) {}

    /** Consumes keys of tiles that need to be rebuilt. */
    default List<TileKey> takeRebuilds() { return List.of(); }

    /** Device-resident bytes owned by this backend, including meshes not currently in view. */
    long residentBytes();

    /**
     * Redeclared without a checked exception, so callers of close need not catch Exception.
     */
    @Override
    void close();
}
