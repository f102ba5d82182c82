/*
 * Integer codes for the two port protocols, with checks that compare an int against them; any
 * other value fails both checks.
 */
package com.a00123.javasocket.access;

/**
 * 端口协议类型
 */
public class ProtocolType {
    public static final int TCP = 0;
    public static final int UDP = 1;

    private ProtocolType() {
    }

    public static boolean isTCP(int protocol) {
        return protocol == TCP;
    }

    public static boolean isUDP(int protocol) {
        return protocol == UDP;
    }
}
