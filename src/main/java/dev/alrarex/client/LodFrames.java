package dev.alrarex.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import dev.alrarex.compat.ClientVersion;
import dev.alrarex.config.LodConfig;
import dev.alrarex.lod.source.DimensionRules;
import dev.alrarex.render.LodFog;
import dev.alrarex.render.LodFrame;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.CardinalLighting;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.joml.Vector4f;

final class LodFrames {
    /** The LOD near plane, in blocks. */
    static final float LOD_NEAR = 32.0f;

    /** The LOD far plane: three times the LOD radius. */
    static float lodFar(int renderDistanceBlocks) { return renderDistanceBlocks * 3.0f; }

    static LodFrame capture(long frame, Minecraft minecraft, RenderTarget target, CameraRenderState cameraState,
            Matrix4fc projection, int vanillaRenderDistanceChunks, int renderDistanceBlocks, LodConfig.FogStrength fogStrength) {
        Camera mainCamera = minecraft.gameRenderer.mainCamera();
        float partial = mainCamera.getCameraEntityPartialTicks(minecraft.getDeltaTracker());
        float sunAngle = (float) Math.toRadians(mainCamera.attributeProbe().getValue(EnvironmentAttributes.SUN_ANGLE, partial));
        float skyFactor = mainCamera.attributeProbe().getValue(EnvironmentAttributes.SKY_LIGHT_FACTOR, partial);
        // The game's own light-cycle angle.
        Vector3f lightDirection = new Vector3f(-(float) Math.sin(sunAngle), (float) Math.cos(sunAngle), 0).normalize();
        FogData fog = cameraState.fogData;
        LodFog.Range fogRange = LodFog.shape(FrameFog.inputFor(fog), renderDistanceBlocks, fogStrength);
        // The ambient floor: the lightmap level of the camera's ambient light at the player's gamma.
        Vector3fc rawAmbient = ClientVersion.ambientLight(mainCamera, partial);
        float ambientFloor = lightmapLevel(rawAmbient.x(), rawAmbient.y(), rawAmbient.z(),
                ((Double) minecraft.options.gamma().get()).floatValue());

        boolean netherFaces = minecraft.level != null
                && minecraft.level.dimensionType().cardinalLightType() == CardinalLighting.Type.NETHER;
        // Without a level the ceiling is drawn.
        boolean showLids = minecraft.level == null
                || drawCeiling(DimensionRules.of(minecraft.level.dimensionType()), cameraState.pos.y);

        return new LodFrame(
                frame,
                cameraState.pos.x, cameraState.pos.y, cameraState.pos.z,
                new Matrix4f(cameraState.viewRotationMatrix),
                new Matrix4f(projection),
                target.width, target.height,
                LOD_NEAR, lodFar(renderDistanceBlocks),
                vanillaRenderDistanceChunks, renderDistanceBlocks,
                new Vector4f(fog.color),
                fogRange.start(), fogRange.end(),
                lightDirection,
                // Sky light never drops below this floor.
                Math.max(0.15f, skyFactor),
                ambientFloor, netherFaces, showLids);
    }

    /**
     * Whether the dimension's ceiling is drawn at {@code cameraY}: always without a ceiling, otherwise
     * only while the camera is below it.
     */
    static boolean drawCeiling(DimensionRules rules, double cameraY) {
        // The bound is exclusive: at exactly ceilingY the ceiling is not drawn.
        return !rules.hasCeiling() || cameraY < rules.ceilingY();
    }

    /** The lightmap level of a light colour: its brightest channel, blended by {@code gammaOption}
     * toward the brightened curve {@code 1 - (1 - x)^4}. */
    static float lightmapLevel(float red, float green, float blue, float gammaOption) {
        float brightness = Math.clamp(Math.max(red, Math.max(green, blue)), 0.0f, 1.0f);
        // Zero or negative light stays 0 at any gamma.
        if (brightness <= 0.0f) return 0.0f;
        float curved = 1.0f - brightness;
        curved = 1.0f - curved * curved * curved * curved;
        // Brightness 0.5 curves to 1 - 0.5^4 = 0.9375; at gamma 0.5 the result is 0.5 + 0.4375 *
        // 0.5 = 0.71875.
        return Math.clamp(brightness + (curved - brightness) * Math.clamp(gammaOption, 0.0f, 1.0f), 0.0f, 1.0f);
    }

}
