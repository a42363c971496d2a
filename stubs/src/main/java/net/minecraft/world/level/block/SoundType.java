// Stand-in for Minecraft's SoundType: a block's sound group, one distinct object per group.
package net.minecraft.world.level.block;

/**
 * This stub's sound groups carry no volume, pitch or sounds and are told apart only by identity,
 * unlike Minecraft, where each group holds a volume, a pitch and break, step, place, hit and fall
 * sounds.
 */
public final class SoundType {
    public static final SoundType EMPTY = new SoundType();
    public static final SoundType WOOD = new SoundType();
    public static final SoundType NETHER_WOOD = new SoundType();
    public static final SoundType CHERRY_WOOD = new SoundType();
    public static final SoundType BAMBOO_WOOD = new SoundType();
    public static final SoundType STEM = new SoundType();
    public static final SoundType BAMBOO = new SoundType();
    public static final SoundType CHISELED_BOOKSHELF = new SoundType();
    public static final SoundType SHELF = new SoundType();
    public static final SoundType STONE = new SoundType();
    public static final SoundType TUFF = new SoundType();
    public static final SoundType TUFF_BRICKS = new SoundType();
    public static final SoundType POLISHED_TUFF = new SoundType();
    public static final SoundType CALCITE = new SoundType();
    public static final SoundType DRIPSTONE_BLOCK = new SoundType();
    public static final SoundType POINTED_DRIPSTONE = new SoundType();
    public static final SoundType BONE_BLOCK = new SoundType();
    public static final SoundType AMETHYST = new SoundType();
    public static final SoundType CORAL_BLOCK = new SoundType();
    public static final SoundType LODESTONE = new SoundType();
    public static final SoundType DEEPSLATE = new SoundType();
    public static final SoundType DEEPSLATE_BRICKS = new SoundType();
    public static final SoundType DEEPSLATE_TILES = new SoundType();
    public static final SoundType POLISHED_DEEPSLATE = new SoundType();
    public static final SoundType NETHERRACK = new SoundType();
    public static final SoundType NETHER_BRICKS = new SoundType();
    public static final SoundType BASALT = new SoundType();
    public static final SoundType SOUL_SAND = new SoundType();
    public static final SoundType SOUL_SOIL = new SoundType();
    public static final SoundType NETHER_ORE = new SoundType();
    public static final SoundType NETHER_GOLD_ORE = new SoundType();
    public static final SoundType GILDED_BLACKSTONE = new SoundType();
    public static final SoundType ANCIENT_DEBRIS = new SoundType();
    public static final SoundType NYLIUM = new SoundType();
    public static final SoundType METAL = new SoundType();
    public static final SoundType IRON = new SoundType();
    public static final SoundType ANVIL = new SoundType();
    public static final SoundType COPPER = new SoundType();
    public static final SoundType COPPER_BULB = new SoundType();
    public static final SoundType COPPER_GRATE = new SoundType();
    public static final SoundType NETHERITE_BLOCK = new SoundType();
    public static final SoundType CHAIN = new SoundType();
    public static final SoundType LANTERN = new SoundType();
    public static final SoundType HEAVY_CORE = new SoundType();
    public static final SoundType VAULT = new SoundType();
    public static final SoundType COPPER_GOLEM_STATUE = new SoundType();
    public static final SoundType MUD = new SoundType();
    public static final SoundType PACKED_MUD = new SoundType();
    public static final SoundType MUD_BRICKS = new SoundType();
    public static final SoundType MUDDY_MANGROVE_ROOTS = new SoundType();
    public static final SoundType MOSS = new SoundType();
    public static final SoundType MOSS_CARPET = new SoundType();
    public static final SoundType ROOTED_DIRT = new SoundType();
    public static final SoundType GRAVEL = new SoundType();
    public static final SoundType SUSPICIOUS_GRAVEL = new SoundType();
    public static final SoundType GRASS = new SoundType();
    public static final SoundType SAND = new SoundType();
    public static final SoundType SNOW = new SoundType();
    public static final SoundType GLASS = new SoundType();
    public static final SoundType WOOL = new SoundType();

    /**
     * Private in this stub, so only the constants above exist, unlike Minecraft, whose constructor
     * is public.
     */
    private SoundType() {
    }
}
