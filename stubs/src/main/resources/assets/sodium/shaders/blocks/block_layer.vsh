#version 330 core
// Stand-in for Sodium's block-layer terrain shader (data for the Sodium stand-in): the sections' compact vertices,
// placed in their region, and how long ago their section was meshed, read from u_SectionTimeInfo.

layout(push_constant) uniform ChunkData {
    vec3 u_RegionOffset;
    int u_CurrentTime;
    uint u_RegionId;
};

uniform mat4 u_ModelViewMatrix;
uniform mat4 u_ProjectionMatrix;
uniform isamplerBuffer u_SectionTimeInfo;

in uvec2 a_Position;
in vec4 a_Color;
in uvec2 a_TexCoord;
in uvec4 a_LightAndData;

out vec4 v_Color;
out vec2 v_TexCoord;
out float v_Age;

void main() {
    // 16 bits a coordinate in 1/64 blocks: x and y in the first word, z in the second.
    vec3 position = vec3(a_Position.x & 0xFFFFu, a_Position.x >> 16u, a_Position.y & 0xFFFFu) / 64.0;
    gl_Position = u_ProjectionMatrix * u_ModelViewMatrix * vec4(u_RegionOffset + position, 1.0);
    int section = int(a_LightAndData.w & 0xFFu);
    v_Age = float(u_CurrentTime - texelFetch(u_SectionTimeInfo, int(u_RegionId) * 256 + section).r);
    v_Color = a_Color * vec4(vec3(max(a_LightAndData.x, a_LightAndData.y)) / 255.0, 1.0);
    v_TexCoord = vec2(a_TexCoord) / 32768.0;
}
