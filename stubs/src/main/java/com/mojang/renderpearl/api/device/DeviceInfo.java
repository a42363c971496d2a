// Stand-in for RenderPearl's device description: the nanoseconds per timestamp tick.
package com.mojang.renderpearl.api.device;

public record DeviceInfo(double timestampPeriod) {
}
