package dev.alrarex.client;

import dev.alrarex.lod.BeaconBeam;
import dev.alrarex.lod.BeaconBeams;
import dev.alrarex.lod.BeamMesh;
import dev.alrarex.lod.BeamMesher;
import dev.alrarex.lod.TileKey;
import dev.alrarex.lod.TileMesh;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The client's beacon beams over the uploaded tiles: a beam is taken from a tile only when no
 * finer resident tile covers its position.
 */
final class BeaconBeamSet {
    private final Predicate<TileKey> resident;
    private final Map<TileKey, BeaconBeams> tiles = new HashMap<>();
    private final List<BeaconBeam> chosen = new ArrayList<>();
    private boolean dirty;
    /** The drawn list's meshes by id: a beam kept across frames reuses its mesh. */
    private Map<Long, BeamMesh> meshes = new HashMap<>();
    private List<BeamMesh> drawn = List.of();
    private final List<BeamMesh> scratch = new ArrayList<>();

    BeaconBeamSet(Predicate<TileKey> resident) {
        this.resident = resident;
    }

    /** A tile's mesh arrived; any previous version's beams are replaced by its own set. */
    void uploaded(TileMesh mesh) {
        BeaconBeams beams = mesh.beams();
        if (beams.isEmpty()) {
            if (tiles.remove(mesh.key()) != null) dirty = true;
        } else {
            tiles.put(mesh.key(), beams);
        }
        // A fresh tile can be any tile's finer layer — recompute on the next frame.
        if (!tiles.isEmpty()) dirty = true;
    }

    void removed(TileKey key) {
        // A removed tile may unshadow coarser copies, so this recomputes whenever beams remain.
        if (tiles.remove(key) != null || !tiles.isEmpty()) dirty = true;
    }

    /** The chosen beams, sorted by position. */
    List<BeaconBeam> chosen() {
        if (dirty) choose();
        return chosen;
    }

    /**
     * This frame's shafts: the {@link #chosen()} set thinned to the LOD radius and to what vanilla
     * does not draw, each at the width its distance warrants. Reuses last frame's meshes by id.
     * Returns null when the drawn ids are the same as last frame.
     *
     * @param vanilla whether vanilla draws the beacon's beam at the given distance
     */
    List<BeamMesh> frame(double cameraX, double cameraZ, int lodRadius, VanillaBeams.Check vanilla) {
        if (dirty) choose();
        scratch.clear();
        for (BeaconBeam beam : chosen) {
            // Distance is measured to the block centre. A beam at x=10 and a camera at x=10.5 give
            // dx=0.
            double dx = beam.x() + 0.5 - cameraX;
            double dz = beam.z() + 0.5 - cameraZ;
            double distance = Math.sqrt(dx * dx + dz * dz);
            // Beyond the LOD radius, or where vanilla draws the beam itself, nothing is drawn.
            if (distance > lodRadius) continue;
            if (vanilla.draws(beam, distance)) continue;
            int width = BeamMesher.width(distance);
            long id = BeamMesh.id(beam, width);
            BeamMesh mesh = meshes.get(id);
            // A new mesh enters the map only if the id list changed.
            if (mesh == null) mesh = BeamMesher.mesh(beam, width);
            scratch.add(mesh);
        }
        // Null means the caller keeps what it has. This relies on chosen being sorted, so equal
        // sets compare in the same order.
        if (sameIds(scratch, drawn)) return null;
        // Copied because scratch is reused on the next frame.
        drawn = List.copyOf(scratch);
        Map<Long, BeamMesh> kept = new HashMap<>();
        for (BeamMesh mesh : drawn) kept.put(mesh.id(), mesh);
        meshes = kept;
        return drawn;
    }

    /** Beams drawn by the last changed {@link #frame} call. */
    int drawnCount() {
        return drawn.size();
    }

    int tileCount() {
        return tiles.size();
    }

    private static boolean sameIds(List<BeamMesh> a, List<BeamMesh> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) if (a.get(i).id() != b.get(i).id()) return false;
        return true;
    }

    private void choose() {
        dirty = false;
        chosen.clear();
        for (Map.Entry<TileKey, BeaconBeams> entry : tiles.entrySet()) {
            TileKey key = entry.getKey();
            for (BeaconBeam beam : entry.getValue()) {
                // Beams from level-0 tiles are never shadowed.
                if (!finerResident(key.level(), beam)) chosen.add(beam);
            }
        }
        chosen.sort(BeaconBeamSet::byPosition);
    }

    /** Whether a finer resident tile covers the beam, shadowing this coarser copy of it. */
    private boolean finerResident(int level, BeaconBeam beam) {
        // Levels below this tile's level are finer. Each one is probed at the tile that contains
        // the beam's column.
        for (int l = 0; l < level; l++) {
            if (resident.test(TileKey.containing(l, beam.x(), beam.z()))) return true;
        }
        return false;
    }

    /** Stable draw order, so a kept beam keeps its mesh from frame to frame. */
    private static int byPosition(BeaconBeam a, BeaconBeam b) {
        if (a.x() != b.x()) return Integer.compare(a.x(), b.x());
        if (a.z() != b.z()) return Integer.compare(a.z(), b.z());
        // y only breaks ties between beams in the same column.
        return Integer.compare(a.y(), b.y());
    }
}
