// Stand-in for Vitrail's SamplerReach: its sampler-narrowing pass over a compiled module; here it only checks the bytes are SPIR-V.
package dev.vitrail.render;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class SamplerReach {
    private static final int MAGIC = 0x07230203;

    private SamplerReach() {
    }

    public static void narrow(String name, ByteBuffer spv, Object module) {
        if (spv.remaining() < 20 || spv.remaining() % 4 != 0
                || spv.duplicate().order(ByteOrder.LITTLE_ENDIAN).getInt() != MAGIC) {
            throw new IllegalArgumentException("Module " + name + " is not SPIR-V");
        }
    }
}
