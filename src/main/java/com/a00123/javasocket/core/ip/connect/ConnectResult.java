/*
 * Probe around one Connection. The constructor takes over the connection's connect and message
 * listeners, records the outcome in a state field and counts replies. It then passes events on to
 * an optional ConnectListener and ByteCallback set later. connect, send and close go straight
 * through to the connection.
 */
package com.a00123.javasocket.core.ip.connect;

import com.a00123.javasocket.callback.ByteCallback;
import com.a00123.javasocket.callback.ConnectListener;
import com.a00123.javasocket.callback.MessageCallback;
import com.a00123.javasocket.core.connection.link.remote.Connection;

/**
 * 一次连接探测：连接、状态、收到的回复数、收发与关闭
 */
public abstract class ConnectResult {
    /**
     * State moves once from PENDING to CONNECTED or FAILED; nothing here resets it, so one object
     * serves one attempt.
     */
    private static final int STATE_PENDING = 0;
    private static final int STATE_CONNECTED = 1;
    private static final int STATE_FAILED = 2;

    private final String host;
    private final int port;
    private final Connection connection;
    private volatile int state = STATE_PENDING;
    private volatile int responseCount;
    private volatile ConnectListener listener;
    private volatile ByteCallback byteCallback;

    protected ConnectResult(String host, int port, Connection connection) {
        this.host = host;
        this.port = port;
        this.connection = connection;
        connection.setConnectListener(new ConnectListener() {
            @Override
            public void onConnected(String connectedHost) {
                // State is set before forwarding, so a listener that calls isConnected() inside
                // the callback already sees true.
                state = STATE_CONNECTED;
                // The volatile field is read once into a local, so a concurrent setListener(null)
                // cannot cause a null call between the check and the use.
                ConnectListener current = listener;
                if (current != null) {
                    current.onConnected(connectedHost);
                }
            }

            @Override
            public void onFailed(String failedHost, Exception ex) {
                state = STATE_FAILED;
                ConnectListener current = listener;
                if (current != null) {
                    current.onFailed(failedHost, ex);
                }
            }
        });
        connection.setMessageListener(new MessageCallback() {
            @Override
            public void onMessage(byte[] buffer) {
                // Counted before the callback runs, and even when none is set, so getResponseCount
                // covers every reply.
                responseCount++;
                ByteCallback current = byteCallback;
                if (current != null) {
                    current.onReceive(buffer);
                }
            }
        });
    }

    public void connect() {
        connection.connect();
    }

    public void send(byte[] bytes) {
        connection.send(bytes);
    }

    public void close() {
        connection.close();
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean isConnected() {
        return state == STATE_CONNECTED;
    }

    public boolean isFailed() {
        return state == STATE_FAILED;
    }

    public int getResponseCount() {
        return responseCount;
    }

    public void setListener(ConnectListener listener) {
        this.listener = listener;
    }

    public void setByteCallback(ByteCallback byteCallback) {
        this.byteCallback = byteCallback;
    }
}
