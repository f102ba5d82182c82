/*
 * Same behaviour as IpTcpConnectResult; only the type differs.
 */
package com.a00123.javasocket.core.ip.connect;

/**
 * 到IP列表服务器的TCP连接，之后用它请求IP列表
 */
public class HostConnectResult extends IpTcpConnectResult {
    public HostConnectResult(String host, int port) {
        super(host, port);
    }
}
