// Stand-in for Minecraft's NbtUtils: the data version stored in a tag.
package net.minecraft.nbt;

import net.minecraft.SharedConstants;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class NbtUtils {
    private static final String DATA_VERSION = "DataVersion";

    private NbtUtils() {
    }

    public static int getDataVersion(CompoundTag tag, int fallback) {
        return tag.getIntOr(DATA_VERSION, fallback);
    }

    public static CompoundTag addDataVersion(CompoundTag tag, int version) {
        tag.putInt(DATA_VERSION, version);
        return tag;
    }

    public static CompoundTag addCurrentDataVersion(CompoundTag tag) {
        return addDataVersion(tag, SharedConstants.getCurrentVersion().dataVersion().version());
    }

    /** A state as its block name and property values. */
    public static CompoundTag writeBlockState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        CompoundTag properties = new CompoundTag();
        for (Property<?> property : state.getBlock().getStateProperties()) {
            properties.putString(property.getName(), valueName(state, property));
        }
        // Minecraft adds Properties only when the block has at least one property; this stub
        // always writes it, even when it is empty.
        tag.put("Properties", properties);
        return tag;
    }

    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> property) {
        return property.getName(state.getValue(property));
    }

    /** The state a tag names; air for an unknown block, the default value for an unknown property value. */
    public static BlockState readBlockState(CompoundTag tag) {
        Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(tag.getString("Name").orElse("air")));
        if (block == null) {
            return Blocks.AIR.defaultBlockState();
        }
        BlockState state = block.defaultBlockState();
        CompoundTag properties = tag.getCompoundOrEmpty("Properties");
        for (Property<?> property : block.getStateProperties()) {
            state = withValue(state, property, properties.getString(property.getName()).orElse(""));
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String name) {
        return property.getValue(name).map(value -> state.setValue(property, value)).orElse(state);
    }
}
