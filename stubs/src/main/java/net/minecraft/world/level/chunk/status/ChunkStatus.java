// Stand-in for Minecraft's ChunkStatus: the ordered steps a chunk goes through until it is full.
package net.minecraft.world.level.chunk.status;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.world.level.levelgen.Heightmap;

public final class ChunkStatus {
    private static final List<ChunkStatus> ORDER = new ArrayList<>();

    public static final ChunkStatus EMPTY = new ChunkStatus("empty");
    public static final ChunkStatus BIOMES = new ChunkStatus("biomes");
    public static final ChunkStatus SURFACE = new ChunkStatus("surface");
    public static final ChunkStatus FEATURES = new ChunkStatus("features");
    public static final ChunkStatus FULL = new ChunkStatus("full");

    /** The heightmaps a chunk keeps once generation is done. */
    public static final EnumSet<Heightmap.Types> FINAL_HEIGHTMAPS = EnumSet.of(Heightmap.Types.OCEAN_FLOOR,
            Heightmap.Types.WORLD_SURFACE, Heightmap.Types.MOTION_BLOCKING, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);

    private final String name;
    private final int index;

    private ChunkStatus(String name) {
        this.name = name;
        this.index = ORDER.size();
        ORDER.add(this);
    }

    public boolean isOrAfter(ChunkStatus other) {
        return index >= other.index;
    }

    public String getName() {
        return name;
    }

    /** The status of that name, or EMPTY. */
    public static ChunkStatus byName(String name) {
        return ORDER.stream().filter(status -> status.name.equals(name)).findFirst().orElse(EMPTY);
    }

    @Override
    public String toString() {
        return name;
    }
}
