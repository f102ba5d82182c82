/*
 * UDP variant of the same probe, with the port passed as every node port and 0 as the target port.
 */
package com.a00123.javasocket.core.ip.connect;

import com.a00123.javasocket.core.connection.link.remote.UdpConnection;

/**
 * 以UDP探测一个节点端口
 */
public class IpUdpConnectResult extends ConnectResult {
    public IpUdpConnectResult(String host, int port) {
        super(host, port, new UdpConnection(host, 0, port, port, port));
    }
}
