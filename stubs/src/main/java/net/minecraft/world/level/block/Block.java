// Stand-in for Minecraft's Block: a block type with its properties, its block states and their global ids.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.IdMapper;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class Block extends BlockBehaviour {
    /** Every registered block state, numbered in registration order; air is 0. */
    public static final IdMapper<BlockState> BLOCK_STATE_REGISTRY = new IdMapper<>();

    static {
        // The registry is filled by Blocks, so reading it must load Blocks first.
        try {
            Class.forName(Blocks.class.getName());
        } catch (ClassNotFoundException impossible) {
            throw new ExceptionInInitializerError(impossible);
        }
    }

    private final List<Property<?>> stateProperties;
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    private final List<BlockState> possibleStates = new ArrayList<>();
    Holder.Reference<Block> holder;

    /** A block whose states are every combination of the given properties' values. */
    public Block(Properties properties, Property<?>... stateProperties) {
        super(properties);
        this.stateProperties = List.of(stateProperties);
        addStates(0, new LinkedHashMap<>());
    }

    private void addStates(int index, Map<Property<?>, Comparable<?>> values) {
        if (index == stateProperties.size()) {
            BlockState state = new BlockState(this, Map.copyOf(values), properties);
            states.put(state.getValues(), state);
            possibleStates.add(state);
            return;
        }
        Property<?> property = stateProperties.get(index);
        for (Comparable<?> value : property.getPossibleValues()) {
            values.put(property, value);
            addStates(index + 1, values);
        }
        values.remove(property);
    }

    public static int getId(BlockState state) {
        return state == null ? 0 : BLOCK_STATE_REGISTRY.getId(state);
    }

    public BlockState defaultBlockState() {
        return possibleStates.getFirst();
    }

    public List<BlockState> getPossibleStates() {
        return possibleStates;
    }

    public List<Property<?>> getStateProperties() {
        return stateProperties;
    }

    /** The state of this block with the given property values. */
    public BlockState stateWith(Map<Property<?>, Comparable<?>> values) {
        BlockState state = states.get(values);
        if (state == null) {
            throw new IllegalArgumentException("No state of " + this + " with " + values);
        }
        return state;
    }

    public Holder.Reference<Block> builtInRegistryHolder() {
        return holder;
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}
