/*
 * Callback that receives a block of raw bytes, such as a probe reply.
 */
package com.a00123.javasocket.callback;

public interface ByteCallback {
    void onReceive(byte[] buf);
}
