/*
 * Checks how DevFlags turns the bench properties into poses, and how BenchPlan names the report
 * file, the display name and the screenshot label for each pose index, which counts from zero. It
 * also checks the summary line built from recorded outcomes, and the single-pose plan used when no
 * pose list is given.
 */
package dev.alrarex.dev;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class BenchPlanTest {
    @Test
    void theBenchPosesPropertyGivesLabelledAndNumberedPosesNamedWithTheirReportsAndSummedUp() {
        // The first entry has a label and x,y,z only. The second has no label and x,y,z plus yaw
        // 90 and pitch 15, so it is named pose2 from its one-based position.
        DevFlags flags = DevFlags.parse(Map.of("benchSeconds", "5", "benchPoses", "spawn=0,90,0; 120,64,-48,90,15")::get);
        assertEquals(List.of(new BenchPose("spawn", new DevFlags.BenchPos(0, 90, 0), null, null),
                new BenchPose("pose2", new DevFlags.BenchPos(120, 64, -48), 90f, 15f)), flags.poses());
        // A pose without its own aim takes the run's.
        assertEquals(7f, flags.poses().get(0).startYaw(7f));
        assertEquals(15f, flags.poses().get(1).pitch(7f));

        BenchPlan plan = new BenchPlan(flags.poses(), flags.multiPose());
        // Index 1 becomes the two-digit, one-based "02", followed by the pose name, giving
        // run_02-pose2_report.json.
        assertEquals("run_02-pose2_report.json", plan.reportFileName("run", "report", 1));
        assertEquals("pose 2/2 pose2", plan.name(1));
        assertEquals("bench-pose2-end", plan.screenshotLabel(1, false));
        assertFalse(plan.last(0));
        assertTrue(plan.last(1));

        // Only pose 0 is recorded, so the summary reports 1 of 2 measured. The integer 42 is
        // printed as 42.0 s.
        plan.record(new BenchPlan.Outcome(0, "spawn", "run_01-spawn_report.json", 60.0, 30.0, 300, 12.5, "covered"));
        String summary = plan.summaryLine(42);
        assertTrue(summary.startsWith("Bench: 1 of 2 pose(s) measured in 42.0 s"), summary);
        assertTrue(summary.contains("spawn: 60.0 fps avg, 30.0 fps 1% low, 300 frames, warm-up 12.5 s covered -> run_01-spawn_report.json"), summary);
    }

    @Test
    void withoutAPoseListTheRunIsOneBenchmarkAtTheJoinPosition() {
        DevFlags flags = DevFlags.parse(Map.of("benchSeconds", "5")::get);
        BenchPlan plan = new BenchPlan(flags.poses(), flags.multiPose());
        // With no benchPoses, the one pose is named join in file names, while its display name is
        // benchmark.
        assertEquals("benchmark", plan.name(0));
        assertEquals("run_01-join_report.json", plan.reportFileName("run", "report", 0));
    }
}
