/*
 * UDP link to a node. connect() opens the datagram socket synchronously, so onConnected or
 * onFailed fires before it returns, with no exchange with the node. Each send writes the array as
 * one datagram.
 */
package com.a00123.javasocket.core.connection.link.remote;

import com.koushikdutta.async.AsyncDatagramSocket;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.ByteBufferList;

import java.io.IOException;
import java.nio.ByteBuffer;

public class UdpConnection extends Connection {
    private AsyncDatagramSocket socket;

    public UdpConnection(String host, int targetPort, int inPort, int outPort, int bPort) {
        super(host, targetPort, inPort, outPort, bPort);
    }

    @Override
    public void connect() {
        try {
            // Success means only that the socket is open; a node that is down shows up only as
            // missing replies.
            socket = AsyncServer.getDefault().connectDatagram(getHost(), getInPort());
        } catch (IOException e) {
            onFailed(e);
            return;
        }
        listen(socket);
        onConnected();
    }

    @Override
    public void send(byte[] bytes) {
        if (socket != null) {
            socket.write(new ByteBufferList(ByteBuffer.wrap(bytes)));
        }
    }

    @Override
    public void close() {
        if (socket != null) {
            socket.close();
        }
    }
}
