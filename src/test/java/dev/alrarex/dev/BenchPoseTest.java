package dev.alrarex.dev;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class BenchPoseTest {
    @Test
    void theBenchPosesPropertyGivesLabelledAndNumberedPoses() {
        DevFlags flags = DevFlags.parse(Map.of("benchSeconds", "5", "benchPoses", "spawn=0,90,0; 120,64,-48,90,15")::get);
        assertEquals(List.of(new BenchPose("spawn", new DevFlags.BenchPos(0, 90, 0), null, null),
                new BenchPose("pose2", new DevFlags.BenchPos(120, 64, -48), 90f, 15f)), flags.poses());
        // A pose without its own aim takes the run's.
        assertEquals(7f, flags.poses().get(0).startYaw(7f));
        assertEquals(15f, flags.poses().get(1).pitch(7f));
    }

    @Test
    void aBadPoseIsRefused() {
        for (String bad : List.of("a=1,2", "a=1,2,3;a=4,5,6", "a b=1,2,3", "1,2,3,NaN", "1,2,3,4,5,6")) {
            assertThrows(IllegalArgumentException.class, () -> BenchPose.parseList(bad), bad);
        }
    }
}
