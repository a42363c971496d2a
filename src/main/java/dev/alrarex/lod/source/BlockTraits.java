package dev.alrarex.lod.source;

import java.util.EnumSet;
import java.util.Set;

/**
 * Per-block-state input to SurfaceRules.classify.
 */
public record BlockTraits(String id, boolean air, BlockTraits.Fluid fluid, boolean liquidBlock, boolean replaceable,
    boolean collision, int mapColor, int lightEmission, Set<BlockTraits.Group> groups, BlockTraits.Form form,
    int clingSides) {

  /** The state's own fluid. */
  public enum Fluid { NONE, WATER, LAVA }

  /** The shape form the state takes in the world. */
  public enum Form { BLOCK, PLANT, TALL_PLANT, VINE, THIN_SNOW, CARPET, LILY_PAD, LEAFY_STALK }

  /** Tag, sound and name derived facts about a state. */
  public enum Group {
    LEAVES, WART_BLOCK, LOGS, PLANKS, WOOD_SOUND, SAND, SANDSTONE, TERRACOTTA,
    SNOW, ICE, GRASS_BLOCK, MOSS, DIRT, MUD, CLAY, GRAVEL,
    STONE, STONE_SOUND, DEEPSLATE, NETHER, METAL,
    MINEABLE_PICKAXE, MINEABLE_AXE, MINEABLE_SHOVEL, FLOWER
  }

  public BlockTraits(String id, boolean air, Fluid fluid, boolean liquidBlock, boolean replaceable,
      boolean collision, int mapColor, int lightEmission, Set<Group> groups) {
    // This constructor defaults to the plain BLOCK form and no vine attachment sides.
    this(id, air, fluid, liquidBlock, replaceable, collision, mapColor, lightEmission, groups, Form.BLOCK, 0);
  }

  public BlockTraits {
    // EnumSet.copyOf rejects an empty collection that is not an EnumSet, so the empty case is
    // handled on its own. Set.copyOf gives an unmodifiable set, and a null groups argument throws.
    groups = groups.isEmpty() ? Set.of() : Set.copyOf(EnumSet.copyOf(groups));
  }

  public boolean has(Group group) { return groups.contains(group); }
}
