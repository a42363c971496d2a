package dev.alrarex.lod;

/**
 * A beam as a finished mesh.
 *
 * @param id    derived from the beam and {@link #width}
 * @param mesh  the beam's walls; its key is the level-0 tile containing the beacon
 */
public record BeamMesh(long id, BeaconBeam beam, int width, TileMesh mesh) {
    /**
     * Width is mixed in, so the same beam at another width gets another id.
     */
    public static long id(BeaconBeam beam, int width) {
        return BeaconBeam.mix(beam.hash() ^ width);
    }
}
