// Stand-in for Minecraft's SoundType: a block's sound group, one distinct object per group.
package net.minecraft.world.level.block;

public final class SoundType {
    public static final SoundType EMPTY = new SoundType("empty");
    public static final SoundType WOOD = new SoundType("wood");
    public static final SoundType NETHER_WOOD = new SoundType("nether_wood");
    public static final SoundType CHERRY_WOOD = new SoundType("cherry_wood");
    public static final SoundType BAMBOO_WOOD = new SoundType("bamboo_wood");
    public static final SoundType STEM = new SoundType("stem");
    public static final SoundType BAMBOO = new SoundType("bamboo");
    public static final SoundType CHISELED_BOOKSHELF = new SoundType("chiseled_bookshelf");
    public static final SoundType SHELF = new SoundType("shelf");
    public static final SoundType STONE = new SoundType("stone");
    public static final SoundType TUFF = new SoundType("tuff");
    public static final SoundType TUFF_BRICKS = new SoundType("tuff_bricks");
    public static final SoundType POLISHED_TUFF = new SoundType("polished_tuff");
    public static final SoundType CALCITE = new SoundType("calcite");
    public static final SoundType DRIPSTONE_BLOCK = new SoundType("dripstone_block");
    public static final SoundType POINTED_DRIPSTONE = new SoundType("pointed_dripstone");
    public static final SoundType BONE_BLOCK = new SoundType("bone_block");
    public static final SoundType AMETHYST = new SoundType("amethyst");
    public static final SoundType CORAL_BLOCK = new SoundType("coral_block");
    public static final SoundType LODESTONE = new SoundType("lodestone");
    public static final SoundType DEEPSLATE = new SoundType("deepslate");
    public static final SoundType DEEPSLATE_BRICKS = new SoundType("deepslate_bricks");
    public static final SoundType DEEPSLATE_TILES = new SoundType("deepslate_tiles");
    public static final SoundType POLISHED_DEEPSLATE = new SoundType("polished_deepslate");
    public static final SoundType NETHERRACK = new SoundType("netherrack");
    public static final SoundType NETHER_BRICKS = new SoundType("nether_bricks");
    public static final SoundType BASALT = new SoundType("basalt");
    public static final SoundType SOUL_SAND = new SoundType("soul_sand");
    public static final SoundType SOUL_SOIL = new SoundType("soul_soil");
    public static final SoundType NETHER_ORE = new SoundType("nether_ore");
    public static final SoundType NETHER_GOLD_ORE = new SoundType("nether_gold_ore");
    public static final SoundType GILDED_BLACKSTONE = new SoundType("gilded_blackstone");
    public static final SoundType ANCIENT_DEBRIS = new SoundType("ancient_debris");
    public static final SoundType NYLIUM = new SoundType("nylium");
    public static final SoundType METAL = new SoundType("metal");
    public static final SoundType IRON = new SoundType("iron");
    public static final SoundType ANVIL = new SoundType("anvil");
    public static final SoundType COPPER = new SoundType("copper");
    public static final SoundType COPPER_BULB = new SoundType("copper_bulb");
    public static final SoundType COPPER_GRATE = new SoundType("copper_grate");
    public static final SoundType NETHERITE_BLOCK = new SoundType("netherite_block");
    public static final SoundType CHAIN = new SoundType("chain");
    public static final SoundType LANTERN = new SoundType("lantern");
    public static final SoundType HEAVY_CORE = new SoundType("heavy_core");
    public static final SoundType VAULT = new SoundType("vault");
    public static final SoundType COPPER_GOLEM_STATUE = new SoundType("copper_golem_statue");
    public static final SoundType MUD = new SoundType("mud");
    public static final SoundType PACKED_MUD = new SoundType("packed_mud");
    public static final SoundType MUD_BRICKS = new SoundType("mud_bricks");
    public static final SoundType MUDDY_MANGROVE_ROOTS = new SoundType("muddy_mangrove_roots");
    public static final SoundType MOSS = new SoundType("moss");
    public static final SoundType MOSS_CARPET = new SoundType("moss_carpet");
    public static final SoundType ROOTED_DIRT = new SoundType("rooted_dirt");
    public static final SoundType GRAVEL = new SoundType("gravel");
    public static final SoundType SUSPICIOUS_GRAVEL = new SoundType("suspicious_gravel");
    public static final SoundType GRASS = new SoundType("grass");
    public static final SoundType SAND = new SoundType("sand");
    public static final SoundType SNOW = new SoundType("snow");
    public static final SoundType GLASS = new SoundType("glass");
    public static final SoundType WOOL = new SoundType("wool");

    private final String name;

    private SoundType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
