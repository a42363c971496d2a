/*
 * Carries one camera frame's render state to a backend as an immutable record: camera position,
 * view and projection matrices, viewport size, LoD depth range and radii, fog colour and range,
 * sun direction and lighting terms. Two shorter constructors fill the trailing components with
 * defaults by delegating, directly or in a chain, to the canonical one.
 */
package dev.alrarex.render;

import org.joml.Matrix4fc;
import org.joml.Vector3fc;
import org.joml.Vector4fc;

/**
 * The camera position stays in double; MetalFrameWriter subtracts it from integer tile origins
 * before narrowing to float, and lodNear and lodFar replace the projection's own depth range when
 * the view-projection is built.
 */
public record LodFrame(long frameIndex,
                       double cameraX,
                       double cameraY,
                       double cameraZ,
                       Matrix4fc view,
                       Matrix4fc projection,
                       int width,
                       int height,
                       float lodNear,
                       float lodFar,
                       int vanillaRadiusBlocks,
                       int lodRadiusBlocks,
                       Vector4fc fogColor,
                       float fogStart,
                       float fogEnd,
                       Vector3fc sunDirection,
                       // Lightmap sky brightness factor.
                       float skyBrightness,
                       // Lightmap minimum brightness.
                       float minLight,
                       // Selects the nether face shading.
                       boolean netherFaces,
                       // Whether the ceiling is drawn.
                       boolean drawCeiling) {
    /**
     * Leaves out the ceiling flag, which defaults to true.
     */
    public LodFrame(long frameIndex, double cameraX, double cameraY, double cameraZ,
                    Matrix4fc view, Matrix4fc projection, int width, int height,
                    float lodNear, float lodFar, int vanillaRadiusBlocks, int lodRadiusBlocks,
                    Vector4fc fogColor, float fogStart, float fogEnd, Vector3fc sunDirection,
                    float skyBrightness, float minLight, boolean netherFaces) {
        this(frameIndex, cameraX, cameraY, cameraZ, view, projection, width, height,
                lodNear, lodFar, vanillaRadiusBlocks, lodRadiusBlocks, fogColor,
                fogStart, fogEnd, sunDirection, skyBrightness, minLight, netherFaces, true);
    }

    /**
     * Shortest form: minLight defaults to 0 and netherFaces to false by passing through the
     * nineteen-argument constructor, which in turn sets drawCeiling to true.
     */
    public LodFrame(long frameIndex, double cameraX, double cameraY, double cameraZ,
                    Matrix4fc view, Matrix4fc projection, int width, int height,
                    float lodNear, float lodFar, int vanillaRadiusBlocks, int lodRadiusBlocks,
                    Vector4fc fogColor, float fogStart, float fogEnd, Vector3fc sunDirection,
                    float skyBrightness) {
        this(frameIndex, cameraX, cameraY, cameraZ, view, projection, width, height,
                lodNear, lodFar, vanillaRadiusBlocks, lodRadiusBlocks, fogColor,
                fogStart, fogEnd, sunDirection, skyBrightness, 0f, false);
    }
}
