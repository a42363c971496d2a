package dev.alrarex.lod.source;

import dev.alrarex.lod.color.ColorSpace;
import dev.alrarex.lod.color.LookResolver;
import dev.alrarex.lod.color.LookSpace;
import dev.alrarex.lod.color.LookTable;

import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSpecialEffects;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.MossyCarpetBlock;
import net.minecraft.world.level.block.SegmentableBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.material.MapColor;

/**
 * Per-block-state classification and colour table, indexed by block state id. Colours come from texture
 * colours when available, otherwise from the surface rules; biome tints are applied on lookup, or taken from
 * the look table when look mode is active.
 */
public final class BlockColors {

  private static final Set<SoundType> WOOD_SOUNDS = identitySet(SoundType.WOOD, SoundType.NETHER_WOOD,
      SoundType.CHERRY_WOOD, SoundType.BAMBOO_WOOD, SoundType.STEM, SoundType.BAMBOO,
      SoundType.CHISELED_BOOKSHELF, SoundType.SHELF);
  private static final Set<SoundType> STONE_SOUNDS = identitySet(SoundType.STONE, SoundType.TUFF,
      SoundType.TUFF_BRICKS, SoundType.POLISHED_TUFF, SoundType.CALCITE, SoundType.DRIPSTONE_BLOCK,
      SoundType.POINTED_DRIPSTONE, SoundType.BONE_BLOCK, SoundType.AMETHYST, SoundType.CORAL_BLOCK,
      SoundType.LODESTONE);
  private static final Set<SoundType> DEEPSLATE_SOUNDS = identitySet(SoundType.DEEPSLATE,
      SoundType.DEEPSLATE_BRICKS, SoundType.DEEPSLATE_TILES, SoundType.POLISHED_DEEPSLATE);
  private static final Set<SoundType> NETHER_SOUNDS = identitySet(SoundType.NETHERRACK,
      SoundType.NETHER_BRICKS, SoundType.BASALT, SoundType.SOUL_SAND, SoundType.SOUL_SOIL, SoundType.NETHER_ORE,
      SoundType.NETHER_GOLD_ORE, SoundType.GILDED_BLACKSTONE, SoundType.ANCIENT_DEBRIS, SoundType.NYLIUM);
  private static final Set<SoundType> METAL_SOUNDS = identitySet(SoundType.METAL, SoundType.IRON,
      SoundType.ANVIL, SoundType.COPPER, SoundType.COPPER_BULB, SoundType.COPPER_GRATE, SoundType.NETHERITE_BLOCK,
      SoundType.CHAIN, SoundType.LANTERN, SoundType.HEAVY_CORE, SoundType.VAULT, SoundType.COPPER_GOLEM_STATUE);
  private static final Set<SoundType> MUD_SOUNDS = identitySet(SoundType.MUD, SoundType.PACKED_MUD,
      SoundType.MUD_BRICKS, SoundType.MUDDY_MANGROVE_ROOTS);
  private static final Set<SoundType> MOSS_SOUNDS = identitySet(SoundType.MOSS, SoundType.MOSS_CARPET);

  public static BlockColors create() {
    return create(TextureColors.current());
  }

  public static BlockColors create(TextureColors textures) {
    int size = 0;
    // Arrays are sized to the highest state id plus one, so every id indexes directly even if ids
    // have gaps. For example, ids 0 to 9 give size 10.
    for (BlockState state : Block.BLOCK_STATE_REGISTRY) size = Math.max(size, Block.getId(state) + 1);
    int[] info = new int[size];
    int[] base = new int[size];
    int[] side = new int[size];
    boolean[] sideUntinted = new boolean[size];
    int[] overlay = new int[size];
    // Registry names are looked up once per block; traits are still derived per state.
    var idCache = new IdentityHashMap<Block, String>();
    for (BlockState state : Block.BLOCK_STATE_REGISTRY) {
      int id = Block.getId(state);
      String blockId = idCache.computeIfAbsent(state.getBlock(),
          block -> BuiltInRegistries.BLOCK.getKey(block).toString());
      BlockTraits traits = traits(state, blockId);
      info[id] = SurfaceRules.classify(traits);
      // Texture colour first; cross-coloured states prefer their cross colour when one exists; the rule colour
      // is the fallback.
      int tex = textures == null ? 0 : textures.color(id);
      if (textures != null && SurfaceRules.crossColored(traits)) {
        int cross = textures.crossColor(id);
        if (cross != 0) tex = cross;
      }
      base[id] = tex != 0 ? tex : SurfaceRules.baseColor(traits, info[id]);
      // Sides without their own texture colour reuse the top colour and its tint.
      int sidePixel = textures == null ? 0 : textures.sideColor(id);
      side[id] = sidePixel != 0 ? sidePixel : base[id];
      // A non-zero sidePixel means textures is non-null, so the short-circuit keeps sideTinted
      // from being called on null.
      sideUntinted[id] = sidePixel != 0 && !textures.sideTinted(id);
      int role = SurfaceRules.role(info[id]);
      // Only thin roles get an overlay. Every other entry stays 0, which overlayColor reads as
      // "none".
      if (role != SurfaceRules.ROLE_NONE) {
        overlay[id] = SurfaceRules.overlay(info[id], traits.has(BlockTraits.Group.FLOWER), base[id],
            plantLook(state, id, textures));
      }
    }
    // Passing null for looks and biomeIds builds the default mode; withLooks supplies them.
    return new BlockColors(info, base, side, sideUntinted, overlay, textures != null, null, null);
  }

  /**
   * The plant look channels for one state from its texture colours. The lower half of a double plant also
   * folds in its upper half; segmentable blocks scale by their segment count (four segments = full).
   */
  private static SurfaceRules.PlantLook plantLook(BlockState state, int id, TextureColors textures) {
    // Without textures there is no look, and overlay receives null.
    if (textures == null) return null;
    SurfaceRules.PlantLook look = new SurfaceRules.PlantLook(
        textures.modelColor(id), textures.modelCover(id), textures.bloomColor(id), textures.bloomShare(id));
    if (state.getBlock() instanceof DoublePlantBlock
        && state.hasProperty(DoublePlantBlock.HALF)
        && state.getValue(DoublePlantBlock.HALF) == DoubleBlockHalf.LOWER) {
      // Switching HALF to UPPER gives the id of the matching upper state, so both halves' textures
      // count toward the lower state.
      int upperId = Block.getId(state.setValue(DoublePlantBlock.HALF, DoubleBlockHalf.UPPER));
      look = look.with(new SurfaceRules.PlantLook(textures.modelColor(upperId), textures.modelCover(upperId),
          textures.bloomColor(upperId), textures.bloomShare(upperId)));
    }
    if (state.getBlock() instanceof SegmentableBlock segmentable
        && state.hasProperty(segmentable.getSegmentAmountProperty())) {
      // This is float division, so two of four segments scale by 0.5. Integer division would give
      // 0 for one to three segments.
      look = look.scaled(state.getValue(segmentable.getSegmentAmountProperty()) / 4.0F);
    }
    return look;
  }

  private BlockColors(int[] info, int[] base, int[] side, boolean[] sideUntinted, int[] overlay,
      boolean textured, LookSpace looks, ToIntFunction<Biome> biomeIds) {
    this.info = info;
    this.base = base;
    this.side = side;
    this.sideUntinted = sideUntinted;
    this.overlay = overlay;
    this.textured = textured;
    this.looks = looks;
    // The table is read once here, so lookups skip the call; a null looks leaves it null, which
    // marks default mode.
    this.lookTable = looks == null ? null : looks.table();
    this.biomeIds = biomeIds;
  }

  /** A copy of this palette that reads its colours from the given look space; biomeIds maps a biome to its
   *  look-table id. */
  public BlockColors withLooks(LookSpace looks, ToIntFunction<Biome> biomeIds) {
    // The new instance shares these same arrays rather than copying them, so both instances see
    // identical classification and colours.
    return new BlockColors(info, base, side, sideUntinted, overlay, textured, looks, biomeIds);
  }

  private final int[] info;
  private final int[] base; // colour for top faces
  private final int[] side; // colour for side faces
  private final boolean[] sideUntinted; // texture-derived sides that take no biome tint
  private final int[] overlay; // 0 = none; otherwise the vertical-overlay colour
  private final boolean textured;
  // Look-mode data (null in the default mode): the look table and the biome-to-id mapping used to index it.
  private final LookSpace looks;
  private final LookTable lookTable;
  private final ToIntFunction<Biome> biomeIds;

  /** Which color space this build's colors are authored in. */
  public ColorSpace space() { return looks == null ? ColorSpace.ARGB : looks; }

  /** Whether this build uses a look space. */
  public boolean looks() { return looks != null; }

  public int info(BlockState state) { return info[Block.getId(state)]; }

  public int infoById(int blockStateId) { return info[blockStateId]; }

  public boolean isSurface(BlockState state) { return SurfaceRules.isSurface(info(state)); }

  public boolean isWater(BlockState state) { return SurfaceRules.isWater(info(state)); }

  public boolean isVine(BlockState state) { return SurfaceRules.isVine(info(state)); }

  public boolean isThin(BlockState state) { return SurfaceRules.role(info(state)) != SurfaceRules.ROLE_NONE; }

  public byte material(BlockState state) { return SurfaceRules.material(info(state)); }

  /** Top-face colour for a state in the given biome. */
  public int surfaceColor(BlockState state, Biome biome, int x, int z) {
    int id = Block.getId(state);
    // The last argument of lookTable.base selects the face: 0 top, 1 side, 2 overlay, 3 water.
    if (lookTable != null) return lookTable.base(id, biomeIds.applyAsInt(biome), LookTable.FACE_TOP);
    return tinted(info[id], base[id], biome, x, z);
  }

  /** Side-face colour for a state in the given biome. */
  public int sideColor(BlockState state, Biome biome, int x, int z) {
    int id = Block.getId(state);
    if (lookTable != null) return lookTable.base(id, biomeIds.applyAsInt(biome), LookTable.FACE_SIDE);
    // Untinted texture sides are returned as they are; all others get the biome tint.
    return sideUntinted[id] ? side[id] : tinted(info[id], side[id], biome, x, z);
  }

  /** Vertical-overlay colour for a thin state, or 0 when none applies. */
  public int overlayColor(BlockState state, Biome biome, int x, int z) {
    int id = Block.getId(state);
    int tex = overlay[id];
    if (tex == 0) return 0;
    // The overlay check comes before the look table, so states without an overlay return 0 in look
    // mode as well.
    if (lookTable != null) return lookTable.base(id, biomeIds.applyAsInt(biome), LookTable.FACE_OVERLAY);
    return tinted(info[id], tex, biome, x, z);
  }

  /** Water colour for the biome. */
  public int water(Biome biome) {
    // Water has no state of its own, so state id 0 with face 3 stands in for it in the look table.
    if (lookTable != null) return lookTable.base(0, biomeIds.applyAsInt(biome), LookTable.FACE_WATER);
    return waterColor(biome);
  }

  public static int waterColor(Biome biome) {
    return SurfaceRules.waterColor(biome.getWaterColor());
  }

  // face: 0 top / 1 side / 2 overlay / 3 water. Always the tinted colour, ignoring any look table.
  public int colorById(int stateId, Biome biome, int face, int x, int z) {
    // Water is handled before the bounds check, so it works for any stateId, including ones out of
    // range.
    if (face == LookTable.FACE_WATER) return waterColor(biome);
    // Ids outside the table give 0 instead of throwing. The state-based getters above do no such
    // check.
    if (stateId < 0 || stateId >= info.length) return 0;
    return switch (face) {
      case LookTable.FACE_TOP -> tinted(info[stateId], base[stateId], biome, x, z);
      case LookTable.FACE_SIDE -> sideUntinted[stateId] ? side[stateId] : tinted(info[stateId], side[stateId], biome, x, z);
      case LookTable.FACE_OVERLAY -> overlay[stateId] == 0 ? 0 : tinted(info[stateId], overlay[stateId], biome, x, z);
      default -> 0;
    };
  }

  /** Base colours for the look resolver, with biomes looked up by id; unknown biomes give 0 / not positional. */
  public LookResolver.Bases lookBases(IntFunction<Biome> biomes) {
    return new LookResolver.Bases() {
      @Override public int color(int stateId, int biome, int face, int x, int z) {
        Biome b = biomes.apply(biome);
        return b == null ? 0 : colorById(stateId, b, face, x, z);
      }

      @Override public boolean positional(int stateId, int biome, int face) {
        Biome b = biomes.apply(biome);
        return b != null && positionalById(stateId, b, face);
      }
    };
  }

  /** Whether the colour of this face varies with position inside the biome: grass-tinted faces in biomes
   *  with a grass colour modifier. Water and untinted sides never do. */
  public boolean positionalById(int stateId, Biome biome, int face) {
    // Water, ids out of range and untinted sides never vary with position.
    if (face == LookTable.FACE_WATER || stateId < 0 || stateId >= info.length) return false;
    if (face == LookTable.FACE_SIDE && sideUntinted[stateId]) return false;
    // Only grass tint (1) can vary, because getGrassColor is the only tint source here that takes
    // x and z.
    return SurfaceRules.tint(info[stateId]) == SurfaceRules.TINT_GRASS
        && biome.getSpecialEffects().grassColorModifier() != BiomeSpecialEffects.GrassColorModifier.NONE;
  }

  /** Catalogue size (= max state id + 1). */
  public int size() { return info.length; }

  /** True when the table was built with texture colours. */
  public boolean textured() { return textured; }

  /** Diagnostics: how many states classified to the given surface kind. */
  public int count(int kind) {
    int total = 0;
    // Each info word is decoded with SurfaceRules.kind, so the count covers every state id,
    // including gaps that were never filled.
    for (int value : info) if (SurfaceRules.kind(value) == kind) total++;
    return total;
  }

  private static int tinted(int info, int base, Biome biome, int x, int z) {
    // Tint codes come from the info word: 1 grass, 2 foliage, 3 dry foliage, 4 water, 5 and 6
    // fixed colours; anything else leaves the base unchanged.
    return switch (SurfaceRules.tint(info)) {
      case SurfaceRules.TINT_GRASS -> SurfaceRules.multiply(biome.getGrassColor(x, z), base);
      case SurfaceRules.TINT_FOLIAGE -> SurfaceRules.multiply(biome.getFoliageColor(), base);
      case SurfaceRules.TINT_DRY_FOLIAGE -> SurfaceRules.multiply(biome.getDryFoliageColor(), base);
      // Water tint replaces the base colour entirely instead of multiplying it.
      case SurfaceRules.TINT_WATER -> waterColor(biome);
      case SurfaceRules.TINT_EVERGREEN -> SurfaceRules.multiply(-10380959, base); // evergreen foliage colour
      case SurfaceRules.TINT_BIRCH -> SurfaceRules.multiply(-8345771, base); // birch foliage colour
      default -> base;
    };
  }

  @SafeVarargs
  private static <T> Set<T> identitySet(T... values) { return Set.of(values); }

  static BlockTraits traits(BlockState state, String id) {
    // Flowing lava counts as no fluid.
    var fluidState = state.getFluidState();
    // The flowing-lava test runs first, so such states get NONE but keep liquidBlock set. Fluids
    // tagged neither water nor lava also give NONE.
    var fluid = fluidState.isEmpty() || flowingLava(state) ? BlockTraits.Fluid.NONE
        : fluidState.is(FluidTags.WATER) ? BlockTraits.Fluid.WATER
        : fluidState.is(FluidTags.LAVA) ? BlockTraits.Fluid.LAVA : BlockTraits.Fluid.NONE;
    boolean collision;
    try {
      // The shape is read in an empty world at the origin, so shapes that depend on neighbours
      // come out as they would when standing alone.
      collision = !state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).isEmpty();
    } catch (RuntimeException ignored) {
      collision = true; // treat states whose shape cannot be read as solid
    }
    int mapColor;
    try {
      // 0 marks MapColor.NONE, so a real colour of 0 becomes 0x010101; stone is the fallback on failure.
      var mapColorAt = state.getMapColor(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
      mapColor = mapColorAt == net.minecraft.world.level.material.MapColor.NONE ? 0 : mapColorAt.col == 0 ? 0x010101 : mapColorAt.col;
    } catch (RuntimeException ignored) {
      mapColor = MapColor.STONE.col;
    }
    // Vine attachment bits: north 1, east 2, south 4, west 8.
    int clingSides = 0;
    var form = form(state);
    if (form == BlockTraits.Form.VINE) {
      // These property reads are safe only because form() returned VINE, which means the block is
      // a VineBlock.
      if (state.getValue(net.minecraft.world.level.block.VineBlock.NORTH)) clingSides |= SurfaceRules.SIDE_NORTH;
      if (state.getValue(net.minecraft.world.level.block.VineBlock.EAST)) clingSides |= SurfaceRules.SIDE_EAST;
      if (state.getValue(net.minecraft.world.level.block.VineBlock.SOUTH)) clingSides |= SurfaceRules.SIDE_SOUTH;
      if (state.getValue(net.minecraft.world.level.block.VineBlock.WEST)) clingSides |= SurfaceRules.SIDE_WEST;
    }
    return new BlockTraits(id, state.isAir(), fluid, state.getBlock() instanceof LiquidBlock, state.canBeReplaced(),
        collision, mapColor, state.getLightEmission(), groups(state, id), form, clingSides);
  }

  /** The shape form of a state, decided by its block class. */
  static BlockTraits.Form form(BlockState state) {
    var block = state.getBlock();
    // The first match wins, so the specific forms must stay ahead of the general VegetationBlock
    // check.
    if (block instanceof net.minecraft.world.level.block.VineBlock) return BlockTraits.Form.VINE;
    if (block instanceof net.minecraft.world.level.block.LilyPadBlock) return BlockTraits.Form.LILY_PAD;
    if (block instanceof CarpetBlock || block instanceof MossyCarpetBlock) return BlockTraits.Form.CARPET;
    if (block instanceof net.minecraft.world.level.block.SnowLayerBlock) {
      return state.getValue(net.minecraft.world.level.block.SnowLayerBlock.LAYERS) < SurfaceRules.THICK_SNOW_LAYERS
          ? BlockTraits.Form.THIN_SNOW : BlockTraits.Form.BLOCK; // fewer than four layers count as thin snow
    }
    // Only bamboo with leaves is a leafy stalk; bare stalks stay blocks.
    if (block instanceof net.minecraft.world.level.block.BambooStalkBlock) {
      return state.getValue(net.minecraft.world.level.block.BambooStalkBlock.LEAVES)
          != net.minecraft.world.level.block.state.properties.BambooLeaves.NONE
          ? BlockTraits.Form.LEAFY_STALK : BlockTraits.Form.BLOCK;
    }
    if (block instanceof SugarCaneBlock) return BlockTraits.Form.TALL_PLANT;
    // Only the lower half of a double plant is the tall plant; the upper half falls through.
    if (block instanceof DoublePlantBlock && state.hasProperty(DoublePlantBlock.HALF)
        && state.getValue(DoublePlantBlock.HALF) == DoubleBlockHalf.LOWER) return BlockTraits.Form.TALL_PLANT;
    if (block instanceof VegetationBlock) return BlockTraits.Form.PLANT;
    return BlockTraits.Form.BLOCK;
  }

  /** Tag, sound and name derived facts for a state; id is the block's registry name. */
  private static Set<BlockTraits.Group> groups(BlockState state, String id) {
    EnumSet<BlockTraits.Group> groups = EnumSet.noneOf(BlockTraits.Group.class);
    SoundType sound = state.getSoundType();
    // When there is no ':' in the id, indexOf returns -1 and the whole id is kept. For example,
    // "minecraft:red_sandstone" gives "red_sandstone".
    String path = id.substring(id.indexOf(':') + 1);
    if (state.is(BlockTags.LEAVES)) groups.add(BlockTraits.Group.LEAVES);
    if (state.is(BlockTags.WART_BLOCKS)) groups.add(BlockTraits.Group.WART_BLOCK);
    if (state.is(BlockTags.LOGS) || state.is(BlockTags.BAMBOO_BLOCKS)) groups.add(BlockTraits.Group.LOGS);
    if (state.is(BlockTags.PLANKS) || state.is(BlockTags.WOODEN_SLABS) || state.is(BlockTags.WOODEN_STAIRS)
        || state.is(BlockTags.WOODEN_FENCES) || state.is(BlockTags.WOODEN_DOORS)
        || state.is(BlockTags.WOODEN_TRAPDOORS)) groups.add(BlockTraits.Group.PLANKS);
    if (WOOD_SOUNDS.contains(sound)) groups.add(BlockTraits.Group.WOOD_SOUND);
    if (state.is(BlockTags.SAND)) groups.add(BlockTraits.Group.SAND);
    // Name checks use substrings, so any path containing "sandstone" matches, including stairs,
    // slabs and walls.
    if (path.contains("sandstone")) groups.add(BlockTraits.Group.SANDSTONE);
    if (state.is(BlockTags.TERRACOTTA) || state.is(BlockTags.GLAZED_TERRACOTTA)) groups.add(BlockTraits.Group.TERRACOTTA);
    if (state.is(BlockTags.SNOW)) groups.add(BlockTraits.Group.SNOW);
    if (state.is(BlockTags.ICE)) groups.add(BlockTraits.Group.ICE);
    if (state.is(BlockTags.GRASS_BLOCKS)) groups.add(BlockTraits.Group.GRASS_BLOCK);
    if (state.is(BlockTags.MOSS_BLOCKS) || MOSS_SOUNDS.contains(sound)) groups.add(BlockTraits.Group.MOSS);
    // ROOTED_DIRT sound marks dirt even when the DIRT tag is absent.
    if (state.is(BlockTags.DIRT) || sound == SoundType.ROOTED_DIRT) groups.add(BlockTraits.Group.DIRT);
    if (state.is(BlockTags.MUD) || MUD_SOUNDS.contains(sound)) groups.add(BlockTraits.Group.MUD);
    if (state.is(Blocks.CLAY)) groups.add(BlockTraits.Group.CLAY);
    if (sound == SoundType.GRAVEL || sound == SoundType.SUSPICIOUS_GRAVEL) groups.add(BlockTraits.Group.GRAVEL);
    if (state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(BlockTags.STONE_BRICKS)
        || state.is(BlockTags.STONE_ORE_REPLACEABLES) || path.contains("cobblestone")
        || path.contains("andesite") || path.contains("granite") || path.contains("diorite")) {
      groups.add(BlockTraits.Group.STONE);
    }
    if (STONE_SOUNDS.contains(sound)) groups.add(BlockTraits.Group.STONE_SOUND);
    // Any path containing "deepslate" matches, including ores and bricks, as well as the deepslate
    // sound types.
    if (path.contains("deepslate") || DEEPSLATE_SOUNDS.contains(sound)) groups.add(BlockTraits.Group.DEEPSLATE);
    if (state.is(BlockTags.BASE_STONE_NETHER) || state.is(BlockTags.NYLIUM) || NETHER_SOUNDS.contains(sound)
        || path.contains("blackstone") || path.contains("nether_brick") || path.equals("magma_block")) {
      groups.add(BlockTraits.Group.NETHER);
    }
    if (state.is(BlockTags.BEACON_BASE_BLOCKS) || state.is(BlockTags.ANVIL) || state.is(BlockTags.CAULDRONS)
        || state.is(BlockTags.COPPER) || state.is(BlockTags.BARS) || state.is(BlockTags.CHAINS)
        || state.is(BlockTags.LIGHTNING_RODS) || METAL_SOUNDS.contains(sound)) {
      groups.add(BlockTraits.Group.METAL);
    }
    if (state.is(BlockTags.MINEABLE_WITH_PICKAXE)) groups.add(BlockTraits.Group.MINEABLE_PICKAXE);
    if (state.is(BlockTags.MINEABLE_WITH_AXE)) groups.add(BlockTraits.Group.MINEABLE_AXE);
    if (state.is(BlockTags.MINEABLE_WITH_SHOVEL)) groups.add(BlockTraits.Group.MINEABLE_SHOVEL);
    if (state.is(BlockTags.FLOWERS)) groups.add(BlockTraits.Group.FLOWER);
    return groups;
  }

  static boolean flowingLava(BlockState state) {
    return state.getBlock() instanceof LiquidBlock && state.getFluidState().getType() == net.minecraft.world.level.material.Fluids.FLOWING_LAVA;
  }
}
