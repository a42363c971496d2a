// Stand-in for Minecraft's FriendlyByteBuf: a growable byte buffer with a write end and a read end.
package net.minecraft.network;

import java.util.Arrays;

public class FriendlyByteBuf {
    private byte[] bytes = new byte[64];
    private int readerIndex;
    private int writerIndex;

    public FriendlyByteBuf writeBytes(byte[] source) {
        if (writerIndex + source.length > bytes.length) {
            bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, writerIndex + source.length));
        }
        System.arraycopy(source, 0, bytes, writerIndex, source.length);
        writerIndex += source.length;
        return this;
    }

    public int readableBytes() {
        return writerIndex - readerIndex;
    }

    /** Fills the whole array from the read end; fewer readable bytes than that is an error. */
    public FriendlyByteBuf readBytes(byte[] target) {
        if (target.length > readableBytes()) {
            throw new IndexOutOfBoundsException(target.length + " bytes wanted, " + readableBytes() + " readable");
        }
        System.arraycopy(bytes, readerIndex, target, 0, target.length);
        readerIndex += target.length;
        return this;
    }
}
