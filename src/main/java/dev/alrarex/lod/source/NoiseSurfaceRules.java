/*
 * Maps a biome's traits and a column's floor height to a surface ground, terracotta band and
 * canopy, and maps a ground to the strata beneath it, with no world access. pick tests its cases
 * in a fixed order, so earlier ones win: underwater, steep stone, badlands, desert, cold snow,
 * stony biomes, beaches, a few named paths, then grass. Canopies come from an exact biome-path
 * table, with trait-based fallbacks.
 */
package dev.alrarex.lod.source;

import java.util.Map;

/**
 * Pure decision logic: surface rules reduced to categorical picks over a biome's traits.
 */
public final class NoiseSurfaceRules {

    public enum Ground {
        GRASS, SAND, RED_SAND, TERRACOTTA, SNOW, ICE, STONE, GRAVEL, MUD, MYCELIUM, PODZOL,
        COARSE_DIRT, DIRT
    }

    /**
     * Canopy kind of a forested surface. NONE means no canopy.
     */
    public enum Canopy {
        NONE, OAK, SPRUCE, BIRCH, JUNGLE, ACACIA, DARK_OAK, MANGROVE, CHERRY, PALE_OAK, POPLAR
    }

    /** Terracotta band colours. */
    public enum Band {
        PLAIN, ORANGE, YELLOW, BROWN, RED, WHITE, LIGHT_GRAY
    }

    /** The biome facts the rules consult. */
    public record BiomeTraits(String path, boolean ocean, boolean deepOcean, boolean beach,
                              boolean river, boolean badlands, boolean mountain, boolean forest,
                              boolean taiga, boolean jungle, boolean savanna) {
        /**
         * All flags are false, so only path rules apply: of("ocean") below sea level gives DIRT
         * rather than GRAVEL.
         */
        public static BiomeTraits of(String path) {
            return new BiomeTraits(path, false, false, false, false, false, false, false,
                    false, false, false);
        }
    }

    public record Pick(Ground ground, Band band, Canopy canopy, float canopyShare) {
        static Pick of(Ground ground) {
            // Plain band, no canopy and a canopy share of zero.
            return new Pick(ground, Band.PLAIN, Canopy.NONE, 0);
        }
    }

    /**
     * Canopy kind and approximate share of surface columns carrying it, per biome path.
     */
    private static final Map<String, CanopyShare> CANOPY = Map.ofEntries(
            Map.entry("dark_forest", new CanopyShare(Canopy.DARK_OAK, 0.90f)),
            Map.entry("pale_garden", new CanopyShare(Canopy.PALE_OAK, 0.85f)),
            Map.entry("jungle", new CanopyShare(Canopy.JUNGLE, 0.85f)),
            Map.entry("bamboo_jungle", new CanopyShare(Canopy.JUNGLE, 0.50f)),
            Map.entry("sparse_jungle", new CanopyShare(Canopy.JUNGLE, 0.35f)),
            Map.entry("forest", new CanopyShare(Canopy.OAK, 0.60f)),
            Map.entry("flower_forest", new CanopyShare(Canopy.OAK, 0.40f)),
            Map.entry("birch_forest", new CanopyShare(Canopy.BIRCH, 0.60f)),
            Map.entry("old_growth_birch_forest", new CanopyShare(Canopy.BIRCH, 0.65f)),
            Map.entry("dappled_forest", new CanopyShare(Canopy.POPLAR, 0.60f)),
            Map.entry("taiga", new CanopyShare(Canopy.SPRUCE, 0.55f)),
            Map.entry("snowy_taiga", new CanopyShare(Canopy.SPRUCE, 0.50f)),
            Map.entry("old_growth_pine_taiga", new CanopyShare(Canopy.SPRUCE, 0.70f)),
            Map.entry("old_growth_spruce_taiga", new CanopyShare(Canopy.SPRUCE, 0.75f)),
            Map.entry("windswept_forest", new CanopyShare(Canopy.SPRUCE, 0.45f)),
            Map.entry("grove", new CanopyShare(Canopy.SPRUCE, 0.35f)),
            Map.entry("cherry_grove", new CanopyShare(Canopy.CHERRY, 0.45f)),
            Map.entry("mangrove_swamp", new CanopyShare(Canopy.MANGROVE, 0.60f)),
            Map.entry("swamp", new CanopyShare(Canopy.OAK, 0.30f)),
            Map.entry("savanna", new CanopyShare(Canopy.ACACIA, 0.10f)),
            Map.entry("savanna_plateau", new CanopyShare(Canopy.ACACIA, 0.15f)),
            Map.entry("windswept_savanna", new CanopyShare(Canopy.ACACIA, 0.10f)),
            Map.entry("wooded_badlands", new CanopyShare(Canopy.OAK, 0.20f)));

    /**
     * Canopy kind with its share of columns; every share used, from the table or the fallbacks,
     * lies between 0.10 and 0.90.
     */
    private record CanopyShare(Canopy canopy, float share) {
    }

    /**
     * With sea level 63, badlands floors up to 73 are red sand and floors from 74 up are banded
     * terracotta.
     */
    static final int BADLANDS_TERRACOTTA_ABOVE_SEA = 11; // below sea level + 11 is red sand

    /** Wooded badlands expose coarse dirt from the plateau up. */
    static final int WOODED_BADLANDS_PLATEAU_Y = 97;

    /**
     * Indexed by surface Y modulo 12, so the band pattern repeats every 12 blocks.
     */
    private static final Band[] BANDS = {
            Band.PLAIN, Band.ORANGE, Band.ORANGE, Band.YELLOW, Band.PLAIN, Band.BROWN,
            Band.ORANGE, Band.RED, Band.WHITE, Band.ORANGE, Band.LIGHT_GRAY, Band.PLAIN
    };

    private NoiseSurfaceRules() {
    }

    /**
     * Picks the rule ground and, where the biome forests the column, the canopy for one surface
     * column. {@code coldAtSeaLevel} turns open ground to snow; {@code steeppick} turns steep
     * mountain ground to stone.
     */
    public static Pick pick(BiomeTraits biome, int floorTop, int sea,
                            boolean coldAtSeaLevel, boolean steeppick) {
        String path = biome.path();
        // A floor below sea level takes the underwater ground and never gets a canopy or band,
        // whatever the other flags.
        if (floorTop < sea) return Pick.of(underwater(biome));
        // Steep columns turn to stone only in mountain biomes, _peaks or _slopes paths, or
        // windswept paths; this precedes every other above-water rule.
        if (steeppick && (biome.mountain() || isPeakOrSlope(path) || path.startsWith("windswept"))) {
            return Pick.of(Ground.STONE);
        }
        if (biome.badlands()) {
            // Only the exact path wooded_badlands can get coarse dirt and a canopy; other badlands
            // never do.
            if (path.equals("wooded_badlands") && floorTop >= WOODED_BADLANDS_PLATEAU_Y) {
                return withCanopy(biome, Ground.COARSE_DIRT);
            }
            // With sea 63, floor 70 is below 74, giving red sand; floor 80 gives terracotta with
            // BANDS[80 mod 12 = 8], WHITE.
            return floorTop < sea + BADLANDS_TERRACOTTA_ABOVE_SEA
                    ? Pick.of(Ground.RED_SAND)
                    : new Pick(Ground.TERRACOTTA, terracottaBand(floorTop), Canopy.NONE, 0);
        }
        if (path.equals("desert")) return Pick.of(Ground.SAND);
        // Follows desert and badlands, so those keep sand and terracotta. Stony biomes, beaches
        // and the named paths below all turn to snow when cold.
        if (coldAtSeaLevel) return Pick.of(Ground.SNOW);
        if (path.equals("stony_shore") || path.equals("stony_peaks")) return Pick.of(Ground.STONE);
        if (biome.beach()) return Pick.of(Ground.SAND);
        // In this switch, only mangrove swamp, the two old-growth taigas and the default look up a
        // canopy.
        return switch (path) {
            case "mushroom_fields" -> Pick.of(Ground.MYCELIUM);
            case "mangrove_swamp" -> withCanopy(biome, Ground.MUD);
            case "windswept_gravelly_hills" -> Pick.of(Ground.GRAVEL);
            case "old_growth_pine_taiga", "old_growth_spruce_taiga" -> withCanopy(biome, Ground.PODZOL);
            case "ice_spikes" -> Pick.of(Ground.SNOW);
            default -> withCanopy(biome, Ground.GRASS);
        };
    }

    static Ground underwater(BiomeTraits biome) {
        String path = biome.path();
        // Badlands and mangrove are checked before the water traits. lukewarm matches by
        // substring, so any path containing lukewarm_ocean is sand; other oceans are gravel and
        // anything else dirt.
        if (biome.badlands()) return Ground.RED_SAND;
        if (path.equals("mangrove_swamp")) return Ground.MUD;
        if (path.equals("warm_ocean") || path.contains("lukewarm_ocean")
                || path.equals("desert") || biome.beach() || biome.river()) {
            return Ground.SAND;
        }
        if (biome.ocean() || biome.deepOcean()) return Ground.GRAVEL;
        return Ground.DIRT;
    }

    /** Surface water freezes in cold oceans and rivers. */
    public static boolean freezesOver(BiomeTraits biome, boolean coldAtSeaLevel) {
        // Needs both the cold flag and an ocean, deep ocean or river trait; beaches and other
        // biomes never freeze here.
        return coldAtSeaLevel && (biome.ocean() || biome.deepOcean() || biome.river());
    }

    /** What a column places below its surface, per rule ground. */
    public enum WallBlock { DIRT, STONE, SANDSTONE, TERRACOTTA_BAND, MUD }

    /**
     * The strata one ground makes: the block nearest the surface down to {@code subDepth}, then
     * the deeper block down to {@code rockDepth}.
     */
    public record Subsurface(WallBlock sub, int subDepth, WallBlock rock, int rockDepth) {}

    private static final Subsurface SOIL = new Subsurface(WallBlock.DIRT, 1, WallBlock.STONE, 4);

    private static final Subsurface UNIFORM = new Subsurface(null, 255, null, 255);

    /**
     * Strata per rule ground.
     */
    public static Subsurface subsurface(Ground ground) {
        // A switch expression over the enum must be exhaustive, so a new Ground constant without a
        // case fails to compile.
        return switch (ground) {
            case GRASS, MYCELIUM, PODZOL, COARSE_DIRT, DIRT -> SOIL;
            case SAND -> new Subsurface(WallBlock.SANDSTONE, 4, WallBlock.STONE, 9);
            case RED_SAND -> new Subsurface(WallBlock.TERRACOTTA_BAND, 2, WallBlock.TERRACOTTA_BAND, 6);
            case TERRACOTTA -> new Subsurface(WallBlock.TERRACOTTA_BAND, 2, WallBlock.TERRACOTTA_BAND, 5);
            // Snow and gravel name only the near-surface block; their deeper entry is null with
            // depth 255, as in UNIFORM.
            case SNOW -> new Subsurface(WallBlock.STONE, 1, null, 255);
            case ICE, STONE -> UNIFORM;
            case GRAVEL -> new Subsurface(WallBlock.STONE, 3, null, 255);
            case MUD -> new Subsurface(WallBlock.MUD, 1, WallBlock.STONE, 5);
        };
    }

    public static Band terracottaBand(int surfaceY) {
        // floorMod keeps the index non-negative below Y 0: Y -1 maps to index 11, PLAIN.
        return BANDS[Math.floorMod(surfaceY, BANDS.length)];
    }

    private static boolean isPeakOrSlope(String path) {
        return path.endsWith("_peaks") || path.endsWith("_slopes");
    }

    private static Pick withCanopy(BiomeTraits biome, Ground ground) {
        // An exact path entry wins over the traits. Otherwise jungle, taiga, forest and savanna
        // are tried in that order, so an unlisted path with both taiga and forest flags gets
        // spruce at 0.55.
        var canopy = CANOPY.get(biome.path());
        if (canopy == null) {
            if (biome.jungle()) canopy = new CanopyShare(Canopy.JUNGLE, 0.70f);
            else if (biome.taiga()) canopy = new CanopyShare(Canopy.SPRUCE, 0.55f);
            else if (biome.forest()) canopy = new CanopyShare(Canopy.OAK, 0.55f);
            else if (biome.savanna()) canopy = new CanopyShare(Canopy.ACACIA, 0.10f);
            else return Pick.of(ground);
        }
        return new Pick(ground, Band.PLAIN, canopy.canopy(), canopy.share());
    }

}
