package dev.alrarex.net;

import java.nio.charset.StandardCharsets;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A cheap, deterministic fingerprint of the block state ids and names and the biome ids and
 * keys. Two sides with equal fingerprints map those ids identically. FNV-1a, not
 * cryptographic - it guards against registry drift, not adversaries.
 */
public final class RegistryFingerprint {
    /**
     * Standard 64-bit FNV-1a offset basis and prime.
     */
    private static final long OFFSET = 0xcbf29ce484222325L;
    private static final long PRIME = 0x100000001b3L;

    private RegistryFingerprint() {}

    /**
     * The result depends on iteration order as well as content, so the same entries in a different
     * order give a different value.
     */
    public static long of(RegistryAccess registries) {
        long hash = OFFSET;
        int states = 0;
        for (BlockState state : Block.BLOCK_STATE_REGISTRY) {
            hash = mix(hash, Block.getId(state));
            hash = mix(hash, state.toString());
            states++;
        }
        hash = mix(hash, states);
        Registry<Biome> biomes = registries.lookupOrThrow(Registries.BIOME);
        int count = 0;
        for (Biome biome : biomes) {
            hash = mix(hash, biomes.getId(biome));
            // String.valueOf turns a missing key into "null" instead of throwing.
            hash = mix(hash, String.valueOf(biomes.getKey(biome)));
            count++;
        }
        return mix(hash, count);
    }

    private static long mix(long hash, int value) {
        // Feeds the four bytes low byte first.
        for (int shift = 0; shift < 32; shift += 8) {
            hash = (hash ^ ((value >>> shift) & 0xff)) * PRIME;
        }
        return hash;
    }

    private static long mix(long hash, String text) {
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            hash = (hash ^ (b & 0xff)) * PRIME;
        }
        // terminator, so "ab"+"c" and "a"+"bc" cannot collide
        return (hash ^ 0xff) * PRIME;
    }
}
