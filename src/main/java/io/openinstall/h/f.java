/*
 * Wraps a byte array without copying it.
 */
package io.openinstall.h;

import java.util.Arrays;

/**
 * Holds one whole block: 8-byte length, 4-byte id, then the data.
 */
public class f {
    public final byte[] a;

    public f(byte[] block) {
        this.a = block;
    }

    /**
     * The block's data, after its 12-byte head.
     */
    public byte[] a() {
        // A 20-byte block yields 8 bytes; a block under 12 bytes makes copyOfRange throw.
        return Arrays.copyOfRange(a, 12, a.length);
    }
}
