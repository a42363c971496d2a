package dev.alrarex.lod.source;

import dev.alrarex.lod.color.Argb;

import java.util.Set;

/**
 * Column classification and colouring rules for imported chunks. A column's kind, material, tint, overlay role and vine
 * sides are packed into one int, and base and overlay colours are derived from it.
 */
public final class SurfaceRules {
	public static final int KIND_SKIP = 0;
	public static final int KIND_SURFACE = 1;
	public static final int KIND_WATER = 2;

	/** Colour-map tint codes; the biome tint is multiplied onto the column's grey base colour. */
	public static final int TINT_NONE = 0;
	public static final int TINT_GRASS = 1;
	public static final int TINT_FOLIAGE = 2;
	/** Leaf litter. */
	public static final int TINT_DRY_FOLIAGE = 3;
	public static final int TINT_WATER = 4;
	/** Spruce leaves. */
	public static final int TINT_EVERGREEN = 5;
	/** Birch leaves. */
	public static final int TINT_BIRCH = 6;

	/** Overlay roles of non-surface blocks carried on a column. */
	public static final int ROLE_NONE = 0;
	public static final int ROLE_PLANT = 1;
	public static final int ROLE_TALL_PLANT = 2;
	public static final int ROLE_VINE = 3;
	/** Thin snow layers. */
	public static final int ROLE_SNOW = 4;
	/** Carpets. */
	public static final int ROLE_CARPET = 5;
	/** Water-surface decoration (lily pads). */
	public static final int ROLE_HIDDEN = 6;

	/** Vine direction bits in the sides nibble: which horizontal faces carry the vine. Zero for every other role. */
	public static final int SIDE_NORTH = 0b0001;
	public static final int SIDE_EAST = 0b0010;
	public static final int SIDE_SOUTH = 0b0100;
	public static final int SIDE_WEST = 0b1000;

	public static final int THICK_SNOW_LAYERS = 4;

	private SurfaceRules() {
	}

	/**
	 * Packed per-column info: bits 0-1 kind, bits 2-5 block material, bits 6-8 colour-map tint, bits 9-11 overlay role,
	 * bits 12-15 vine sides.
	 *
	 * @param kind one of {@link #KIND_SKIP}, {@link #KIND_SURFACE} or {@link #KIND_WATER}
	 * @param material block material id
	 * @param tint one of the {@code TINT_*} codes
	 */
	public static int pack(int kind, int material, int tint) {
		// Out-of-range fields are masked, not rejected: material 16 packs as 0. Example: pack(1,
		// 13, 1) = 1 | 52 | 64 = 117.
		return (kind & 0b11) | (material & 0b1111) << 2 | (tint & 0b111) << 6;
	}

	/** Packs with an overlay: {@code role} ({@code ROLE_*} code) and vine {@code sides} ({@code SIDE_*} bits, vine only).
		See {@link #overlay}. */
	public static int pack(int kind, int material, int tint, int role, int sides) {
		// Example: pack(0, 14, 2, ROLE_VINE, SIDE_NORTH | SIDE_WEST) = 56 + 128 + 1536 + 36864 =
		// 38584.
		return pack(kind, material, tint) | (role & 0b111) << 9 | (sides & 0b1111) << 12;
	}

	public static int kind(int info) {
		return info & 0b11;
	}

	public static byte material(int info) {
		// Masked to 4 bits first, so the byte is always 0-15 and never negative.
		return (byte) ((info >>> 2) & 0b1111);
	}

	public static int tint(int info) {
		return (info >>> 6) & 0b111;
	}

	public static int role(int info) {
		return (info >>> 9) & 0b111;
	}

	public static int sides(int info) {
		return (info >>> 12) & 0b1111;
	}

	public static boolean isSurface(int info) {
		return kind(info) == KIND_SURFACE;
	}

	public static boolean isWater(int info) {
		return kind(info) == KIND_WATER;
	}

	public static boolean isVine(int info) {
		return role(info) == ROLE_VINE;
	}

	/** Roles whose block covers the surface completely (snow layers, carpets). */
	public static boolean isCover(int role) {
		return role == ROLE_SNOW || role == ROLE_CARPET;
	}

	/** Plant and tall-plant roles. */
	public static boolean isPlant(int role) {
		return role == ROLE_PLANT || role == ROLE_TALL_PLANT;
	}

	public static final int WATER_TEXTURE_GREY = 177;
	/** Alpha of water colours. */
	public static final int WATER_ALPHA = 180;

	/** Opaque colour used for lava surfaces. */
	public static final int LAVA_COLOR = 0xFFD9681A;

	/** Light emission from which a block counts as a light source. */
	public static final int ILLUMINATED_MIN_LIGHT = 12;

	/**
	 * Classifies one column from its top block: surfaces get a block material and tint, water a fixed water material,
	 * and everything else is skipped with its overlay role, tint and vine sides.
	 */
	public static int classify(BlockTraits block) {
		// Water and skipped columns get fixed material ids instead of the block's own.
		return switch (kind(block)) {
			case KIND_SURFACE -> pack(KIND_SURFACE, material(block), tint(block));
			case KIND_WATER -> pack(KIND_WATER, 12, TINT_WATER);
			default -> {
				int role = role(block);
				yield pack(KIND_SKIP, 14,
					role == ROLE_NONE ? TINT_NONE : tint(block), role, role == ROLE_VINE ? block.clingSides() : 0);
			}
		};
	}

	static int kind(BlockTraits block) {
		if (block.air()) {
			return KIND_SKIP;
		}
		if (block.liquidBlock()) {
			// Lava counts as a surface.
			return switch (block.fluid()) {
				case WATER -> KIND_WATER;
				case LAVA -> KIND_SURFACE;
				case NONE -> KIND_SKIP;
			};
		}
		// Waterlogged blocks that do not count as surface below become water columns.
		boolean waterlogged = block.fluid() == BlockTraits.Fluid.WATER;
		return switch (block.form()) {
			// Snow layers, carpets and lily pads never form a surface. They ride as overlays on
			// the column unless waterlogged.
			case THIN_SNOW, CARPET, LILY_PAD -> waterlogged ? KIND_WATER : KIND_SKIP;
			case LEAFY_STALK -> KIND_SURFACE;
			default -> {
				// A block without a map colour cannot be drawn as a surface.
				if (block.mapColor() == 0) {
					yield waterlogged ? KIND_WATER : KIND_SKIP; // no map colour
				}
				// Snow and leaves are surface whatever their collision or replaceable flags.
				if (block.has(BlockTraits.Group.SNOW) || block.has(BlockTraits.Group.LEAVES)) {
					yield KIND_SURFACE;
				}
				yield block.collision() && !block.replaceable() ? KIND_SURFACE : waterlogged ? KIND_WATER : KIND_SKIP;
			}
		};
	}

	/** Overlay role from the block's form; plants only count while they are thin (no collision, or replaceable). */
	static int role(BlockTraits block) {
		boolean thin = !block.collision() || block.replaceable();
		// Exhaustive switch with no default, so a new Form constant must be handled here before it
		// compiles.
		return switch (block.form()) {
			case THIN_SNOW -> ROLE_SNOW;
			case CARPET -> ROLE_CARPET;
			case PLANT -> thin ? ROLE_PLANT : ROLE_NONE;
			case TALL_PLANT -> thin ? ROLE_TALL_PLANT : ROLE_NONE;
			case VINE -> ROLE_VINE;
			case LILY_PAD -> ROLE_HIDDEN;
			case LEAFY_STALK, BLOCK -> ROLE_NONE;
		};
	}

	/** Whether the block is a leafy stalk. */
	public static boolean crossColored(BlockTraits block) {
		return block.form() == BlockTraits.Form.LEAFY_STALK;
	}

	/** Blend weights of plant overlays, and the cap on the resulting blend. */
	public static final float PLANT_WEIGHT = 1.0f;
	public static final float TALL_PLANT_WEIGHT = 1.5f;
	public static final float BLOOM_WEIGHT = 4.0f;
	public static final float MAX_PLANT_BLEND = 0.75f;
	/** Cover assumed when there is no growth detail. */
	public static final float DEFAULT_COVER = 0.5f;
	public static final int MIN_VISIBLE_DELTA = 3;

	/** Blend fraction for a plant overlay, capped at {@link #MAX_PLANT_BLEND}; zero for non-plant roles. */
	public static float plantBlend(int role, boolean bloom, float share) {
		if (!isPlant(role)) {
			return 0.0f;
		}
		// Example: tall plant in bloom has weight 1.5 * 4 = 6. A share of 0.1 gives 0.6, and 0.2
		// gives 1.2, capped to 0.75.
		float weight = (role == ROLE_TALL_PLANT ? TALL_PLANT_WEIGHT : PLANT_WEIGHT) * (bloom ? BLOOM_WEIGHT : 1.0f);
		return Math.clamp(share * weight, 0.0f, MAX_PLANT_BLEND);
	}

	/** Accumulated plant detail for one cell: growth colour and its cover, bloom colour and its share. */
	public record PlantLook(int color, float cover, int bloom, float bloomShare) {
		public PlantLook scaled(float fraction) {
			// Only the weights scale; colours stay as they are.
			float f = Math.clamp(fraction, 0.0f, 1.0f);
			return new PlantLook(color, cover * f, bloom, bloomShare * f);
		}

		public PlantLook with(PlantLook other) {
			// Covers are averaged, not summed. Colours lean toward the heavier side: covers 0.2
			// and 0.6 give cover 0.4 and a lerp of 0.6 / 0.8 = 0.75 toward other.
			return new PlantLook(weighted(color, cover, other.color, other.cover), (cover + other.cover) / 2.0f,
				weighted(bloom, bloomShare, other.bloom, other.bloomShare), (bloomShare + other.bloomShare) / 2.0f);
		}

		private static int weighted(int a, float wa, int b, float wb) {
			// A zero colour or a non-positive weight counts as absent, and the other side is
			// returned as is.
			if (a == 0 || wa <= 0.0f) {
				return b;
			}
			if (b == 0 || wb <= 0.0f) {
				return a;
			}
			return SurfaceRules.lerp(a, b, wb / (wa + wb));
		}
	}

	/**
	 * Packed ARGB overlay (alpha = blend weight), or 0 for no overlay.
	 *
	 * @param base top block colour
	 */
	public static int overlay(int info, boolean flower, int base, PlantLook look) {
		int role = role(info);
		int color;
		float alpha;
		switch (role) {
			case ROLE_PLANT, ROLE_TALL_PLANT -> {
				// Blooms win only for flowers with a non-zero bloom colour and a positive share.
				if (flower && look != null && look.bloom() != 0 && look.bloomShare() > 0.0f) {
					// Flowers: the bloom colour at the bloom share.
					color = look.bloom();
					alpha = plantBlend(role, true, look.bloomShare());
				} else if (look == null || look.color() == 0) {
					// No growth detail: the base colour at the default cover.
					color = base;
					// The same value as DEFAULT_COVER: 0.5 for a plant and 0.75 for a tall plant.
					alpha = plantBlend(role, false, DEFAULT_COVER);
				} else {
					color = look.color();
					alpha = plantBlend(role, false, look.cover());
				}
			}
			case ROLE_VINE -> {
				color = look == null || look.color() == 0 ? base : look.color();
				// Vine alpha is the cover itself, not plantBlend, so it is not capped at
				// MAX_PLANT_BLEND.
				alpha = look != null && look.cover() > 0.0f ? look.cover() : DEFAULT_COVER;
			}
			case ROLE_SNOW, ROLE_CARPET -> {
				color = base;
				alpha = 1.0f;
			}
			// ROLE_NONE and ROLE_HIDDEN give no overlay.
			default -> {
				return 0x00000000;
			}
		}
		// Example: alpha 0.5 rounds 127.5 up to 128 (0x80).
		int alphaBits = Math.round(Math.clamp(alpha, 0.0f, 1.0f) * 0xFF);
		return alphaBits << 24 | (color & 0xFFFFFF);
	}

	/** Block material id of a surface block. */
	static byte material(BlockTraits block) {
		// First match wins, so order matters: bright light sources get 15 even when they are
		// leaves or stone. The mineable tags are only fallbacks after the named groups.
		if (block.fluid() == BlockTraits.Fluid.LAVA) {
			return 6;
		}
		if (block.lightEmission() >= ILLUMINATED_MIN_LIGHT) {
			return 15;
		}
		if (block.has(BlockTraits.Group.LEAVES) || block.has(BlockTraits.Group.WART_BLOCK) || block.form() == BlockTraits.Form.LEAFY_STALK) {
			return 1;
		}
		if (block.has(BlockTraits.Group.SNOW) || block.has(BlockTraits.Group.ICE)) {
			return 8;
		}
		if (block.has(BlockTraits.Group.GRASS_BLOCK) || block.has(BlockTraits.Group.MOSS)) {
			return 13;
		}
		if (block.has(BlockTraits.Group.TERRACOTTA)) {
			return 10;
		}
		if (block.has(BlockTraits.Group.SAND) || block.has(BlockTraits.Group.SANDSTONE)) {
			return 9;
		}
		if (block.has(BlockTraits.Group.DEEPSLATE)) {
			return 7;
		}
		if (block.has(BlockTraits.Group.NETHER)) {
			return 11;
		}
		if (block.has(BlockTraits.Group.LOGS) || block.has(BlockTraits.Group.PLANKS) || block.has(BlockTraits.Group.WOOD_SOUND)) {
			return 3;
		}
		if (block.has(BlockTraits.Group.METAL)) {
			return 4;
		}
		if (block.has(BlockTraits.Group.DIRT) || block.has(BlockTraits.Group.MUD) || block.has(BlockTraits.Group.CLAY) || DIRT_IDS.contains(block.id())) {
			return 5;
		}
		if (block.has(BlockTraits.Group.STONE) || block.has(BlockTraits.Group.STONE_SOUND) || block.has(BlockTraits.Group.GRAVEL)) {
			return 2;
		}
		if (block.has(BlockTraits.Group.MINEABLE_PICKAXE)) {
			return 2;
		}
		if (block.has(BlockTraits.Group.MINEABLE_AXE)) {
			return 3;
		}
		// 0 when no group matches.
		return block.has(BlockTraits.Group.MINEABLE_SHOVEL) ? (byte) 5 : (byte) 0;
	}

	/** Extra block ids that count as dirt. */
	private static final Set<String> DIRT_IDS = Set.of("minecraft:farmland", "minecraft:dirt_path");

	/** Block ids tinted by the foliage and grass colour maps. */
	private static final Set<String> FOLIAGE_TINTED = Set.of("minecraft:oak_leaves", "minecraft:jungle_leaves", "minecraft:acacia_leaves",
		"minecraft:dark_oak_leaves", "minecraft:mangrove_leaves", "minecraft:vine");
	private static final Set<String> GRASS_TINTED = Set.of("minecraft:grass_block", "minecraft:short_grass", "minecraft:tall_grass", "minecraft:fern", "minecraft:large_fern",
		"minecraft:sugar_cane", "minecraft:bush", "minecraft:potted_fern");

	static int tint(BlockTraits block) {
		String id = block.id();
		if (GRASS_TINTED.contains(id)) {
			return TINT_GRASS;
		}
		if (FOLIAGE_TINTED.contains(id)) {
			return TINT_FOLIAGE;
		}
		if (id.equals("minecraft:spruce_leaves")) {
			return TINT_EVERGREEN;
		}
		if (id.equals("minecraft:birch_leaves")) {
			return TINT_BIRCH;
		}
		if (id.equals("minecraft:leaf_litter")) {
			return TINT_DRY_FOLIAGE;
		}
		return TINT_NONE;
	}

	/** Grey base colours of tinted blocks; the biome tint is multiplied onto them. */
	public static final int GRASS_TEXTURE_GREY = 147;
	public static final int LEAVES_TEXTURE_GREY = 146;
	public static final int SPRUCE_TEXTURE_GREY = 126;
	public static final int BIRCH_TEXTURE_GREY = 131;

	/** Untinted base colour: a grey for tinted columns, otherwise the lava colour or the block's opaque map colour. */
	public static int baseColor(BlockTraits block, int info) {
		// Chosen from the packed tint, not the block. Dry foliage shares the leaves grey.
		return switch (tint(info)) {
			case TINT_DRY_FOLIAGE, TINT_FOLIAGE -> grey(LEAVES_TEXTURE_GREY);
			case TINT_GRASS -> grey(GRASS_TEXTURE_GREY);
			case TINT_WATER -> grey(WATER_TEXTURE_GREY);
			case TINT_EVERGREEN -> grey(SPRUCE_TEXTURE_GREY);
			case TINT_BIRCH -> grey(BIRCH_TEXTURE_GREY);
			// Only a liquid lava block gets LAVA_COLOR. Other blocks holding lava use their map
			// colour.
			default -> block.liquidBlock() && block.fluid() == BlockTraits.Fluid.LAVA
				? LAVA_COLOR
				: 0xFF000000 | (block.mapColor() & 0xFFFFFF);
		};
	}

	public static int grey(int level) {
		// Example: grey(146) = 0xFF929292. Levels outside 0-255 are clamped.
		int v = Math.clamp(level, 0, 255);
		return 0xFF000000 | v << 16 | v << 8 | v;
	}

	public static int multiply(int tint, int base) {
		return Argb.multiply(tint, base);
	}

	public static int blend(int base, int overlay) {
		return Argb.blend(base, overlay);
	}

	public static int tint(int base, int target, float t) {
		return Argb.tint(base, target, t);
	}

	public static int maxChannelDelta(int a, int b) {
		return Argb.maxChannelDelta(a, b);
	}

	public static int lerp(int a, int b, float t) {
		return Argb.lerp(a, b, t);
	}

	/** Biome water colour multiplied onto the water grey, at {@link #WATER_ALPHA}. */
	public static int waterColor(int biomeWater) {
		// Any alpha from the multiply is replaced by WATER_ALPHA (180, 0xB4).
		return (WATER_ALPHA << 24) | (multiply(biomeWater, grey(WATER_TEXTURE_GREY)) & 0x00FFFFFF);
	}
}
