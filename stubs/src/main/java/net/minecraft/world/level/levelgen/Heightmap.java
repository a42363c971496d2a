// Stand-in for Minecraft's Heightmap: per column of a chunk, one above the highest block of a kind.
package net.minecraft.world.level.levelgen;

import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Per chunk column, this holds one above the highest block the type's predicate accepts;
 * primeHeightmaps fills it from the blocks top down and update keeps it after single block
 * changes, as in Minecraft.
 */
public final class Heightmap {
    private final ChunkAccess chunk;
    private final Predicate<BlockState> isOpaque;
    private final SimpleBitStorage data;

    /** A heightmap that starts at the chunk's bottom in every column. */
    public Heightmap(ChunkAccess chunk, Types type) {
        this.chunk = chunk;
        this.isOpaque = type.isOpaque();
        this.data = new SimpleBitStorage(Mth.ceillog2(chunk.getHeight() + 1), 256);
    }

    /** The blocks each type counts. */
    public enum Types {
        WORLD_SURFACE_WG(state -> !state.isAir()),
        WORLD_SURFACE(state -> !state.isAir()),
        OCEAN_FLOOR_WG(BlockState::blocksMotion),
        OCEAN_FLOOR(BlockState::blocksMotion),
        MOTION_BLOCKING(state -> state.blocksMotion() || !state.getFluidState().isEmpty()),
        MOTION_BLOCKING_NO_LEAVES(state -> (state.blocksMotion() || !state.getFluidState().isEmpty()) && !state.is(BlockTags.LEAVES));

        private final Predicate<BlockState> isOpaque;

        Types(Predicate<BlockState> isOpaque) {
            this.isOpaque = isOpaque;
        }

        public Predicate<BlockState> isOpaque() {
            return isOpaque;
        }
    }

    /** Fills the chunk's heightmaps of the given types from its blocks, top down. */
    public static void primeHeightmaps(ChunkAccess chunk, Set<Types> types) {
        if (types.isEmpty()) {
            return;
        }
        Heightmap[] heightmaps = types.stream().map(chunk::getOrCreateHeightmapUnprimed).toArray(Heightmap[]::new);
        int top = chunk.getHighestSectionPosition() + 15;
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                boolean[] found = new boolean[heightmaps.length];
                int left = heightmaps.length;
                for (int y = top; y >= chunk.getMinY() && left > 0; y--) {
                    BlockState state = chunk.getSectionBlockState(x, y, z);
                    for (int i = 0; i < heightmaps.length; i++) {
                        if (!found[i] && heightmaps[i].isOpaque.test(state)) {
                            heightmaps[i].setHeight(x, z, y + 1);
                            found[i] = true;
                            left--;
                        }
                    }
                }
                for (int i = 0; i < heightmaps.length; i++) {
                    if (!found[i]) heightmaps[i].setHeight(x, z, chunk.getMinY());
                }
            }
        }
    }

    /** Keeps the column's height right after the block at y became state; true when it changed. */
    public boolean update(int x, int y, int z, BlockState state) {
        int first = getFirstAvailable(x, z);
        if (y <= first - 2) {
            return false;
        }
        if (isOpaque.test(state)) {
            if (y >= first) {
                setHeight(x, z, y + 1);
                return true;
            }
        } else if (first - 1 == y) {
            for (int below = y - 1; below >= chunk.getMinY(); below--) {
                if (isOpaque.test(chunk.getSectionBlockState(x, below, z))) {
                    setHeight(x, z, below + 1);
                    return true;
                }
            }
            setHeight(x, z, chunk.getMinY());
            return true;
        }
        return false;
    }

    public int getFirstAvailable(int x, int z) {
        return data.get(x + z * 16) + chunk.getMinY();
    }

    private void setHeight(int x, int z, int height) {
        data.set(x + z * 16, height - chunk.getMinY());
    }

    /**
     * Copies with no length check, so a longer array throws here and a shorter one leaves the tail
     * as it was; Minecraft's version instead logs a size mismatch and recomputes the map from the
     * chunk's blocks.
     */
    public void setRawData(long[] raw) {
        System.arraycopy(raw, 0, data.getRaw(), 0, raw.length);
    }

    public long[] getRawData() {
        return data.getRaw();
    }
}
