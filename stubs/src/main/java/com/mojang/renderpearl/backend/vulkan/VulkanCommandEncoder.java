// Stand-in for RenderPearl's VulkanCommandEncoder: a submit that waits on the previous submission's completion.
package com.mojang.renderpearl.backend.vulkan;

import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.device.GpuDevice;

public class VulkanCommandEncoder extends CommandEncoder {
    private static final long WAIT_NANOS = 1_000_000_000L;

    public VulkanCommandEncoder(GpuDevice device) {
        super(device);
    }

    @Override
    public void submit() {
        // The previous submission must finish before its resources are reused.
        if (submitted() > 0 && !awaitSubmitCompletion(submitted(), WAIT_NANOS)) {
            throw new IllegalStateException("Submission " + submitted() + " did not complete");
        }
        super.submit();
    }

    /** Whether the given submission has completed; here work completes as soon as it is submitted. */
    public boolean awaitSubmitCompletion(long submitIndex, long timeoutNanoseconds) {
        return submitIndex <= submitted();
    }
}
