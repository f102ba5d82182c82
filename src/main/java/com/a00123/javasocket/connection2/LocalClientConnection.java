/*
 * Stands for one UDP peer of a LocalServer and keeps only that peer's address. Sending and closing
 * both look up the LocalServer that PortManager holds under UDP and this connection's listen port.
 * Incoming datagrams reach its message callback through the server.
 */
package com.a00123.javasocket.connection2;

import com.a00123.javasocket.access.ProtocolType;
import com.a00123.javasocket.connection.PortManager;
import com.a00123.javasocket.core.log.Log2;

import java.net.InetSocketAddress;

/**
 * Represents one peer address on a LocalServer. It holds no socket, and sends go through the
 * server that PortManager keeps under UDP and this listen port.
 */
public class LocalClientConnection extends BaseConnection {
    InetSocketAddress localAddress;

    public LocalClientConnection(InetSocketAddress localAddress, int port) {
        super(port);
        this.localAddress = localAddress;
    }

    @Override
    public void close() {
        // release runs before the server lookup, so it happens even when the lookup finds no
        // LocalServer.
        release();
        BaseServer server = PortManager.getInstance().getPort(ProtocolType.UDP, getListenPort());
        if (null != server && server instanceof LocalServer) {
            LocalServer localServer = (LocalServer) server;
            localServer.stop();
        } else {
            Log2.debug("[Socket]欲kill本地SocketServer,本地SocketServer不存在或出现异常");
        }
    }

    @Override
    public void send(byte[] msg) {
        BaseServer server = PortManager.getInstance().getPort(ProtocolType.UDP, getListenPort());
        if (null != server && server instanceof LocalServer) {
            LocalServer localServer = (LocalServer) server;
            localServer.send(localAddress, msg);
        } else {
            Log2.debug("[Socket]向客户端发送消息失败,本地Socket不存在或出现异常");
        }
    }

    @Override
    public boolean isConnected() {
        // Always true, since there is no socket of its own to check.
        return true;
    }

    protected void onReceive(byte[] bytes) {
        if (null != getMessageCallback()) {
            getMessageCallback().onMessage(bytes);
        }
    }

    @Override
    protected long getExpireTime() {
        return System.currentTimeMillis() + (getListenPort() * 10 + 1) * 10000000000000L;
    }

    @Override
    public int getType() {
        return ProtocolType.UDP;
    }

    /**
     * The peer's source port, which PortManager maps to this session; it differs from
     * getListenPort, the server's port.
     */
    public int getPort() {
        return localAddress.getPort();
    }
}
