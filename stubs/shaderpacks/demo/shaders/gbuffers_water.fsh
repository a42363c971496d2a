#version 330
// Stand-in shader pack (data for the Vitrail stand-in): the translucent program, thinner where the terrain covers.

uniform sampler2D colortex1;

in vec4 glColor;

void main() {
    float covered = texelFetch(colortex1, ivec2(gl_FragCoord.xy), 0).r;
    gl_FragData[0] = vec4(glColor.rgb, glColor.a * (1.0 - 0.5 * covered));
}
