// Stand-in for Sodium's RenderRegion: a group of 8x8 chunk sections at a world origin, with an id from a pool once it is drawn.
package net.caffeinemc.mods.sodium.client.render.chunk.region;

import net.caffeinemc.mods.sodium.client.render.chunk.IntPool;

public class RenderRegion {
    private final int originX;
    private final int originZ;
    private int id = -1;

    public RenderRegion(int originX, int originZ) {
        this.originX = originX;
        this.originZ = originZ;
    }

    public int getOrAcquireId(IntPool pool) {
        if (id < 0) {
            id = pool.acquire();
        }
        return id;
    }

    public int getOriginX() {
        return originX;
    }

    public int getOriginZ() {
        return originZ;
    }
}
