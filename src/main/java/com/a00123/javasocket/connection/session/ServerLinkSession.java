/*
 * Drives a remote connection after its connect attempt, keyed by the remote connection id. On
 * success it sends a login packet carrying the client's target port. After a delay of 500 it
 * checks that RemoteMessageSession has marked the connection available, and closes both sides if
 * not. On a refused connection it resets the node config, and if the client is still there it
 * looks up a node again and swaps a fresh TcpConnection into the pair. Any other failure closes
 * the link and calls IpReporter.report.
 */
package com.a00123.javasocket.connection.session;

import com.a00123.javasocket.access.ProtocolType;
import com.a00123.javasocket.core.log.IpReporter;
import com.a00123.javasocket.core.log.Log2;
import com.a00123.javasocket.callback.ConnectListener;
import com.a00123.javasocket.callback.IpCallback;
import com.a00123.javasocket.connection.ConnectionRegistry;
import com.a00123.javasocket.core.connection.link.remote.Connection;
import com.a00123.javasocket.core.connection.link.remote.TcpConnection;
import com.a00123.javasocket.connection2.BaseConnection;
import com.a00123.javasocket.ip.model.IpDetail;
import com.a00123.javasocket.packet.PacketBuilder;
import com.a00123.javasocket.util.DelayedExecutor;
import com.a00123.javasocket.core.ip.ConnectionManager;

import java.net.ConnectException;

/**
 * Connect listener for a remote connection. getId() is the remote connection id, so registry
 * closes here use REMOTE_ID.
 */
public class ServerLinkSession extends BaseSession implements ConnectListener {

    public ServerLinkSession(Long id) {
        super(id);
    }

    @Override
    public void onConnected(String host) {
        Log2.debug("[Socket],连接上远程服务器了");
        BaseConnection cs = ConnectionRegistry.getInstance().getPairedSession(this.getId());
        Connection connection = ConnectionRegistry.getInstance().getConnection(this.getId());
        // The client closed before the remote side came up, so the remote connection is closed and
        // its registry entries removed.
        if (cs == null) {
            Log2.debug("由于该条连接对应的客户端连接已被断开,所以断开该条连接,清理残余");
            connection.close();
            ConnectionRegistry.getInstance().close(this.getId(),ConnectionRegistry.REMOTE_ID);
        } else {
            // The short cast keeps the low 16 bits of the target port, so ports up to 65535 keep
            // their bit pattern.
            connection.send(PacketBuilder.buildLoginPacket((short) cs.getTargetPort()));
            DelayedExecutor.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Both sides are looked up again rather than captured, because the link may
                    // have been closed or replaced during the delay.
                    BaseConnection cs = ConnectionRegistry.getInstance().getPairedSession(getId());
                    Connection connection = ConnectionRegistry.getInstance().getConnection(getId());
                    // If either side is missing, the link was already torn down and nothing is
                    // done.
                    if (connection != null && cs != null) {
                        // Still unavailable after the delay means no availability byte arrived, so
                        // both sides are closed.
                        if (!connection.isAvailable()) {
                            Log2.debug("[Socket],延迟时间到,检测到未收到服务器回复的可用消息,所以断开与服务端的连接");
                            connection.close();
                            cs.close();
                            ConnectionRegistry.getInstance().close(getId(),ConnectionRegistry.REMOTE_ID);
                        } else {
                            Log2.debug("[Socket],延迟时间到,检测到该链接正常可用");
                        }
                    } else {
                        Log2.debug("[Socket],延迟时间到,连接已被断开");
                    }
                }
            }, 500);
        }
    }

    @Override
    public void onFailed(String host, Exception e) {
        if (e instanceof ConnectException) {
            // Only a ConnectException whose message contains "Connection refused" leads to a node
            // reset and retry; other errors close and report.
            if (e.getMessage()!=null && e.getMessage().contains("Connection refused")) {
                final BaseConnection session = ConnectionRegistry.getInstance().getPairedSession(this.getId());
                // With no client left there is nothing to retry for, so the TCP node config is
                // reset and the remote entry closed.
                if (session == null) {
                    Log2.debug("[Socket],当前最优ip无法正常使用,且与客户端间的连接已断开,所以重置最优IP");
                    ConnectionManager.getInstance().resetConfig(ProtocolType.TCP);
                    ConnectionRegistry.getInstance().close(this.getId(),ConnectionRegistry.REMOTE_ID);
                } else {
                    Log2.debug("[Socket],当前最优ip无法正常使用,重新获取最优ip");
                    e.printStackTrace();
                    // Resets the node config for the client's protocol, then asks
                    // ConnectionManager for a node again.
                    ConnectionManager.getInstance().resetConfig(session.getProtocolType());
                    ConnectionManager.getInstance().connect(session.getProtocolType(), new IpCallback() {
                        @Override
                        public void onFailure() {
                            // The refused connection is still paired here, so this close also
                            // closes the client session.
                            ConnectionRegistry.getInstance().close(getId(),ConnectionRegistry.REMOTE_ID);
                        }

                        @Override
                        public void onSuccess(IpDetail ip) {
                            TcpConnection connection = new TcpConnection(ip.getIp(), session.getTargetPort(), ip.getInPort(), ip.getInPort(), ip.getBPort());
                            connection.setMessageListener(new RemoteMessageSession(connection.getId()));
                            connection.setCloseListener(new RemoteCloseSession(connection.getId()));
                            connection.setConnectListener(new ServerLinkSession(connection.getId()));
                            // The refused connection leaves the registry.
                            ConnectionRegistry.getInstance().unpair(getId(), ConnectionRegistry.REMOTE_ID);
                            // The pair was removed just before, so this close shuts only the
                            // refused connection and leaves the client session open for the new
                            // pair.
                            ConnectionRegistry.getInstance().close(getId(), ConnectionRegistry.REMOTE_ID);
                            ConnectionRegistry.getInstance().putConnection(connection.getId(), connection);
                            // Pairing under the client session id lets every listener of the new
                            // connection find the same client.
                            ConnectionRegistry.getInstance().pair(session.getId(), connection.getId());
                            connection.connect();
                        }
                    });
                }
            } else {
                // A ConnectException without "Connection refused" closes the link and hands
                // reporting to IpReporter.
                ConnectionRegistry.getInstance().close(this.getId(),ConnectionRegistry.REMOTE_ID);
                IpReporter.getInstance().report();
            }
        } else {
            ConnectionRegistry.getInstance().close(this.getId(),ConnectionRegistry.REMOTE_ID);
            IpReporter.getInstance().report();
        }
    }
}
