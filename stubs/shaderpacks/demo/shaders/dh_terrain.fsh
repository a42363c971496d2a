#version 330
// Stand-in shader pack (data for the Vitrail stand-in): the distant-terrain program.

#define FRAGMENT_SHADER
#include "/program/dh_terrain.glsl"
