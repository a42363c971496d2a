#version 330
// Stand-in shader pack (data for the Vitrail stand-in): the terrain program, its colour and Vitrail's coverage.

in vec4 glColor;

void main() {
    if (glColor.a < 0.1) discard;
    gl_FragData[0] = glColor;
    gl_FragData[1] = vec4(1.0);
}
