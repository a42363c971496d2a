/*
 * Tests that MetalFxSettings.parse reads the MetalFX flag first and the Vitrail scale second,
 * turns a fraction into a whole percent, and treats a blank flag as unset.
 */
package dev.alrarex.render.metalfx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.alrarex.render.metalfx.MetalFxSettings.Mode;

import org.junit.jupiter.api.Test;

class MetalFxSettingsTest {
    @Test
    void aRenderScaleFlagChoosesItsUpscalerAndZeroOrOneMeansOff() {
        assertEquals(new MetalFxSettings(Mode.METALFX, 50), MetalFxSettings.parse("0.5", null));
        // The blank first flag counts as unset and the padded second value is trimmed, so 0.25
        // chooses Vitrail at 25 percent.
        assertEquals(new MetalFxSettings(Mode.VITRAIL, 25), MetalFxSettings.parse(" ", " 0.25 "));
        // A flag of 1 or 0 turns upscaling off at the full 100 percent.
        assertEquals(new MetalFxSettings(Mode.OFF, 100), MetalFxSettings.parse("1", "0"));
    }

    @Test
    void bothFlagsAndScalesOutsideAQuarterTo99PercentAreRefused() {
        assertEquals("set only one of -Dalrarex.metalFx and -Dalrarex.vitrailScale",
                assertThrows(IllegalArgumentException.class, () -> MetalFxSettings.parse("0.5", "0.5")).getMessage());
        // 0.2 lies under a quarter and 0.999 is 99.9 percent, above 99; the rest are not finite
        // positive numbers.
        for (String scale : new String[] {"0.2", "0.999", "NaN", "Infinity", "-0.5", "half"}) {
            assertThrows(IllegalArgumentException.class, () -> MetalFxSettings.parse(scale, null), scale);
        }
    }
}
