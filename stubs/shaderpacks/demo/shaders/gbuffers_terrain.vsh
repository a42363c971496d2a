#version 330
// Stand-in shader pack (data for the Vitrail stand-in): the terrain program.

uniform mat4 gbufferProjection;

out vec4 glColor;

void main() {
    gl_Position = gbufferProjection * gl_ModelViewMatrix * gl_Vertex;
    glColor = gl_Color;
}
