package dev.alrarex.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.alrarex.config.LodConfig.FogStrength;

import org.junit.jupiter.api.Test;

class LodFogTest {
    @Test
    void theFogSettingPlacesTheHazeStartAndEndAtTheLodRadius() {
        // Haze 64..256 and a fog that ends with it: the haze is stretched to a radius of 512.
        LodFog.Input haze = new LodFog.Input(true, 64, 256, 48, 256);

        assertEquals(new LodFog.Range(128, 512), LodFog.shape(haze, 512, FogStrength.NORMAL));
        assertEquals(new LodFog.Range(256, 512), LodFog.shape(haze, 512, FogStrength.LIGHT));
        assertEquals(new LodFog.Range(1536, 2048), LodFog.shape(haze, 512, FogStrength.OFF));
    }

    @Test
    void aFogEndBelowTheHazeBlendsIntoTheVanillaRangeCappedAtTheRadius() {
        // At radius 200 the haze gives 50..200 and the vanilla range 48..240 is capped to 48..200.
        assertEquals(new LodFog.Range(49, 200), LodFog.shape(new LodFog.Input(true, 64, 256, 48, 240), 200, FogStrength.NORMAL));
        assertEquals(new LodFog.Range(48, 200), LodFog.shape(new LodFog.Input(true, 64, 256, 48, 224), 200, FogStrength.NORMAL));
        assertEquals(new LodFog.Range(48, 240), LodFog.shape(LodFog.Input.other(48, 240), 300, FogStrength.NORMAL));

        assertTrue(LodFog.hidesLods(224, 256));
        assertFalse(LodFog.hidesLods(225, 256));
    }
}
