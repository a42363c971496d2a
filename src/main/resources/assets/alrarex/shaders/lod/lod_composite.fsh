#version 330

// Copies the Metal-drawn LOD image (premultiplied colour) onto the main target, which blends it.

uniform sampler2D InSampler;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    fragColor = texture(InSampler, texCoord);
}
