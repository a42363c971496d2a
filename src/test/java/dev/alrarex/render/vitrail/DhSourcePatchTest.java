/*
 * Tests the DH terrain source patch with two parts enabled, "flat" and "matvec": the first adds
 * flat qualifiers to interface declarations, the second regroups a matrix product so the vertex is
 * multiplied by one matrix at a time. Only a file named dh_terrain.glsl is touched, whatever
 * separators its path uses, and a part whose expected lines are not all present is skipped without
 * stopping the parts after it.
 */
package dev.alrarex.render.vitrail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DhSourcePatchTest {
    static {
        // Read once, when DhSourcePatch is first used.
        System.setProperty("alrarex.vitrailPackPatch", "flat,matvec");
    }

    private static final List<String> SOURCE = List.of("#version 150",
            "\tin vec3 normal;", "out vec3 normal;", "in vec4 glColor;", "out vec4 glColor;",
            "in vec2 lmCoord;", "out vec2 lmCoord;",
            "    vec4 position = gbufferModelViewInverse * gl_ModelViewMatrix * gl_Vertex;",
            "gl_Position = dhProjection * gbufferModelView * position;");

    @Test
    void aPacksDhTerrainFileIsPatchedWhateverSeparatorsItsPathHas() {
        assertTrue(DhSourcePatch.active());
        for (String path : List.of("/game/shaderpacks/Pack/shaders/dh_terrain.glsl",
                "C:\\game\\shaderpacks\\Pack\\shaders\\dh_terrain.glsl")) {
            List<String> patched = DhSourcePatch.apply(path, SOURCE);
            assertEquals("\tflat in vec3 normal; // alrarex: one value per LOD face", patched.get(1), path);
            assertEquals("    vec4 position = gbufferModelViewInverse * (gl_ModelViewMatrix * gl_Vertex);"
                    + " // alrarex: no matrix product per vertex", patched.get(7), path);
        }
        // Any other shader file comes back as the very same list instance.
        assertSame(SOURCE, DhSourcePatch.apply("/game/shaderpacks/Pack/shaders/gbuffers_terrain.glsl", SOURCE));
    }

    @Test
    void aPartMissingOneOfItsLinesIsLeftOutAndTheLaterPartsStillApply() {
        List<String> source = new ArrayList<>(SOURCE);
        // Without this line the flat part is incomplete, so the first six lines stay as they were,
        // while the matvec line, now at index 6, is still rewritten.
        source.remove("out vec2 lmCoord;");

        List<String> patched = DhSourcePatch.apply("shaders/dh_terrain.glsl", source);

        assertEquals(source.subList(0, 6), patched.subList(0, 6));
        assertTrue(patched.get(6).endsWith("(gl_ModelViewMatrix * gl_Vertex); // alrarex: no matrix product per vertex"));
    }
}
