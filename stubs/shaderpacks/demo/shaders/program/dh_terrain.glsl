// Stand-in shader pack (data for the Vitrail stand-in): the distant terrain, one source for both stages.

uniform mat4 gbufferModelView;
uniform mat4 gbufferModelViewInverse;
uniform mat4 dhProjection;
uniform vec3 sunPosition;
uniform float far;

vec3 GetSunVector() {
    return normalize(sunPosition);
}

#ifdef FRAGMENT_SHADER
flat in vec3 upVec, sunVec, northVec, eastVec;
in vec3 normal;
in vec4 glColor;
in vec2 lmCoord;
in vec3 playerPos;

void main() {
    vec4 color = glColor;
    if (color.a < 0.1) discard;
    // Within the chunks' render distance the distant terrain dithers out.
    float fade = clamp((length(playerPos) - 0.9 * far) / (0.1 * far), 0.0, 1.0);
    float dither = fract(52.9829189 * fract(dot(gl_FragCoord.xy, vec2(0.06711056, 0.00583715))));
    if (dither > fade) discard;
    float sky = 0.5 + 0.5 * dot(normal, upVec);
    float sun = max(dot(normal, sunVec), 0.0);
    float side = 0.05 * (abs(dot(normal, northVec)) + abs(dot(normal, eastVec)));
    color.rgb *= (0.35 + 0.45 * sky + 0.2 * sun - side) * max(lmCoord.y, 0.2);
    gl_FragData[0] = color;
}
#endif

#ifdef VERTEX_SHADER
flat out vec3 upVec, sunVec, northVec, eastVec;
out vec3 normal;
out vec4 glColor;
out vec2 lmCoord;
out vec3 playerPos;

void main() {
    vec4 position = gbufferModelViewInverse * gl_ModelViewMatrix * gl_Vertex;
    gl_Position = dhProjection * gbufferModelView * position;
    normal = gl_Normal;
    glColor = gl_Color;
    lmCoord = vec2(0.0, 1.0);
    playerPos = gl_Vertex.xyz;
    upVec = normalize(gbufferModelView[1].xyz);
    sunVec = GetSunVector();
    northVec = normalize(gbufferModelView[2].xyz);
    eastVec = normalize(gbufferModelView[0].xyz);
}
#endif
