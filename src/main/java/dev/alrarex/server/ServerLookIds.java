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
 * The server's id tables for its look store: the state and biome names by id, built as the
 * client builds its own, under the registry fingerprint the server already took.
 */
final class ServerLookIds {
    private ServerLookIds() {
    }

    static LookLog.Ids of(RegistryAccess registries, long fingerprint) {
        return new LookLog.Ids() {
            @Override
            public long fingerprint() {
                return fingerprint;
            }

            @Override
            public List<String> stateNames() {
                // The highest id plus one; ids without a state get an empty name.
                int size = 0;
                for (BlockState state : Block.BLOCK_STATE_REGISTRY) size = Math.max(size, Block.getId(state) + 1);
                String[] names = new String[size];
                for (BlockState state : Block.BLOCK_STATE_REGISTRY) names[Block.getId(state)] = state.toString();
                return padded(names);
            }

            @Override
            public List<String> biomeNames() {
                Registry<Biome> biomes = registries.lookupOrThrow(Registries.BIOME);
                String[] names = new String[biomes.size()];
                for (Biome biome : biomes) {
                    int id = biomes.getId(biome);
                    if (id >= 0 && id < names.length) names[id] = String.valueOf(biomes.getKey(biome));
                }
                return padded(names);
            }
        };
    }

    private static List<String> padded(String[] names) {
        List<String> out = new ArrayList<>(names.length);
        for (String name : names) out.add(name == null ? "" : name);
        return out;
    }
}
