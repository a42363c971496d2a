// Stand-in for Minecraft's DeltaTracker: the game's 20 ticks a second against the wall clock, and how far a frame is into the next tick.
package net.minecraft.client;

public class DeltaTracker {
    private static final float MILLIS_PER_TICK = 50.0f;

    private long lastMillis;
    private float partialTick;

    public DeltaTracker(long nowMillis) {
        this.lastMillis = nowMillis;
    }

    /** The whole ticks due since the last call; the rest carries over as the partial tick. */
    public int advanceTime(long nowMillis) {
        partialTick += (nowMillis - lastMillis) / MILLIS_PER_TICK;
        lastMillis = nowMillis;
        int ticks = (int) partialTick;
        partialTick -= ticks;
        return ticks;
    }

    /** The fraction of a tick this frame is past the last tick; nothing is ever frozen here, so it is the same either way. */
    public float getGameTimeDeltaPartialTick(boolean runsNormally) {
        return partialTick;
    }
}
