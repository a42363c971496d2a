package dev.alrarex.lod.source;

import java.util.Arrays;
import java.util.Set;

import net.minecraft.util.Mth;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Fills a chunk's requested heightmaps with one top-down walk per column that stops as soon as
 * every requested type found its block. AIR counts as open.
 */
final class Heightmaps {
    private Heightmaps() {
    }

    static void prime(ChunkAccess chunk, Set<Heightmap.Types> types) {
        // An empty set leaves the chunk untouched.
        if (types.isEmpty()) return;
        Heightmap.Types[] list = types.toArray(new Heightmap.Types[0]);
        int count = list.length;
        int minY = chunk.getMinY();
        int minSectionY = chunk.getMinSectionY();
        // start from the heights the chunk's unprimed heightmaps already hold
        int bits = Mth.ceillog2(chunk.getHeight() + 1);
        SimpleBitStorage[] heights = new SimpleBitStorage[count];
        for (int t = 0; t < count; t++) {
            Heightmap heightmap = chunk.getOrCreateHeightmapUnprimed(list[t]);
            heights[t] = new SimpleBitStorage(bits, 256);
            for (int column = 0; column < 256; column++) {
                // Column index is x + z * 16, stored relative to minY; columns where no block is
                // found keep these starting values.
                heights[t].set(column, heightmap.getFirstAvailable(column & 15, column >> 4) - minY);
            }
        }
        // a section that cannot contain any opaque block for any requested type is stepped over whole
        Masks masks = new Masks(list);
        LevelChunkSection[] sections = chunk.getSections();
        // One above the highest non-empty section; the walk starts at top - 1.
        int top = chunk.getHighestSectionPosition() + 16;
        boolean[] relevant = new boolean[sections.length];
        for (int i = 0; i < sections.length; i++) {
            relevant[i] = !sections[i].hasOnlyAir() && sections[i].maybeHas(state -> masks.of(state) != 0);
        }
        int all = (1 << count) - 1;
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int remaining = all;
                // Stops once every type has its height, so each type records its highest opaque
                // block.
                for (int y = top - 1; y >= minY && remaining != 0; y--) {
                    int index = (y >> 4) - minSectionY;
                    if (!relevant[index]) {
                        // For example, y 37 becomes 32 and the loop then moves to 31; y -5 becomes
                        // -16, then -17.
                        y &= ~15; // jump to the section's bottom, the loop's decrement lands on the next one
                        continue;
                    }
                    BlockState state = sections[index].getBlockState(x, y & 15, z);
                    int found = masks.of(state) & remaining;
                    while (found != 0) {
                        int t = Integer.numberOfTrailingZeros(found);
                        // Stored as one above the block, relative to minY. A block at y 70 with
                        // minY -64 stores 135.
                        heights[t].set(x + z * 16, y + 1 - minY);
                        found &= found - 1;
                        remaining &= ~(1 << t);
                    }
                }
            }
        }
        for (int t = 0; t < count; t++) chunk.setHeightmap(list[t], heights[t].getRaw());
    }

    /** Small cache of block state to bit mask of the types it is opaque for. */
    private static final class Masks {
        private final Heightmap.Types[] types;
        private BlockState[] states = new BlockState[16];
        private int[] values = new int[16];
        private int size;
        private BlockState lastState;
        private int lastValue;

        Masks(Heightmap.Types[] types) {
            this.types = types;
        }

        int of(BlockState state) {
            // consecutive steps often repeat their state
            if (state == lastState) return lastValue;
            // -1 marks a cache miss; real masks are never negative while there are fewer than 31
            // types.
            int value = -1;
            for (int i = 0; i < size; i++) {
                if (states[i] == state) {
                    value = values[i];
                    break;
                }
            }
            if (value < 0) {
                value = 0;
                // AIR is open for all types, the predicates are not asked
                if (!state.is(Blocks.AIR)) {
                    for (int t = 0; t < types.length; t++) {
                        if (types[t].isOpaque().test(state)) value |= 1 << t;
                    }
                }
                // The cache grows by doubling and is searched linearly.
                if (size == states.length) {
                    states = Arrays.copyOf(states, size * 2);
                    values = Arrays.copyOf(values, size * 2);
                }
                states[size] = state;
                values[size++] = value;
            }
            lastState = state;
            lastValue = value;
            return value;
        }
    }
}
