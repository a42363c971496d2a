/*
 * Fixed byte sizes and offsets for the structs exchanged with the native Metal library, plus Metal
 * enum values passed through unchanged. Every offset must match the native struct layout exactly,
 * and VERSION names that layout.
 */
package dev.alrarex.render.metal;

/**
 * Byte layouts and constants shared with the native Metal library.
 */
final class MetalAbi {
    /** Native layout version. */
    static final int VERSION = 6;

    // AlrarexUniforms.
    static final int UNIFORMS_BYTES = 128;
    /**
     * The 4x4 view-projection fills bytes 0 to 63 as sixteen floats, and the fog colour's four
     * floats follow at 64.
     */
    static final int U_VIEW_PROJECTION = 0;
    static final int U_FOG_COLOR = 64;
    /**
     * The sun direction is three floats, bytes 80 to 91, so minimum light sits at 92 with no
     * padding.
     */
    static final int U_SUN_DIRECTION = 80;
    static final int U_MIN_LIGHT = 92;
    static final int U_FOG_START = 96;
    static final int U_FOG_END = 100;
    static final int U_SKY_BRIGHTNESS = 104;
    static final int U_AMBIENT = 108;
    static final int U_FOCAL_PIXELS = 112;
    static final int U_FLIP_Y = 116;
    static final int U_SAMPLE_COUNT = 120;
    /**
     * Shading flags take the last 4-byte slot, which ends exactly at UNIFORMS_BYTES, 128.
     */
    static final int U_SHADING_FLAGS = 124;

    /** U_SHADING_FLAGS bits. */
    static final int SHADING_SLOPE_PREFILTER = 1;
    /**
     * The flag bits are ORed together, so each constant must be a distinct power of two.
     */
    static final int SHADING_NETHER_FACES = 2;

    // AlrarexDraw: float origin xyz and an int mesh slot, 16-byte stride.
    static final int DRAW_BYTES = 16;
    /**
     * The origin occupies bytes 0 to 11 as three floats and the mesh slot sits at 12, which fills
     * the 16-byte stride.
     */
    static final int D_ORIGIN = 0;
    static final int D_MESH = 12;

    // AlrarexStats.
    static final int STATS_BYTES = 88;
    /**
     * The first four slots are 8 bytes apart, 4-byte fields run from 32 to 55, and the GPU timings
     * are 8 bytes each from 56, so the last one ends at 88.
     */
    static final int S_FRAMES_SUBMITTED = 0;
    static final int S_FRAMES_COMPLETED = 8;
    static final int S_RESIDENT_BYTES = 16;
    static final int S_LAST_TRIANGLES = 24;
    static final int S_LIVE_MESHES = 32;
    static final int S_PENDING_RELEASES = 36;
    static final int S_LAST_DRAWS = 40;
    static final int S_WINDOW_FRAMES = 44;
    static final int S_GPU_ERRORS = 48;
    static final int S_CONSECUTIVE_GPU_ERRORS = 52;
    static final int S_LAST_GPU_MS = 56;
    static final int S_WINDOW_AVG_GPU_MS = 64;
    static final int S_WINDOW_MAX_GPU_MS = 72;
    static final int S_WINDOW_MIN_GPU_MS = 80;

    // AlrarexTextureInfo.
    static final int TEXTURE_INFO_BYTES = 32;
    /**
     * Eight 4-byte fields at offsets 0 through 28 total 32 bytes.
     */
    static final int TI_WIDTH = 0;
    static final int TI_HEIGHT = 4;
    static final int TI_PIXEL_FORMAT = 8;
    static final int TI_USAGE = 12;
    static final int TI_STORAGE_MODE = 16;
    static final int TI_HAZARD_TRACKING = 20;
    static final int TI_TEXTURE_TYPE = 24;
    static final int TI_SAMPLE_COUNT = 28;

    // AlrarexDepthProbe.
    static final int DEPTH_PROBE_BYTES = 32;
    /**
     * Eight 4-byte fields at offsets 0 through 28 total 32 bytes.
     */
    static final int DP_WIDTH = 0;
    static final int DP_HEIGHT = 4;
    static final int DP_SKY_PIXELS = 8;
    static final int DP_GEOMETRY_PIXELS = 12;
    static final int DP_MIN_GEOMETRY = 16;
    static final int DP_MAX_GEOMETRY = 20;
    static final int DP_CENTER_DEPTH = 24;
    static final int DP_CORNER_DEPTH = 28;

    // MTLPixelFormatRGBA8Unorm.
    static final int MTL_PIXEL_FORMAT_RGBA8_UNORM = 70;
    // MTLPixelFormatDepth32Float.
    static final int MTL_PIXEL_FORMAT_DEPTH32_FLOAT = 252;
    // MTLTextureUsageShaderRead.
    static final int MTL_TEXTURE_USAGE_SHADER_READ = 1;
    // MTLTextureUsageRenderTarget.
    static final int MTL_TEXTURE_USAGE_RENDER_TARGET = 4;

    private MetalAbi() {
    }
}
