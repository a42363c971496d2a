// Stand-in for Minecraft's EnvironmentAttributes: the environment attributes the mod reads.
package net.minecraft.world.attribute;

public final class EnvironmentAttributes {
    /** Blocks from the camera where fog begins. */
    public static final EnvironmentAttribute<Float> FOG_START_DISTANCE = new EnvironmentAttribute<>("fog_start_distance", 0f);
    /** Blocks from the camera where fog is complete. */
    public static final EnvironmentAttribute<Float> FOG_END_DISTANCE = new EnvironmentAttribute<>("fog_end_distance", 1024f);
    /** The sun's angle in degrees, 0 at noon. */
    public static final EnvironmentAttribute<Float> SUN_ANGLE = new EnvironmentAttribute<>("sun_angle", 0f);
    /** How much sky light reaches the ground, 0 to 1. */
    public static final EnvironmentAttribute<Float> SKY_LIGHT_FACTOR = new EnvironmentAttribute<>("sky_light_factor", 1f);

    /** The ambient light colour as 0xRRGGBB. */
    public static final EnvironmentAttribute<Integer> AMBIENT_LIGHT_COLOR = new EnvironmentAttribute<>("ambient_light_color", 0xFFFFFF);

    private EnvironmentAttributes() {
    }
}
