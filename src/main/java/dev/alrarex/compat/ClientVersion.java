package dev.alrarex.compat;

import dev.alrarex.hooks.MixinHooks;

import net.minecraft.client.Camera;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.world.attribute.EnvironmentAttributes;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/** The few client calls whose form depends on the Minecraft version, in one place. */
public final class ClientVersion {
    private ClientVersion() {
    }

    /** Whether this Minecraft version has a block refinement path: Sodium's or the shader pack's. */
    public static boolean blockRefinementSupported() {
        return MixinHooks.unsupported(MixinHooks.Feature.SODIUM_REFINEMENT) == null
                || MixinHooks.unsupported(MixinHooks.Feature.PACK_REFINEMENT) == null;
    }

    /** The vanilla options screen as the pause menu opens it. */
    public static Screen optionsFromPause(PauseScreen pause, Options options) {
        return new OptionsScreen(pause, options);
    }

    /** The camera's ambient light colour, each channel 0 to 1. */
    public static Vector3fc ambientLight(Camera camera, float partialTick) {
        int rgb = camera.attributeProbe().getValue(EnvironmentAttributes.AMBIENT_LIGHT_COLOR, partialTick);
        return new Vector3f((rgb >> 16 & 0xFF) / 255.0f, (rgb >> 8 & 0xFF) / 255.0f, (rgb & 0xFF) / 255.0f);
    }
}
