package dev.alrarex.dev;

import java.util.Locale;
import java.util.function.Function;

/**
 * Dev-only: names the dev window after this run's configuration, using vocabulary a person reads at a glance
 * (renderer, pack/LOD state, not raw property values).
 * Opt-in: absent unless a dev run label is supplied, so it never appears in a normal session.
 */
public final class DevRunTitle {
    /** Between title fragments. */
    private static final String SEPARATOR = " · ";
    /** Longest label, in code points, before it is truncated. */
    static final int MAX_LABEL = 60;

    /** The dev window title, or null when no dev label was given. */
    public static final String TITLE = fromProperties(name -> System.getProperty("alrarex." + name));

    private DevRunTitle() {
    }

    /** Builds {@code Alrarex dev · label · branch · renderer · RD n · LOD r}, or null if no label given. */
    static String fromProperties(final Function<String, String> property) {
        // A missing or whitespace-only label yields no title.
        final String label = label(property.apply("devRunLabel"));
        if (label.isEmpty()) {
            return null;
        }
        // parseBoolean never throws: anything but "true", in any case, reads as false.
        final boolean noLod = Boolean.parseBoolean(property.apply("noLod"));
        final String branch = orElse(property.apply("devBranch"), "unknown worktree");
        final String renderer = renderer(noLod, Boolean.parseBoolean(property.apply("devShaders")),
                property.apply("devShaderPack"));
        final String distance = orElse(property.apply("devRenderDistance"), "?");
        // The shown default when lodRadius is unset is 256; with noLod the radius shows "off".
        final String radius = noLod ? "off" : orElse(property.apply("lodRadius"), "256");
        return String.join(SEPARATOR, "Alrarex dev", label, branch, renderer,
                "RD " + distance, "LOD " + radius);
    }

    /** Collapses whitespace and truncates to one legible title line. */
    static String label(final String raw) {
        if (raw == null) {
            return "";
        }
        final String text = raw.replaceAll("\\s+", " ").trim();
        // Code points, not chars, so a surrogate pair counts once.
        if (text.codePointCount(0, text.length()) <= MAX_LABEL) {
            return text;
        }
        // Truncate on a code point, so a clipped label never ends in half an emoji.
        return text.substring(0, text.offsetByCodePoints(0, MAX_LABEL - 1)).stripTrailing() + "…";
    }

    /**
     * The renderer the title names: Metal without shaders, otherwise the shader pack's name
     * (or that Vitrail runs without a pack), plus the LOD state when LODs are off.
     */
    static String renderer(final boolean noLod, final boolean shaders, final String packFileName) {
        if (!shaders) {
            return noLod ? "no LODs" : "Metal (no shaders)";
        }
        final String name = packFileName == null || packFileName.isBlank()
                ? "Vitrail, no pack" : packName(packFileName);
        return noLod ? name + ", no LODs" : name;
    }

    /** Derives a readable pack label from its file name, stripping the extension and version tail. */
    static String packName(final String fileName) {
        String name = fileName.trim();
        if (name.toLowerCase(Locale.ROOT).endsWith(".zip")) {
            // Removes ".zip" in any letter case, four characters.
            name = name.substring(0, name.length() - 4);
        }
        // "ComplementaryReimagined_r5.2.1" loses "_r5.2.1" and becomes "Complementary" below; the
        // tail needs a space, underscore or hyphen before it.
        name = name.replaceFirst("(?i)[ _\\-]+(?:(?:v|r|mc)?\\d|\\().*$", "") // version/build tail
                .replaceFirst("\\s*\\(.*$", ""); // stray parenthetical left behind
        if (name.equals("ComplementaryReimagined")) {
            name = "Complementary";
        }
        name = name.replace('_', ' ').trim();
        // If stripping leaves nothing, as for "_v1.zip", the trimmed file name is shown instead.
        return name.isEmpty() ? fileName.trim() : name;
    }

    private static String orElse(final String value, final String fallback) {
        return value == null || value.isBlank() ? fallback : value.trim();
    }
}
