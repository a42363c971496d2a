package dev.alrarex.lod;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Occlusion summaries of uploaded tile meshes.
 *
 * <p>{@link #register} keeps a summary built from the column tile beside weak
 * references to the mesh's vertex buffers. When the same buffers are uploaded,
 * that summary is adopted; otherwise a fallback summary is derived from the
 * mesh itself.
 *
 * <p>Pending entries whose opaque buffer has been collected are swept every
 * 4096 uploads.
 */
public final class OcclusionRegistry {

        /**
         * Weak references keep a pending entry from holding the mesh buffers alive.
         */
        private record Pending(
                WeakReference<ByteBuffer> opaque,
                WeakReference<ByteBuffer> water,
                TileOcclusion summary) {}

        private final ConcurrentHashMap<TileKey, Pending> pending = new ConcurrentHashMap<>();
        private final Map<TileKey, TileOcclusion> resident = new ConcurrentHashMap<>();
        private long fallbacks;
        private int uploadsSincePurge;

        /** Register a mesh's summary for the matching upload to adopt; empty opaque buffers are skipped. */
        public TileMesh register(TileMesh mesh, ColumnTile tile) {
                if (mesh.opaqueVertices().capacity() > 0) {
                        pending.put(mesh.key(), new Pending(
                                new WeakReference<>(mesh.opaqueVertices()),
                                new WeakReference<>(mesh.waterVertices()),
                                TileOcclusion.of(tile)));
                }
                return mesh;
        }

        /** Record the summary of an uploaded mesh as resident. */
        public void uploaded(TileMesh mesh) {
                TileKey key = mesh.key();
                Pending exact = pending.get(key);
                TileOcclusion summary;
                // Buffers are matched by identity, so a rebuilt mesh with new buffers falls back.
                // A collected reference returns null and never matches.
                if (exact != null
                        && exact.opaque().get() == mesh.opaqueVertices()
                        && exact.water().get() == mesh.waterVertices()) {
                        // The two-argument remove drops the entry only if it is still this one, so
                        // a newer registration for the key survives.
                        pending.remove(key, exact);
                        summary = exact.summary().withTriangles(mesh);
                } else {
                        summary = TileOcclusion.ofMesh(mesh);
                        fallbacks++;
                }
                resident.put(key, summary);
                // purge also resets the counter.
                if (++uploadsSincePurge >= 4096) purge();
        }

        public void removed(TileKey key) {
                resident.remove(key);
        }

        /** The resident summary, or null before its mesh uploads or after removal. */
        public TileOcclusion get(TileKey key) {
                return resident.get(key);
        }

        /** Number of uploads that found no matching registered summary. */
        public long fallbacks() {
                return fallbacks;
        }

        public int residentCount() {
                return resident.size();
        }

        int pendingCount() {
                return pending.size();
        }

        void purge() {
                uploadsSincePurge = 0;
                // Only the opaque reference is checked. An entry whose water buffer alone was
                // collected stays until its opaque buffer goes.
                pending.values().removeIf(p -> p.opaque().get() == null);
        }
}
