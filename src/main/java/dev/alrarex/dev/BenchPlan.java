package dev.alrarex.dev;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The poses of one benchmark run, in order: their names in logs, screenshots and report files,
 * and the outcome of each finished pose for the closing summary.
 */
final class BenchPlan {

    /** What one finished pose measured; the fps figures are null when no frame was timed. */
    record Outcome(int pose, String label, String fileName, Double avgFps, Double onePercentLowFps,
            Integer frames, double warmupSeconds, String warmupEnded) {
    }

    private final List<BenchPose> poses;
    /** Whether the poses came from an explicit list; a single implicit pose is named plainly. */
    private final boolean multiPose;
    private final List<Outcome> outcomes = new ArrayList<>();

    BenchPlan(final List<BenchPose> poses, final boolean multiPose) {
        this.poses = List.copyOf(poses);
        this.multiPose = multiPose;
    }

    int size() {
        return poses.size();
    }

    BenchPose pose(final int index) {
        return poses.get(index);
    }

    boolean last(final int index) {
        return index == poses.size() - 1;
    }

    /** The pose's name in log lines: "pose 2/3 cliff", or just "benchmark" for a single implicit pose. */
    String name(final int index) {
        return multiPose ? "pose " + (index + 1) + "/" + poses.size() + " " + pose(index).label() : "benchmark";
    }

    /** The screenshot label of the start or end of a pose's window. */
    String screenshotLabel(final int index, final boolean start) {
        return "bench-" + pose(index).label() + (start ? "-start" : "-end");
    }

    /**
     * The report file of a pose: the run's stamp first, so the reports of one run sort together,
     * then the pose's place and label, then the report's own stamp.
     */
    String reportFileName(final String runStamp, final String reportStamp, final int index) {
        return String.format(Locale.ROOT, "%s_%02d-%s_%s.json", runStamp, index + 1, pose(index).label(), reportStamp);
    }

    /** The report's pose section. */
    Object poseFields(final int index, final float startYaw, final float pitch, final double secondsFromJoin) {
        final Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("index", index);
        fields.put("count", poses.size());
        fields.put("label", pose(index).label());
        fields.put("multiPose", multiPose);
        fields.put("startYawDeg", startYaw);
        fields.put("pitchDeg", pitch);
        fields.put("secondsFromJoin", FrameStats.round(secondsFromJoin, 3));
        return fields;
    }

    void record(final Outcome outcome) {
        outcomes.add(outcome);
    }

    /** Every recorded pose on one line, for the end of the run. */
    String summaryLine(final double secondsSinceJoin) {
        final StringBuilder line = new StringBuilder(String.format(Locale.ROOT,
                "Bench: %d of %d pose(s) measured in %.1f s since joining", outcomes.size(), poses.size(), secondsSinceJoin));
        for (final Outcome outcome : outcomes) {
            line.append(String.format(Locale.ROOT, " | %s: %s fps avg, %s fps 1%% low, %s frames, warm-up %.1f s %s -> %s",
                    outcome.label(), outcome.avgFps(), outcome.onePercentLowFps(), outcome.frames(),
                    outcome.warmupSeconds(), outcome.warmupEnded(), outcome.fileName()));
        }
        return line.toString();
    }
}
