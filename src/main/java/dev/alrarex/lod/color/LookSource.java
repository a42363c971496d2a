package dev.alrarex.lod.color;

/**
 * Read-only view of look definitions: handles name immutable definitions.
 * Kinds: 1 base, 2 blend, 3 lerp, 4 vine, 5 shade, 6 mix.
 */
public interface LookSource {
    int kind(int handle);

    /**
     * Kind 1: state. Kinds 2, 3 and 5: first child look.
     */
    int a(int handle);

    /**
     * Kind 1: biome. Kinds 2 and 3: second child look.
     */
    int b(int handle);

    /**
     * Kind 1: face. Kinds 3 and 5: raw float bits of the lerp fraction or shade factor.
     */
    int c(int handle);

    int mixCount(int handle);

    int mixHandle(int handle, int index);

    int mixWeight(int handle, int index);

    int vineCount(int handle);

    int vineBase(int handle);

    int vineOpen(int handle);

    int vineHandle(int handle, int index);

    float vineCoverage(int handle, int index);
}
