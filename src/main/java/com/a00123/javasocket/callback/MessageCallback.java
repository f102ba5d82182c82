/*
 * Callback handed each block of bytes a connection receives.
 */
package com.a00123.javasocket.callback;

public interface MessageCallback {
    void onMessage(byte[] buffer);
}
