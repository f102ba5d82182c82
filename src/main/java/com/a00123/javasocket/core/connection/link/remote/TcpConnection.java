/*
 * TCP link to a node. connect() dials asynchronously and, on success, stores the socket, wires
 * listen() and reports onConnected. close() may come before the dial finishes; the closed flag
 * then makes the late socket close at once, without any connect callback.
 */
package com.a00123.javasocket.core.connection.link.remote;

import com.a00123.javasocket.core.log.Log2;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.Util;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.ConnectCallback;

public class TcpConnection extends Connection {
    private AsyncSocket socket;
    private volatile boolean closed;

    public TcpConnection(String host, int targetPort, int inPort, int outPort, int bPort) {
        super(host, targetPort, inPort, outPort, bPort);
    }

    @Override
    public void connect() {
        AsyncServer.getDefault().connectSocket(getHost(), getInPort(), new ConnectCallback() {
            @Override
            public void onConnectCompleted(Exception ex, AsyncSocket connected) {
                // On failure no socket is kept, so later send and close calls find it null and
                // skip it.
                if (ex != null) {
                    onFailed(ex);
                    return;
                }
                socket = connected;
                // 连接过程中已被关闭
                if (closed) {
                    socket.close();
                    return;
                }
                listen(socket);
                onConnected();
            }
        });
    }

    @Override
    public void send(final byte[] bytes) {
        if (socket != null) {
            // Write errors are only logged; the caller gets no failure signal.
            Util.writeAll(socket, bytes, new CompletedCallback() {
                @Override
                public void onCompleted(Exception ex) {
                    if (ex != null) {
                        Log2.debug("[Socket],发送到远程服务器失败,id=" + getId() + ",ex=" + ex);
                    }
                }
            });
        }
    }

    @Override
    public void close() {
        // Set first, so a dial still in progress sees it and closes its socket.
        closed = true;
        if (socket != null) {
            socket.close();
        }
    }
}
