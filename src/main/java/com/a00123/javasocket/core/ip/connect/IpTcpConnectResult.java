/*
 * TCP probe that dials the given port, passing it as all three node ports and 0 as the target
 * port.
 */
package com.a00123.javasocket.core.ip.connect;

import com.a00123.javasocket.core.connection.link.remote.TcpConnection;

/**
 * 以TCP探测一个节点端口
 */
public class IpTcpConnectResult extends ConnectResult {
    public IpTcpConnectResult(String host, int port) {
        super(host, port, new TcpConnection(host, 0, port, port, port));
    }
}
