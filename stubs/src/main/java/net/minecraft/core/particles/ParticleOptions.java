// Stand-in for Minecraft's ParticleOptions: the type only.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
