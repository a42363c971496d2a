package dev.alrarex.hooks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The registry of our own mixin hooks: which mixins were refused by their
 * plugin, which were admitted for which target, and which were applied. From
 * that it decides whether each feature's hooks are all in place.
 *
 * <p>A feature is {@link Status#READY} only when every one of its mixins was
 * applied; otherwise it is logged once and stays off while the game goes on.
 */
public final class MixinHooks {

    private static final Logger LOGGER = LoggerFactory.getLogger("alrarex");

    /** A feature and the simple names of the mixins it needs. */
    public enum Feature {
        SODIUM_REFINEMENT(
                "SodiumRefinementMixin",
                "SodiumRefinementRegionMixin",
                "SodiumRefinementTimesMixin",
                "SodiumSurfaceGroupMixin",
                "SodiumSurfacePipelineMixin"),
        VITRAIL_BRIDGE(
                "DhDepthMixin",
                "DhLodsMixin",
                "DistantDrawShadowMixin"),
        PACK_REFINEMENT(
                "SurfaceDescriptorMixin",
                "SurfaceCoverageMixin",
                "SurfaceOpaqueDrawMixin",
                "SurfaceFarDepthMixin",
                "SurfaceResolveStageMixin",
                "TerrainCoveragePrerequisiteMixin");

        private final Set<String> mixins;

        Feature(String... mixins) {
            // Set.of throws on a repeated name, so a duplicate mixin in one feature fails enum
            // initialization.
            this.mixins = Set.of(mixins);
        }

        public Set<String> mixins() {
            return mixins;
        }
    }

    /** What {@link #status} answers for a feature. */
    public enum Status {
        /** Every mixin of the feature was applied. */
        READY,
        /** The feature is not available on this Minecraft version. */
        UNSUPPORTED,
        /** A mixin of the feature was refused or not applied. */
        INCOMPLETE
    }

    /**
     * Every collection is keyed by simple name, so simple names must be unique across all configs.
     */
    private static final Map<String, String> REFUSED = new ConcurrentHashMap<>();
    private static final Set<String> APPLIED = ConcurrentHashMap.newKeySet();
    private static final Map<String, String> ADMITTED = new ConcurrentHashMap<>();
    private static final Set<Feature> READY = ConcurrentHashMap.newKeySet();
    private static final Set<String> LOGGED = ConcurrentHashMap.newKeySet();

    private MixinHooks() {
    }

    static String simple(String mixinClass) {
        // With no dot, lastIndexOf gives -1 and the whole string is kept: "a.b.FooMixin" gives
        // "FooMixin", and "FooMixin" stays as it is.
        return mixinClass.substring(mixinClass.lastIndexOf('.') + 1);
    }

    /** Records that a mixin was refused, with the reason; logged once per mixin. */
    public static void refused(String mixinClass, String reason) {
        String name = simple(mixinClass);
        // The latest reason replaces the stored one, but only the first is logged.
        REFUSED.put(name, reason);
        // a refusal undoes a cached READY verdict of the feature
        READY.removeIf(feature -> feature.mixins.contains(name));
        if (LOGGED.add("refused " + name)) {
            LOGGER.warn("Mixin hook {} is off: {}", name, reason);
        }
    }

    /** Records the target class a plugin admitted the mixin for. */
    public static void admitted(String mixinClass, String targetClass) {
        // A later admission for another target replaces the earlier one.
        ADMITTED.put(simple(mixinClass), targetClass);
    }

    /**
     * Evidence that Mixin kept the mixin (it fired {@code postApply});
     * {@link #problems} combines it with {@link #admitted}.
     */
    public static void applied(String mixinClass) {
        APPLIED.add(simple(mixinClass));
    }

    /** Whether every hook of the feature is in place. */
    public static boolean ready(Feature feature) {
        return status(feature) == Status.READY;
    }

    /**
     * Why the feature is not available on this Minecraft version, or
     * {@code null} when it is.
     */
    public static String unsupported(Feature feature) {
        return switch (feature) {
            case SODIUM_REFINEMENT -> SodiumRefinementSpecs.UNSUPPORTED;
            case VITRAIL_BRIDGE -> null;
            case PACK_REFINEMENT -> PackRefinementSpecs.UNSUPPORTED;
        };
    }

    /**
     * The status of a feature. A {@code READY} verdict is cached; an
     * unsupported or incomplete verdict is logged the first time.
     */
    public static Status status(Feature feature) {
        // Checked before the READY cache, so an unsupported feature is never reported READY.
        String unsupported = unsupported(feature);
        if (unsupported != null) {
            if (LOGGED.add("unsupported " + feature)) {
                LOGGER.info("Mixin feature {} is not available on this Minecraft version: {}",
                        feature, unsupported);
            }
            return Status.UNSUPPORTED;
        }
        if (READY.contains(feature)) {
            return Status.READY;
        }
        // Computing the problems may load target classes as a side effect.
        Map<String, String> problems = problems(feature);
        if (problems.isEmpty()) {
            // Cached so that later calls skip loading; a later refusal removes it again.
            READY.add(feature);
            return Status.READY;
        }
        if (LOGGED.add("incomplete " + feature)) {
            // Example: with five mixins and two problems the message reads "3 of 5 applied".
            LOGGER.error("Mixin hooks of {} are incomplete, so the feature stays off "
                    + "({} of {} applied): {}",
                    feature, feature.mixins.size() - problems.size(), feature.mixins.size(),
                    problems);
        }
        return Status.INCOMPLETE;
    }

    /**
     * What keeps each mixin of the feature from being in place, by simple
     * name. An admitted but not yet applied mixin gets its target loaded
     * first, since Mixin applies it when the target loads.
     */
    public static Map<String, String> problems(Feature feature) {
        Map<String, String> out = new TreeMap<>();
        String unsupported = unsupported(feature);
        if (unsupported != null) {
            for (String mixin : feature.mixins) {
                out.put(mixin, "unsupported on this Minecraft version: " + unsupported);
            }
            return out;
        }
        for (String mixin : feature.mixins) {
            // A refusal outranks application, so a mixin refused after being applied still counts
            // as a problem.
            String refusal = REFUSED.get(mixin);
            if (refusal != null) {
                out.put(mixin, "refused: " + refusal);
            } else if (!APPLIED.contains(mixin)) {
                String target = ADMITTED.get(mixin);
                if (target == null) {
                    out.put(mixin,
                            "not registered: its mixin config is not loaded "
                            + "or its plugin did not admit it");
                } else {
                    String failure = load(target);
                    // Checked again because postApply may have run while the target loaded.
                    if (!APPLIED.contains(mixin)) {
                        // An empty failure means the class loaded but the mixin still did not
                        // apply.
                        out.put(mixin, failure.isEmpty()
                                ? "not applied: Mixin dropped it, or an injection of it, "
                                        + "when " + target + " was loaded"
                                : "its target " + target + " could not be loaded ("
                                        + failure + ")");
                    }
                }
            }
        }
        return out;
    }

    // The outcome of loading each target, kept after the first attempt:
    // empty on success, otherwise the failure.
    private static final Map<String, String> LOAD_RESULT = new ConcurrentHashMap<>();

    private static String load(String target) {
        // An empty string marks a successful load, so only null means not tried yet.
        String known = LOAD_RESULT.get(target);
        if (known != null) {
            return known;
        }
        String result;
        try {
            // The game loader calls Class.forName with initialize false, which loads the class
            // without running its static initializers.
            loader.load(target);
            result = "";
        } catch (ClassNotFoundException error) {
            // Failures are stored too, so a failing target is not retried.
            result = "class not found";
        } catch (LinkageError | RuntimeException error) {
            result = error.toString();
        }
        // Two threads may both attempt the first load. putIfAbsent and the reread make both return
        // the same stored result.
        LOAD_RESULT.putIfAbsent(target, result);
        return LOAD_RESULT.get(target);
    }

    /** The explicit refusals of a feature, mixin simple name to reason. */
    public static Map<String, String> refusals(Feature feature) {
        Map<String, String> out = new TreeMap<>();
        for (String mixin : feature.mixins) {
            String reason = REFUSED.get(mixin);
            if (reason != null) {
                out.put(mixin, reason);
            }
        }
        return out;
    }

    /** The mixins of a feature that are neither applied nor refused yet. */
    public static Set<String> pending(Feature feature) {
        Set<String> out = new TreeSet<>();
        for (String mixin : feature.mixins) {
            if (!APPLIED.contains(mixin) && !REFUSED.containsKey(mixin)) {
                out.add(mixin);
            }
        }
        return Collections.unmodifiableSet(out);
    }

    /** All applied mixins by simple name. */
    public static Set<String> appliedMixins() {
        // The copy is a snapshot that later applications do not change.
        return Set.copyOf(APPLIED);
    }

    /** Per feature, how many mixins were applied and which were refused. */
    public static String describe() {
        // EnumMap keeps declaration order. Example entry: SODIUM_REFINEMENT=3/5 applied, refused
        // [SodiumSurfaceGroupMixin].
        Map<Feature, String> parts = new EnumMap<>(Feature.class);
        for (Feature feature : Feature.values()) {
            int applied = 0;
            for (String mixin : feature.mixins) {
                if (APPLIED.contains(mixin)) {
                    applied++;
                }
            }
            List<String> refused = new ArrayList<>(refusals(feature).keySet());
            parts.put(feature,
                    unsupported(feature) != null
                            ? "unsupported on this Minecraft version"
                            : applied + "/" + feature.mixins.size() + " applied"
                                    + (refused.isEmpty() ? "" : ", refused " + refused));
        }
        return parts.toString();
    }

    // --- Test seams ---------------------------------------------------------

    /** Loads a target class by name. */
    @FunctionalInterface
    public interface TargetLoader {
        void load(String className) throws ClassNotFoundException;
    }

    private static final TargetLoader GAME_LOADER =
            name -> Class.forName(name, false, MixinHooks.class.getClassLoader());

    /**
     * Volatile, so a replacement set by a test is seen by whichever thread calls load.
     */
    private static volatile TargetLoader loader = GAME_LOADER;

    /** Replaces the target loader; {@code null} restores the game's. */
    public static void setTargetLoaderForTests(TargetLoader replacement) {
        loader = replacement == null ? GAME_LOADER : replacement;
    }

    /** Whether the given feature was reported incomplete. */
    public static boolean incompleteReported(Feature feature) {
        return LOGGED.contains("incomplete " + feature);
    }

    /** Whether the feature was reported unsupported on this Minecraft version. */
    public static boolean unsupportedReported(Feature feature) {
        return LOGGED.contains("unsupported " + feature);
    }

    /** Clears all recorded state and restores the game's target loader. */
    public static void resetForTests() {
        REFUSED.clear();
        APPLIED.clear();
        ADMITTED.clear();
        LOAD_RESULT.clear();
        READY.clear();
        LOGGED.clear();
        loader = GAME_LOADER;
    }
}
