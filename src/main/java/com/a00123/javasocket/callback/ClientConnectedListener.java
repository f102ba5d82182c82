/*
 * Listener notified, without arguments, when a game client has connected.
 */
package com.a00123.javasocket.callback;

public interface ClientConnectedListener {
    void onClientConnected();
}
