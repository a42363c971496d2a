#version 330
// Stand-in shader pack (data for the Vitrail stand-in): the terrain program, its colour and Vitrail's coverage.
// Near the far plane the terrain dithers out, where the distant terrain takes over.

uniform float far;

in vec4 glColor;
in vec3 playerPos;

void main() {
    if (glColor.a < 0.1) discard;
    float fade = clamp((far - length(playerPos)) / (0.1 * far), 0.0, 1.0);
    float dither = fract(52.9829189 * fract(dot(gl_FragCoord.xy, vec2(0.06711056, 0.00583715))));
    if (dither > fade) discard;
    gl_FragData[0] = glColor;
    gl_FragData[1] = vec4(1.0);
}
