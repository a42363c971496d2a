// Stand-in for Minecraft's BlockState: one combination of a block's property values, with the traits the block was built with.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;
    private final BlockBehaviour.Properties traits;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values, BlockBehaviour.Properties traits) {
        this.block = block;
        this.values = values;
        this.traits = traits;
    }

    public Block getBlock() {
        return block;
    }

    public Map<Property<?>, Comparable<?>> getValues() {
        return values;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean is(TagKey<Block> tag) {
        Holder.Reference<Block> holder = block.builtInRegistryHolder();
        return holder != null && holder.is(tag);
    }

    public boolean isAir() {
        return traits.air;
    }

    public FluidState getFluidState() {
        // Only liquid blocks have a fluid here, always in its default state, unlike Minecraft,
        // where waterlogged blocks hold water and a liquid's level picks its fluid state.
        return block instanceof LiquidBlock liquid ? liquid.fluid().defaultFluidState() : Fluids.EMPTY.defaultFluidState();
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        // This stub gives only a full cube or nothing and ignores level and pos, unlike Minecraft,
        // where each block has its own shape, such as a slab's half cube.
        return traits.noCollision ? Shapes.empty() : Shapes.block();
    }

    /** Whether entities are stopped by this state: every state with a collision shape. */
    public boolean blocksMotion() {
        return !traits.noCollision;
    }

    public MapColor getMapColor(BlockGetter level, BlockPos pos) {
        return traits.mapColor;
    }

    public boolean canBeReplaced() {
        return traits.replaceable;
    }

    public int getLightEmission() {
        return traits.lightEmission;
    }

    /** How much light this state takes away: 15 for opaque blocks, 1 for liquids, 0 for the rest. */
    public int getLightDampening() {
        return traits.liquid ? 1 : traits.noOcclusion ? 0 : 15;
    }

    public SoundType getSoundType() {
        return traits.sound;
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        // A property this state lacks gives null here, unlike Minecraft, which throws
        // IllegalArgumentException.
        return (T) values.get(property);
    }

    /** This block's state with the value changed; a property the block lacks has no such state. */
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        Map<Property<?>, Comparable<?>> changed = new HashMap<>(values);
        changed.put(property, value);
        return block.stateWith(Map.copyOf(changed));
    }

    @Override
    public String toString() {
        String name = "Block{" + BuiltInRegistries.BLOCK.getKey(block) + "}";
        if (values.isEmpty()) {
            return name;
        }
        return name + block.getStateProperties().stream()
                .map(property -> property.getName() + "=" + nameOf(property))
                .collect(Collectors.joining(",", "[", "]"));
    }

    private <T extends Comparable<T>> String nameOf(Property<T> property) {
        return property.getName(getValue(property));
    }
}
