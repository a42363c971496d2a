// Stand-in for Minecraft's ProtoChunkTicks: the ticks a generating chunk schedules; none run here.
package net.minecraft.world.ticks;

public final class ProtoChunkTicks<T> {
}
