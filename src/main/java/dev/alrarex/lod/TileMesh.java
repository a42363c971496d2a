package dev.alrarex.lod;

import java.nio.ByteBuffer;

/**
 * The packed geometry for one tile, ready for upload.
 *
 * <p>Vertices are {@link MeshLayout#STRIDE} bytes in the {@link MeshLayout} format.
 * Opaque and water geometry are kept in separate buffers.
 *
 * @param key           the tile this mesh represents
 * @param generation    the {@link ColumnTile#generation} it was built from
 * @param originX       tile origin X
 * @param originY       tile origin Y
 * @param originZ       tile origin Z
 * @param opaqueVertices vertex bytes for solid geometry, {@link MeshLayout#STRIDE} each
 * @param opaqueIndices  index bytes for solid geometry
 * @param opaqueIndexCount number of opaque indices
 * @param waterVertices  vertex bytes for water geometry
 * @param waterIndices   index bytes for water geometry
 * @param waterIndexCount number of water indices
 * @param beams         the tile's beacon beams; {@code null} is replaced by {@link BeaconBeams#NONE}
 * @param ceiling       an optional ceiling mesh, or {@code null}
 */
public record TileMesh(
	TileKey key,
	long generation,
	int originX, int originY, int originZ,
	ByteBuffer opaqueVertices,
	ByteBuffer opaqueIndices,
	int opaqueIndexCount,
	ByteBuffer waterVertices,
	ByteBuffer waterIndices,
	int waterIndexCount,
	BeaconBeams beams,
	TileMesh ceiling
) {
	public TileMesh {
		// Only beams is defaulted. A null ceiling stays null and means no ceiling mesh.
		if (beams == null) beams = BeaconBeams.NONE;
	}

	/** A mesh without a ceiling mesh. */
	public TileMesh(
		TileKey key, long generation,
		int originX, int originY, int originZ,
		ByteBuffer opaqueVertices, ByteBuffer opaqueIndices, int opaqueIndexCount,
		ByteBuffer waterVertices, ByteBuffer waterIndices, int waterIndexCount,
		BeaconBeams beams
	) {
		this(key, generation, originX, originY, originZ,
			opaqueVertices, opaqueIndices, opaqueIndexCount,
			waterVertices, waterIndices, waterIndexCount, beams, null);
	}

	/** A mesh without beams or a ceiling mesh. */
	public TileMesh(
		TileKey key, long generation,
		int originX, int originY, int originZ,
		ByteBuffer opaqueVertices, ByteBuffer opaqueIndices, int opaqueIndexCount,
		ByteBuffer waterVertices, ByteBuffer waterIndices, int waterIndexCount
	) {
		this(key, generation, originX, originY, originZ,
			opaqueVertices, opaqueIndices, opaqueIndexCount,
			waterVertices, waterIndices, waterIndexCount, BeaconBeams.NONE);
	}

	public int opaqueVertexCount() {
		// Counts use the limit, not the position, so the limit must mark the end of vertex data. A
		// trailing partial vertex is dropped by integer division.
		return opaqueVertices.limit() / MeshLayout.STRIDE;
	}

	public int waterVertexCount() {
		return waterVertices.limit() / MeshLayout.STRIDE;
	}

	/** Total bytes this mesh occupies, including its ceiling mesh. */
	public long byteSize() {
		// Limits are summed in long, and the sum recurses into the ceiling mesh, whose own ceiling
		// is counted too.
		return (long) opaqueVertices.limit() + opaqueIndices.limit()
			+ waterVertices.limit() + waterIndices.limit()
			+ (ceiling == null ? 0L : ceiling.byteSize());
	}
}
