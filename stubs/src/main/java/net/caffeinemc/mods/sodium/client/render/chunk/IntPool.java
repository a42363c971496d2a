// Stand-in for Sodium's IntPool: hands out the smallest free id.
package net.caffeinemc.mods.sodium.client.render.chunk;

import java.util.BitSet;

public class IntPool {
    private final BitSet used = new BitSet();

    public int acquire() {
        int id = used.nextClearBit(0);
        used.set(id);
        return id;
    }
}
