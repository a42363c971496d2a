#version 330
// Stand-in shader pack (data for the Vitrail stand-in): the translucent program, thinner where the terrain covers
// and fading out near the far plane, where the distant water takes over.

uniform sampler2D colortex1;
uniform float far;

in vec4 glColor;
in vec3 playerPos;

void main() {
    float covered = texelFetch(colortex1, ivec2(gl_FragCoord.xy), 0).r;
    float fade = clamp((far - length(playerPos)) / (0.1 * far), 0.0, 1.0);
    gl_FragData[0] = vec4(glColor.rgb, glColor.a * (1.0 - 0.5 * covered) * fade);
}
