package dev.alrarex.dev;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class BenchPlanTest {
    @Test
    void namesEachPoseAndItsReportAndSumsUpTheRecordedOutcomes() {
        DevFlags flags = DevFlags.parse(Map.of("benchSeconds", "5", "benchPoses", "spawn=0,90,0;cliff=1,2,3")::get);
        BenchPlan plan = new BenchPlan(flags.poses(), flags.multiPose());
        assertEquals("run_02-cliff_report.json", plan.reportFileName("run", "report", 1));
        assertEquals("pose 2/2 cliff", plan.name(1));
        assertEquals("bench-cliff-end", plan.screenshotLabel(1, false));
        assertFalse(plan.last(0));
        assertTrue(plan.last(1));

        plan.record(new BenchPlan.Outcome(0, "spawn", "run_01-spawn_report.json", 60.0, 30.0, 300, 12.5, "covered"));
        String summary = plan.summaryLine(42);
        assertTrue(summary.startsWith("Bench: 1 of 2 pose(s) measured in 42.0 s"), summary);
        assertTrue(summary.contains("spawn: 60.0 fps avg, 30.0 fps 1% low, 300 frames, warm-up 12.5 s covered -> run_01-spawn_report.json"), summary);
    }

    @Test
    void withoutAPoseListTheRunIsOneBenchmarkAtTheJoinPosition() {
        DevFlags flags = DevFlags.parse(Map.of("benchSeconds", "5")::get);
        BenchPlan plan = new BenchPlan(flags.poses(), flags.multiPose());
        assertEquals("benchmark", plan.name(0));
        assertEquals("run_01-join_report.json", plan.reportFileName("run", "report", 0));
    }
}
