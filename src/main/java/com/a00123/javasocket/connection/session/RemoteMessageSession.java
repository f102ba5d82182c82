/*
 * Handles bytes arriving on a remote connection, whose id is this session's id. Data goes back to
 * the paired client session. The exception is a single-byte message of 0 or 1, which is the node's
 * reply on whether it can be used.
 */
package com.a00123.javasocket.connection.session;

import com.a00123.javasocket.core.log.Log2;
import com.a00123.javasocket.callback.MessageCallback;
import com.a00123.javasocket.connection.ConnectionRegistry;
import com.a00123.javasocket.core.connection.link.remote.Connection;
import com.a00123.javasocket.connection2.BaseConnection;
import com.a00123.javasocket.core.ip.ConnectionManager;
import com.a00123.javasocket.core.ip.fetch.cache.IpCache;

import java.util.Arrays;

public class RemoteMessageSession extends BaseSession implements MessageCallback {


    public RemoteMessageSession(Long id) {
        super(id);
    }

    @Override
    public void onMessage(byte[] buffer) {
        Log2.debug("[Socket],收到了来自远程服务的消息,来自id=" + this.getId() + ",消息=" + Arrays.toString(buffer));
        BaseConnection cs = ConnectionRegistry.getInstance().getPairedSession(this.getId());
        // With no paired client, the message is dropped, control bytes included.
        if (cs == null) {
            Log2.debug("[Socket],收到服务器的消息, 但是对应与客户端之间的连接已被断开,所以舍弃该消息");
        } else if (buffer.length == 1) {
            Connection connection = ConnectionRegistry.getInstance().getConnection(this.getId());
            switch (buffer[0]) {
                // 服务器回复该节点不可用
                case 0:
                    Log2.debug("[Socket],该ip不可以使用，所以清空缓存，重置最优ip,断开连接");
                    // Byte 0 tears the link down and clears and resets the node for the protocol.
                    // The cache clear and reset run even when the connection is already gone.
                    if (connection != null) {
                        connection.close();
                        cs.close();
                        ConnectionRegistry.getInstance().close(this.getId(),ConnectionRegistry.REMOTE_ID);
                    }
                    IpCache.getInstance().clearCache(cs.getProtocolType());
                    ConnectionManager.getInstance().resetConfig(cs.getProtocolType());
                    break;
                // 服务器回复该节点可用，发送排队中的消息
                case 1:
                    // Byte 1 marks the connection available, which lets ClientMessageSession send
                    // directly, then sends the queued client messages in order and empties the
                    // queue. A null connection means the link was already closed, for example by
                    // ServerLinkSession's delayed check.
                    if (connection != null) {
                        IpCache.getInstance().clearCache(cs.getProtocolType());
                        connection.setAvailable(true);
                        for (byte[] message : cs.getQueuedMessages()) {
                            Log2.debug("[Socket],发送位于消息队列中的消息,id=" + cs.getId() + ",消息=" + Arrays.toString(message));
                            connection.send(message);
                        }
                        cs.clearQueue();
                    } else {
                        Log2.debug("[Socket],尽管收到服务器回复的可用消息,但目前已超时");
                    }
                    break;
                // Any other single byte is ordinary data and goes to the client unchanged.
                default:
                    cs.send(buffer);
                    break;
            }
        } else {
            cs.send(buffer);
        }
    }
}
