/*
 * Mutable record of the chosen node's address and three ports, filled through setters; unset ports
 * read as 0 and an unset ip as null.
 */
package com.a00123.javasocket.ip.model;

/**
 * 当前选用的节点：ip、连接所用端口(inPort)、RPort(outPort)与BPort
 */
public class ConnectionConfig {
    private String ip;
    private int inPort;
    private int outPort;
    private int bPort;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getInPort() {
        return inPort;
    }

    public void setInPort(int inPort) {
        this.inPort = inPort;
    }

    public int getOutPort() {
        return outPort;
    }

    public void setOutPort(int outPort) {
        this.outPort = outPort;
    }

    public int getBPort() {
        return bPort;
    }

    public void setBPort(int bPort) {
        this.bPort = bPort;
    }

    public IpDetail getNode() {
        // Builds a new IpDetail on each call; the ports go in the order outPort, bPort, inPort,
        // after three zeros.
        return new IpDetail(0, 0, 0, outPort, bPort, inPort, ip);
    }
}
