// Stand-in for Minecraft's BlockBehaviour: the base of Block, holding the traits a block is built with.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    /** The traits of a block: map colour, sound, light, collision, replaceability, transparency. */
    public static final class Properties {
        MapColor mapColor = MapColor.NONE;
        SoundType sound = SoundType.STONE;
        int lightEmission;
        boolean replaceable;
        boolean noCollision;
        boolean air;
        boolean noOcclusion;
        boolean liquid;

        private Properties() {
        }

        public static Properties of() {
            return new Properties();
        }

        public Properties mapColor(MapColor mapColor) {
            this.mapColor = mapColor;
            return this;
        }

        public Properties sound(SoundType sound) {
            this.sound = sound;
            return this;
        }

        /**
         * Here one level applies to every state, unlike Minecraft, which takes a function of the
         * block state.
         */
        public Properties lightLevel(int lightEmission) {
            this.lightEmission = lightEmission;
            return this;
        }

        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }

        public Properties noCollision() {
            this.noCollision = true;
            return noOcclusion();
        }

        /** Lets light through: leaves, glass, plants. */
        public Properties noOcclusion() {
            this.noOcclusion = true;
            return this;
        }

        /**
         * In this stub this also removes collision and makes the block replaceable, unlike
         * Minecraft, where it only marks the block as air.
         */
        public Properties air() {
            this.air = true;
            return noCollision().replaceable();
        }

        public Properties liquid() {
            this.liquid = true;
            return noCollision().replaceable();
        }
    }
}
