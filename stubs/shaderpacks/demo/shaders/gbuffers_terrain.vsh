#version 330
// Stand-in shader pack (data for the Vitrail stand-in): the terrain program.

uniform mat4 gbufferProjection;

out vec4 glColor;
out vec3 playerPos;

void main() {
    gl_Position = gbufferProjection * gl_ModelViewMatrix * gl_Vertex;
    glColor = gl_Color;
    playerPos = gl_Vertex.xyz;
}
