package dev.alrarex.server;

import dev.alrarex.lod.store.LookLog;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Id tables over one world's registries: the registry fingerprint and the state and biome names.
 * The server's look store and the client's look log ({@code ClientLooks.ids}) both take theirs
 * from here.
 */
public final class ServerLookIds {
    private ServerLookIds() {
    }

    /** The tables under a fingerprint already taken of the same registries; the name lists are rebuilt on every call. */
    public static LookLog.Ids of(RegistryAccess registries, long fingerprint) {
        return new LookLog.Ids() {
            @Override
            public long fingerprint() {
                return fingerprint;
            }

            @Override
            public List<String> stateNames() {
                int size = 0;
                // The size is the highest id plus one. Ids 0, 1 and 3 give size 4, with id 2 as an
                // empty name.
                for (BlockState state : Block.BLOCK_STATE_REGISTRY) size = Math.max(size, Block.getId(state) + 1);
                String[] names = new String[size];
                // State names come from the global block-state registry, not from registries.
                for (BlockState state : Block.BLOCK_STATE_REGISTRY) names[Block.getId(state)] = state.toString();
                List<String> out = new ArrayList<>(size);
                for (int id = 0; id < size; id++) out.add(names[id] == null ? "" : names[id]);
                return out;
            }

            @Override
            public List<String> biomeNames() {
                Registry<Biome> biomes = registries.lookupOrThrow(Registries.BIOME);
                String[] names = new String[biomes.size()];
                for (Biome biome : biomes) {
                    int id = biomes.getId(biome);
                    // Ids outside the registry size are skipped, and gaps become empty names.
                    if (id >= 0 && id < names.length) names[id] = String.valueOf(biomes.getKey(biome));
                }
                List<String> out = new ArrayList<>(names.length);
                for (String name : names) out.add(name == null ? "" : name);
                return out;
            }
        };
    }
}
