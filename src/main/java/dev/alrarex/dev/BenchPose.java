package dev.alrarex.dev;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * One place and aim to measure at. A null position measures where the player stands; a null yaw
 * or pitch takes the run's default.
 *
 * <p>Grammar of the {@code benchPoses} property: poses separated by {@code ;}, each
 * {@code [label=]x,y,z[,yaw[,pitch]]}, for example {@code spawn=0,90,0; cliff=120,64,-48,90,15}.
 * Labels are letters, digits, {@code _} and {@code -}, unique within the list; an unlabeled pose
 * is named {@code poseN} after its place in the list, counting from 1.
 */
record BenchPose(String label, DevFlags.BenchPos pos, Float startYaw, Float pitch) {

    /** The poses of a {@code benchPoses} value; null or blank gives none, anything malformed throws. */
    static List<BenchPose> parseList(final String text) {
        final List<BenchPose> poses = new ArrayList<>();
        if (text == null || text.isBlank()) {
            return poses;
        }
        final Set<String> labels = new HashSet<>();
        for (final String entry : text.split(";")) {
            if (entry.isBlank()) {
                continue;
            }
            final BenchPose pose = parse(entry.trim(), poses.size() + 1);
            if (!labels.add(pose.label)) {
                throw new IllegalArgumentException("benchPoses names '" + pose.label + "' twice");
            }
            poses.add(pose);
        }
        return poses;
    }

    private static BenchPose parse(final String entry, final int number) {
        final int equals = entry.indexOf('=');
        final String label = equals < 0 ? "pose" + number : entry.substring(0, equals).trim();
        if (!label.matches("[A-Za-z0-9_-]+")) {
            throw new IllegalArgumentException("benchPoses label must be letters, digits, _ or -, got '" + label + "'");
        }
        final String[] numbers = entry.substring(equals + 1).split(",", -1);
        if (numbers.length < 3 || numbers.length > 5) {
            throw new IllegalArgumentException("benchPoses entry must be [label=]x,y,z[,yaw[,pitch]], got '" + entry + "'");
        }
        final DevFlags.BenchPos pos;
        try {
            pos = DevFlags.BenchPos.parse(String.join(",", numbers[0], numbers[1], numbers[2]));
        } catch (final IllegalArgumentException error) {
            throw new IllegalArgumentException("benchPoses x, y and z must be finite numbers, got '" + entry + "'", error);
        }
        return new BenchPose(label, pos,
                numbers.length > 3 ? angle(numbers[3], entry) : null,
                numbers.length > 4 ? angle(numbers[4], entry) : null);
    }

    private static Float angle(final String text, final String entry) {
        try {
            final float value = Float.parseFloat(text.trim());
            if (Float.isFinite(value)) {
                return value;
            }
        } catch (final NumberFormatException error) {
            // Reported below with the whole entry.
        }
        throw new IllegalArgumentException("benchPoses yaw and pitch must be finite degrees, got '" + entry + "'");
    }

    float startYaw(final float fallback) {
        return startYaw == null ? fallback : startYaw;
    }

    float pitch(final float fallback) {
        return pitch == null ? fallback : pitch;
    }

    /** The label with its position and any aim of its own, for the log. */
    String describe() {
        return label + where();
    }

    /** The position and any aim of its own, as they follow the label in the log. */
    String where() {
        final StringBuilder text = new StringBuilder();
        text.append(pos == null ? " at the join position"
                : String.format(Locale.ROOT, " at %.1f, %.1f, %.1f", pos.x(), pos.y(), pos.z()));
        if (startYaw != null) {
            text.append(" yaw ").append(startYaw);
        }
        if (pitch != null) {
            text.append(" pitch ").append(pitch);
        }
        return text.toString();
    }
}
