/*
 * Forwards bytes from a local client to its paired remote connection. Until a remote connection is
 * both paired and marked available, each message is queued on the client session instead.
 * RemoteMessageSession sends that queue once the node replies that it is usable.
 */
package com.a00123.javasocket.connection.session;

import com.a00123.javasocket.core.log.Log2;
import com.a00123.javasocket.callback.MessageCallback;
import com.a00123.javasocket.connection.ConnectionRegistry;
import com.a00123.javasocket.core.connection.link.remote.Connection;
import com.a00123.javasocket.connection2.BaseConnection;

import java.util.Arrays;

public class ClientMessageSession extends Session implements MessageCallback {

    public ClientMessageSession(Long id) {
        super(id);
    }


    @Override
    public void onMessage(byte[] buffer) {
        Connection connection = ConnectionRegistry.getInstance().getPairedConnection(getClientId());
        BaseConnection cs = ConnectionRegistry.getInstance().getSession(getClientId());
        if (connection == null) {
            Log2.debug("[Socket],收到了来自客户端的消息,id=" + getClientId() + ",消息=" + Arrays.toString(buffer) + ",但尚未连接上客户端，所以加入消息队列");
            cs.enqueue(buffer);
        } else {
            Log2.debug("[Socket],收到了来自客户端的消息,id=" + getClientId() + ",消息=" + Arrays.toString(buffer));
            // A connection that is paired but not yet available still queues, so no data goes out
            // before the node's one-byte availability reply.
            if (!connection.isAvailable()) {
                Log2.debug("[Socket],由于当前还在等待节点服务器回复是否可用消息,所以该条消息加入消息队列");
                cs.enqueue(buffer);
            } else {
                Log2.debug("[Socket]转发该消息");
                connection.send(buffer);
            }
        }
    }
}
