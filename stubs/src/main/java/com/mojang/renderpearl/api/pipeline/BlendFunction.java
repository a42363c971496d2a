// Stand-in for RenderPearl's BlendFunction: how a colour target blends.
package com.mojang.renderpearl.api.pipeline;

public enum BlendFunction {
    TRANSLUCENT_PREMULTIPLIED_ALPHA
}
