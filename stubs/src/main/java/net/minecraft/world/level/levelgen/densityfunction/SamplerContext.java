// Stand-in for Minecraft's SamplerContext: how density samplers are set up (user fields, buffer pool, caching).
package net.minecraft.world.level.levelgen.densityfunction;

import net.minecraft.util.context.ContextMap;

public record SamplerContext(ContextMap userFields, DensityBufferPool arena, boolean caches) {
    /** No user fields, fresh arrays, no caches. */
    public static final SamplerContext EMPTY_UNCACHED = builder().build();

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private ContextMap userFields = ContextMap.builder().build();
        private DensityBufferPool arena;
        private boolean caches;

        public Builder setUserFields(ContextMap userFields) {
            this.userFields = userFields;
            return this;
        }

        public Builder useBufferArena(DensityBufferPool arena) {
            this.arena = arena;
            return this;
        }

        public Builder enableCaches() {
            this.caches = true;
            return this;
        }

        public SamplerContext build() {
            return new SamplerContext(userFields, arena, caches);
        }
    }
}
