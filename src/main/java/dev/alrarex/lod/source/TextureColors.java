package dev.alrarex.lod.source;

import com.mojang.blaze3d.platform.NativeImage;

import dev.alrarex.VoxelClient;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.DryFoliageColor;
import net.minecraft.world.level.FoliageColor;
import net.minecraft.world.level.GrassColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A fixed colour of every block state, averaged straight from its texture.
 */
public final class TextureColors {
    /**
     * Published only after compute has filled every table, so callers of current() never see a
     * half-built table. It stays null until the first compute.
     */
    private static volatile TextureColors current;

    /** Green must beat red and blue by this much to count as vegetation. */
    static final int GREEN_MARGIN = 8;

    /**
     * Every table is indexed by Block.getId and sized to the highest id plus one. Air, skipped and
     * failed states keep 0.
     */
    private final int[] colors;
    /**
     * Side texture average per state; the top's colour when the model has no
     * side quad.
     */
    private final int[] sideColors;
    /** Whether the side texture carries the biome tint. */
    private final boolean[] sideTinted;
    /**
     * Cover-weighted mean colour over the model's baked quads ({@code 0} =
     * nothing baked).
     */
    private final int[] modelColors;

    /** How much of a plant's footprint the model covers, scaled to {@code 0..255}. */
    private final byte[] modelCovers;

    /** Mean colour of the model's non-green pixels on untinted quads. */
    private final int[] bloomColors;

    /** Share of the surface those pixels cover, scaled to {@code 0..255}. */
    private final byte[] bloomShares;

    /**
     * Mean colour of the model's unculled quads whose sprite differs from the
     * top sprite.
     */
    private final int[] crossColors;

    /**
     * Count of distinct sprite names looked up, including ones whose texture could not be read.
     */
    private final int sprites;

    /** Hash over every table and the biome colour maps. */
    private final long fingerprint;

    private TextureColors(int[] colors, int[] sideColors, boolean[] sideTinted, int[] modelColors,
                          byte[] modelCovers, int[] bloomColors, byte[] bloomShares, int[] crossColors,
                          int sprites, long colorMaps) {
        this.colors = colors;
        this.sideColors = sideColors;
        this.sideTinted = sideTinted;
        this.modelColors = modelColors;
        this.modelCovers = modelCovers;
        this.bloomColors = bloomColors;
        this.bloomShares = bloomShares;
        this.crossColors = crossColors;
        this.sprites = sprites;
        // Seeding with the colour-map hash makes the fingerprint change even when only the biome
        // maps change. The tables are mixed in a fixed order, so reordering these lines changes
        // every fingerprint.
        long hash = colorMaps;
        hash = 31 * hash + Arrays.hashCode(colors);
        hash = 31 * hash + Arrays.hashCode(sideColors);
        hash = 31 * hash + Arrays.hashCode(sideTinted);
        hash = 31 * hash + Arrays.hashCode(modelColors);
        hash = 31 * hash + Arrays.hashCode(modelCovers);
        hash = 31 * hash + Arrays.hashCode(bloomColors);
        hash = 31 * hash + Arrays.hashCode(bloomShares);
        hash = 31 * hash + Arrays.hashCode(crossColors);
        this.fingerprint = hash;
    }

    /** Hash of this table's contents and the biome colour maps. */
    public long fingerprint() {
        return fingerprint;
    }

    /**
     * Hashes the grass, foliage and dry foliage colour maps, sampled on a
     * 17 by 17 temperature and downfall grid.
     */
    static long colorMapHash() {
        // t and d run 0..16 inclusive, so both ends, 0.0 and 1.0, are sampled: 289 points, three
        // maps each.
        long hash = 17;
        for (int t = 0; t <= 16; t++) {
            for (int d = 0; d <= 16; d++) {
                double temperature = t / 16.0;
                double downfall = d / 16.0;
                hash = 31 * hash + GrassColor.get(temperature, downfall);
                hash = 31 * hash + FoliageColor.get(temperature, downfall);
                hash = 31 * hash + DryFoliageColor.get(temperature, downfall);
            }
        }
        return hash;
    }

    /**
     * A sprite's averaged colours.
     *
     * @param mean       alpha-weighted mean RGB of the opaque pixels
     * @param cover      fraction of the texture's pixels that are not fully transparent, {@code 0..1}
     * @param bloom      alpha-weighted mean RGB of the non-green opaque pixels
     * @param bloomShare fraction of the texture's pixels those are
     */
    record SpriteStats(int mean, float cover, int bloom, float bloomShare) {
        /** A fully transparent sprite: no colour, no coverage. */
        static final SpriteStats EMPTY = new SpriteStats(0, 0f, 0, 0f);
    }

    public static TextureColors current() {
        return current;
    }

    /**
     * Fixed textured colour of {@code stateId}, or {@code 0} when the texture
     * could not be read.
     */
    public int color(int stateId) {
        // Out-of-range ids read as 0, the same as a state whose texture was not read.
        return stateId >= 0 && stateId < colors.length ? colors[stateId] : 0;
    }

    /** Colour of the side texture, or {@code 0} when unknown. */
    public int sideColor(int stateId) {
        return stateId >= 0 && stateId < sideColors.length ? sideColors[stateId] : 0;
    }

    /** Whether the side texture carries the biome tint. */
    public boolean sideTinted(int stateId) {
        return stateId >= 0 && stateId < sideTinted.length && sideTinted[stateId];
    }

    /** The model's mean colour, or {@code 0} when it bakes nothing to draw. */
    public int modelColor(int stateId) {
        return stateId >= 0 && stateId < modelColors.length ? modelColors[stateId] : 0;
    }

    /** How much of a plant's footprint its model covers, {@code 0..1}. */
    public float modelCover(int stateId) {
        // & 0xFF undoes the byte's sign: a stored -1 reads as 255, which is 1.0.
        return stateId >= 0 && stateId < modelCovers.length
                ? (modelCovers[stateId] & 0xFF) / 255f : 0f;
    }

    /** The model's non-green colour, or {@code 0} when it has none. */
    public int bloomColor(int stateId) {
        return stateId >= 0 && stateId < bloomColors.length ? bloomColors[stateId] : 0;
    }

    /** How much of the surface the non-green pixels hold, {@code 0..1}. */
    public float bloomShare(int stateId) {
        return stateId >= 0 && stateId < bloomShares.length
                ? (bloomShares[stateId] & 0xFF) / 255f : 0f;
    }

    /** The unculled quads' colour (for plants), or {@code 0} when there are none. */
    public int crossColor(int stateId) {
        return stateId >= 0 && stateId < crossColors.length ? crossColors[stateId] : 0;
    }

    public int sprites() {
        return sprites;
    }

    public static TextureColors compute(Minecraft minecraft) {
        long start = System.nanoTime();
        BlockStateModelSet models = minecraft.getModelManager().getBlockStateModelSet();
        ResourceManager resources = minecraft.getResourceManager();

        // Sized by the highest id, so every Block.getId(state) is a valid index.
        int size = 0;
        for (BlockState state : Block.BLOCK_STATE_REGISTRY) {
            size = Math.max(size, Block.getId(state) + 1);
        }

        int[] colors = new int[size];
        int[] sideColors = new int[size];
        boolean[] sideTinted = new boolean[size];
        int[] modelColors = new int[size];
        byte[] modelCovers = new byte[size];
        int[] bloomColors = new int[size];
        byte[] bloomShares = new byte[size];
        int[] crossColors = new int[size];
        // Each sprite texture is read and averaged once, however many states share it.
        Map<Identifier, SpriteStats> bySprite = new HashMap<>();
        List<BlockStateModelPart> parts = new ArrayList<>();
        // topSprite and sideQuad both reseed this to 42, so random model variants resolve to the
        // same parts in both calls and on every run.
        RandomSource random = RandomSource.create(42L);
        ModelStats model = new ModelStats();
        ModelStats cross = new ModelStats();
        for (BlockState state : Block.BLOCK_STATE_REGISTRY) {
            if (state.isAir()) {
                continue;
            }
            try {
                BlockStateModel stateModel = models.get(state);
                // A state with no sprite keeps 0 in every table.
                TextureAtlasSprite sprite = topSprite(stateModel, parts, random);
                if (sprite == null) {
                    continue;
                }
                int id = Block.getId(state);
                Identifier topName = sprite.contents().name();
                colors[id] = stats(bySprite, resources, topName).mean();
                // sideQuad refills parts with the same seeded result, and the quad loop below
                // reads parts as sideQuad leaves it.
                BakedQuad side = sideQuad(stateModel, parts, random);
                if (side != null) {
                    sideColors[id] = stats(bySprite, resources, side.materialInfo().sprite()
                            .contents().name()).mean();
                    sideTinted[id] = side.materialInfo().isTinted();
                } else {
                    sideColors[id] = colors[id];
                    // A block with no side texture paints its top everywhere.
                    sideTinted[id] = true;
                }
                // Only plant-like forms pay for the walk over every quad.
                if (!needsModelStats(BlockColors.form(state))) {
                    continue;
                }
                // Model statistics only for the plant-like forms.
                model.clear();
                cross.clear();
                for (BlockStateModelPart part : parts) {
                    for (Direction direction : DIRECTIONS_AND_NULL) {
                        for (BakedQuad quad : part.getQuads(direction)) {
                            Identifier name = quad.materialInfo().sprite().contents().name();
                            SpriteStats quadStats = stats(bySprite, resources, name);
                            boolean tinted = quad.materialInfo().isTinted();
                            model.add(quadStats, tinted);
                            // Unculled quads other than the top sprite.
                            if (direction == null && !name.equals(topName)) {
                                cross.add(quadStats, tinted);
                            }
                        }
                    }
                }
                modelColors[id] = model.mean();
                modelCovers[id] = unitByte(model.cover());
                bloomColors[id] = model.bloom();
                bloomShares[id] = unitByte(model.bloomShare());
                crossColors[id] = cross.mean();
            } catch (RuntimeException ignored) {
                // Leave the state at zero.
            }
        }

        TextureColors table = new TextureColors(colors, sideColors, sideTinted, modelColors,
                modelCovers, bloomColors, bloomShares, crossColors, bySprite.size(), colorMapHash());
        current = table;
        VoxelClient.LOGGER.info("Texture colours: {} states from {} sprites in {} ms",
                size, bySprite.size(), String.format("%.1f", (System.nanoTime() - start) / 1e6));
        return table;
    }

    /** Whether the form is plant-like and needs model statistics. */
    static boolean needsModelStats(BlockTraits.Form form) {
        return switch (form) {
            case PLANT, TALL_PLANT, VINE, LEAFY_STALK -> true;
            case BLOCK, THIN_SNOW, CARPET, LILY_PAD -> false;
        };
    }

    /** The six faces and the model's unculled quads ({@code null}). */
    private static final Direction[] DIRECTIONS_AND_NULL = {
            Direction.DOWN, Direction.UP, Direction.NORTH,
            Direction.SOUTH, Direction.WEST, Direction.EAST, null
    };

    private static SpriteStats stats(Map<Identifier, SpriteStats> bySprite,
                                     ResourceManager resources, Identifier name) {
        return bySprite.computeIfAbsent(name, sprite -> average(resources, sprite));
    }

    /**
     * Clamps, then rounds to the nearest 1/255. For example, 0.5 gives 127.5, which rounds to 128,
     * is stored as byte -128 and reads back as 128 through & 0xFF.
     */
    private static byte unitByte(float share) {
        return (byte) Math.round(Math.clamp(share, 0f, 1f) * 255f);
    }

    /**
     * Accumulates cover-weighted colour and bloom averages over a model's quads.
     */
    static final class ModelStats {
        private double r;
        private double g;
        private double b;
        private double weight;
        private double bloomR;
        private double bloomG;
        private double bloomB;
        private double bloomWeight;
        private double cover;
        private double bloomShare;
        private int quads;

        void clear() {
            r = g = b = weight = bloomR = bloomG = bloomB = bloomWeight = cover = bloomShare = 0;
            quads = 0;
        }

        /**
         * Sums one quad. A tinted quad counts toward the mean colour but
         * contributes no bloom.
         */
        void add(SpriteStats stats, boolean tinted) {
            // A tint recolours the texture, so a tinted quad keeps its mean and cover but adds
            // nothing to the bloom.
            if (tinted) {
                stats = new SpriteStats(stats.mean(), stats.cover(), 0, 0f);
            }
            // Every quad counts here, so cover() and bloomShare() average over all quads,
            // transparent ones included.
            quads++;
            cover += stats.cover();
            bloomShare += stats.bloomShare();
            // Colour is weighted by cover. Quads of 1.0 red (255,0,0) and 0.5 blue (0,0,255) give
            // (255/1.5, 0, 127.5/1.5) = (170, 0, 85), and cover() is 0.75.
            if (stats.mean() != 0 && stats.cover() > 0) {
                r += stats.cover() * (stats.mean() >>> 16 & 0xFF);
                g += stats.cover() * (stats.mean() >>> 8 & 0xFF);
                b += stats.cover() * (stats.mean() & 0xFF);
                weight += stats.cover();
            }
            if (stats.bloom() != 0 && stats.bloomShare() > 0) {
                bloomR += stats.bloomShare() * (stats.bloom() >>> 16 & 0xFF);
                bloomG += stats.bloomShare() * (stats.bloom() >>> 8 & 0xFF);
                bloomB += stats.bloomShare() * (stats.bloom() & 0xFF);
                bloomWeight += stats.bloomShare();
            }
        }

        int mean() {
            // A zero weight returns 0, the "nothing" value. opaque() never returns 0, so a real
            // colour, even black, stays distinguishable from it.
            return weight == 0 ? 0 : opaque(r / weight, g / weight, b / weight);
        }

        float cover() {
            return quads == 0 ? 0f : (float) (cover / quads);
        }

        int bloom() {
            return bloomWeight == 0 ? 0 : opaque(
                    bloomR / bloomWeight, bloomG / bloomWeight, bloomB / bloomWeight);
        }

        float bloomShare() {
            return quads == 0 ? 0f : (float) (bloomShare / quads);
        }
    }

    private static int opaque(double r, double g, double b) {
        // Inputs are means of 0..255 channels, so each one rounds into a single byte. Alpha is
        // forced to 0xFF, which keeps the result non-zero.
        return 0xFF << 24 | (int) Math.round(r) << 16 | (int) Math.round(g) << 8 | (int) Math.round(b);
    }

    /**
     * Whether green leads both red and blue by more than {@link #GREEN_MARGIN}.
     */
    static boolean mostlyGreen(int argb) {
        int r = (argb >>> 16) & 0xFF;
        int g = (argb >>> 8) & 0xFF;
        int b = argb & 0xFF;
        // The comparison is strict: with red and blue at 100, green 109 counts and green 108 does
        // not. Alpha is ignored.
        return g > r + GREEN_MARGIN && g > b + GREEN_MARGIN;
    }

    /**
     * The alpha-weighted mean over the opaque pixels, and a second over the
     * non-green ones alone. Fully transparent pixels are skipped.
     */
    static SpriteStats stats(int[] argb) {
        double r = 0;
        double g = 0;
        double b = 0;
        double weight = 0;
        double br = 0;
        double bg = 0;
        double bb = 0;
        double bloomWeight = 0;
        int covered = 0;
        int bloomPixels = 0;
        for (int pixel : argb) {
            // Any non-zero alpha counts as covered, while the means weight by alpha. A pixel with
            // alpha 128 adds a whole pixel to covered but only about half its colour.
            double alpha = (pixel >>> 24) / 255.0;
            if (alpha == 0) {
                continue;
            }
            covered++;
            int pr = (pixel >>> 16) & 0xFF;
            int pg = (pixel >>> 8) & 0xFF;
            int pb = pixel & 0xFF;
            r += alpha * pr;
            g += alpha * pg;
            b += alpha * pb;
            weight += alpha;
            if (!mostlyGreen(pixel)) {
                bloomPixels++;
                br += alpha * pr;
                bg += alpha * pg;
                bb += alpha * pb;
                bloomWeight += alpha;
            }
        }
        // No visible pixels, including an empty array, gives EMPTY.
        if (weight == 0 || argb.length == 0) {
            return SpriteStats.EMPTY;
        }
        int bloom = bloomWeight == 0 ? 0 : opaque(
                br / bloomWeight, bg / bloomWeight, bb / bloomWeight);
        return new SpriteStats(opaque(r / weight, g / weight, b / weight),
                (float) covered / argb.length, bloom, (float) bloomPixels / argb.length);
    }

    /**
     * Top texture shown for {@code model}: the up-facing and unculled quads
     * first, falling back through the other faces to the particle texture.
     */
    private static TextureAtlasSprite topSprite(BlockStateModel model,
                                                List<BlockStateModelPart> parts, RandomSource random) {
        // parts is shared and cleared here. Resetting the seed makes repeated calls collect the
        // same parts.
        parts.clear();
        random.setSeed(42L);
        model.collectParts(random, parts);

        // Each face is searched across all parts before moving to the next face, and the first
        // quad found wins.
        Direction[] faces = {Direction.UP, null};
        for (Direction face : faces) {
            for (BlockStateModelPart part : parts) {
                List<BakedQuad> quads = part.getQuads(face);
                if (!quads.isEmpty()) {
                    return quads.getFirst().materialInfo().sprite();
                }
            }
        }
        // Then the rest of the faces in Direction.values() order. UP comes round again but is
        // already known to be empty.
        for (Direction face : Direction.values()) {
            for (BlockStateModelPart part : parts) {
                List<BakedQuad> quads = part.getQuads(face);
                if (!quads.isEmpty()) {
                    return quads.getFirst().materialInfo().sprite();
                }
            }
        }
        // Reached only when no part bakes any quad.
        return model.particleMaterial().sprite();
    }

    /** The first quad on any side face, or {@code null} when there is none. */
    private static BakedQuad sideQuad(BlockStateModel model, List<BlockStateModelPart> parts,
                                      RandomSource random) {
        parts.clear();
        random.setSeed(42L);
        model.collectParts(random, parts);
        // Faces are tried in this order, so a block whose sides differ reports its north texture.
        for (Direction face : new Direction[]{Direction.NORTH, Direction.SOUTH, Direction.WEST,
                Direction.EAST}) {
            for (BlockStateModelPart part : parts) {
                List<BakedQuad> quads = part.getQuads(face);
                if (!quads.isEmpty()) {
                    return quads.getFirst();
                }
            }
        }
        return null;
    }

    /**
     * Raw averaged colour of a sprite texture read from the resource manager,
     * or {@link SpriteStats#EMPTY}.
     */
    private static SpriteStats average(ResourceManager resources, Identifier sprite) {
        // The sprite name maps to its texture file: ns:block/x reads ns:textures/block/x.png.
        Identifier file = Identifier.fromNamespaceAndPath(sprite.getNamespace(),
                "textures/" + sprite.getPath() + ".png");
        Optional<Resource> resource = resources.getResource(file);
        // A missing file and an unreadable one both yield EMPTY, which is then cached for that
        // sprite and not retried.
        if (resource.isEmpty()) {
            return SpriteStats.EMPTY;
        }
        try (InputStream stream = resource.get().open(); NativeImage image = NativeImage.read(stream)) {
            int width = image.getWidth();
            // Animated sources pack frames down the strip; one square is the sprite.
            int height = Math.min(image.getHeight(), width);
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = image.getPixel(x, y);
                }
            }
            return stats(pixels);
        } catch (Exception unreadable) {
            return SpriteStats.EMPTY;
        }
    }
}
