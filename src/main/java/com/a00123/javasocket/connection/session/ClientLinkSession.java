/*
 * Reacts to a local client connecting by choosing a remote node and opening a paired remote
 * connection. onClientConnected asks ConnectionManager for a node for the session's protocol. If
 * that fails or gives a null result, the client side is closed. Otherwise createConnection builds
 * a TCP or UDP Connection to the node and sets its listeners, each keyed by the connection's own
 * id. It then registers the connection and pairs it with the client id before connecting.
 */
package com.a00123.javasocket.connection.session;

import com.a00123.javasocket.core.log.Log2;
import com.a00123.javasocket.access.ProtocolType;
import com.a00123.javasocket.callback.ClientConnectedListener;
import com.a00123.javasocket.callback.IpCallback;
import com.a00123.javasocket.connection.ConnectionRegistry;
import com.a00123.javasocket.core.connection.link.remote.Connection;
import com.a00123.javasocket.core.connection.link.remote.TcpConnection;
import com.a00123.javasocket.core.connection.link.remote.UdpConnection;
import com.a00123.javasocket.connection2.BaseConnection;
import com.a00123.javasocket.ip.model.ConnectionConfig;
import com.a00123.javasocket.ip.model.IpDetail;
import com.a00123.javasocket.core.ip.ConnectionManager;

/**
 * getClientId() is the client session id, so registry closes here use CLIENT_ID.
 */
public class ClientLinkSession extends Session implements ClientConnectedListener{

    public ClientLinkSession(Long id) {
        super(id);
    }

    private void closeClient() {
        ConnectionRegistry.getInstance().close(this.getClientId(),ConnectionRegistry.CLIENT_ID);
    }

    @Override
    public void onClientConnected() {
        Log2.debug("[Socket],客户端连接上了SDK,id=" + getClientId());
        // The session must already be registered under the client id; it is read here only for its
        // protocol.
        BaseConnection cs = ConnectionRegistry.getInstance().getSession(getClientId());
        ConnectionManager.getInstance().connect(cs.getProtocolType(), new IpCallback() {
            @Override
            public void onFailure() {
                closeClient();
            }

            @Override
            public void onSuccess(IpDetail ipdetail) {
                if (ipdetail == null) {
                    closeClient();
                } else {
                    createConnection();
                }
            }
        });
    }

    public void createConnection() {
        BaseConnection cs = ConnectionRegistry.getInstance().getSession(getClientId());
        // The client may have gone while the node lookup ran; closing under the client id then
        // clears any leftover entries.
        if (cs == null) {
            Log2.debug("由于客户端连接已被端口,所以清理残余");
            closeClient();
        } else {
            int port = cs.getTargetPort();
            // Host and ports come from ConnectionManager's config for this protocol, while the
            // target port comes from the client session.
            ConnectionConfig config = ConnectionManager.getInstance().getConfig(cs.getProtocolType());
            Connection connection;
            if (ProtocolType.isTCP(cs.getProtocolType())) {
                connection = new TcpConnection(config.getIp(), port, config.getInPort(), config.getOutPort(), config.getBPort());
            } else {
                connection = new UdpConnection(config.getIp(), port, config.getInPort(), config.getOutPort(), config.getBPort());
            }
            connection.setConnectListener(new ServerLinkSession(connection.getId()));
            connection.setMessageListener(new RemoteMessageSession(connection.getId()));
            connection.setCloseListener(new RemoteCloseSession(connection.getId()));
            // Registering and pairing come before connect, so the listeners, which look up by
            // connection id, find both sides once callbacks fire.
            ConnectionRegistry.getInstance().putConnection(connection.getId(), connection);
            ConnectionRegistry.getInstance().pair(getClientId(), connection.getId());
            connection.connect();
        }
    }

}
