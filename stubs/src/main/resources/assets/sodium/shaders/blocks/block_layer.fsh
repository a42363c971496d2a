#version 330 core
// Stand-in for Sodium's block-layer terrain shader (data for the Sodium stand-in): the block texture and the vertex
// colour; the cutout layer discards what the texture leaves out.

uniform sampler2D Sampler0;

in vec4 v_Color;
in vec2 v_TexCoord;
in float v_Age;

out vec4 fragColor;

void main() {
    vec4 color = texture(Sampler0, v_TexCoord) * v_Color;
#ifdef USE_FRAGMENT_DISCARD
    if (color.a < 0.5) discard;
#endif
    fragColor = vec4(color.rgb, color.a * clamp(v_Age / 300.0 + 0.5, 0.5, 1.0));
}
