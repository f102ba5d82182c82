/*
 * Listener told, with the host, that a connection succeeded or failed.
 */
package com.a00123.javasocket.callback;

public interface ConnectListener {
    void onConnected(String host);

    void onFailed(String host, Exception ex);
}
