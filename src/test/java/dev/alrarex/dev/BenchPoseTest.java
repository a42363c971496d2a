/*
 * Feeds BenchPose.parseList malformed lists: two coordinates, a repeated label, a label with a
 * space, a NaN fourth value and six numbers. Each must throw IllegalArgumentException, and a
 * non-numeric y must give the exact message shown.
 */
package dev.alrarex.dev;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

class BenchPoseTest {
    @Test
    void aBadPoseIsRefused() {
        for (String bad : List.of("a=1,2", "a=1,2,3;a=4,5,6", "a b=1,2,3", "1,2,3,NaN", "1,2,3,4,5,6")) {
            assertThrows(IllegalArgumentException.class, () -> BenchPose.parseList(bad), bad);
        }
        assertEquals("benchPoses x, y and z must be finite numbers, got 'a=1,x,3'",
                assertThrows(IllegalArgumentException.class, () -> BenchPose.parseList("a=1,x,3")).getMessage());
    }
}
