#version 330

// Where near geometry is still hidden, puts the far surface back, its depth mapped into the near depth.

uniform sampler2D SurfaceSource;
uniform usampler2D GeometryOwner;
uniform sampler2D FarDepth;

layout(std140) uniform SurfaceResolve {
    mat4 FarToNear;
    float Width;
    float Height;
    float DryWrite;
    float NativeOnly;
};

in vec2 texCoord;

out vec4 fragColor;

void main() {
    ivec2 pixel = ivec2(texCoord * vec2(Width, Height));
    // Ownership 0: the near geometry there is shown, or none was drawn, so it stays.
    if (texelFetch(GeometryOwner, pixel, 0).r == 0u) {
        discard;
    }
    float farDepth = texelFetch(FarDepth, pixel, 0).r;
    // Nothing far there (depth 0, the sky): the native LOD surface has nothing to put back.
    if (farDepth <= 0.0 && NativeOnly > 0.5) {
        discard;
    }
    vec4 nearClip = FarToNear * vec4(texCoord * 2.0 - 1.0, farDepth, 1.0);
    fragColor = texelFetch(SurfaceSource, pixel, 0);
    gl_FragDepth = farDepth <= 0.0 ? 0.0 : clamp(nearClip.z / nearClip.w, 0.0, 1.0);
}
