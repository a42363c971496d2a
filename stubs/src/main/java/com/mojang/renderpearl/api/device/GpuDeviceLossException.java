// Stand-in for RenderPearl's GpuDeviceLossException: the GPU device was lost.
package com.mojang.renderpearl.api.device;

public class GpuDeviceLossException extends RuntimeException {
}
