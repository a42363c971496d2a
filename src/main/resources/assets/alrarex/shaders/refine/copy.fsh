#version 330

// Copies one attachment's texels into its snapshot, unchanged.

uniform sampler2D SurfaceSource;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    fragColor = texture(SurfaceSource, texCoord);
}
