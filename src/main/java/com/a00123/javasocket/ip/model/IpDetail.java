/*
 * Holds one server node as parsed from a node list: its IP, three ports and three int attributes.
 * equals and hashCode both cover all seven fields, so two details are equal only when every field
 * matches. copy and clone build a new instance with the same values.
 */
package com.a00123.javasocket.ip.model;

public class IpDetail {
    //节点类型
    private int nodeType;

    private int curCon;

    private int useType;

    private int rPort;

    private int bPort;

    private int inPort;

    //节点ip
    private String ip;

    /**
     * Leaves ip null and every int at zero; the fields are filled through the setters afterwards.
     */
    public IpDetail() {

    }

    public IpDetail(int nodeType, int curCon, int useType, int rPort, int bPort, int inPort, String ip) {
        this.nodeType = nodeType;
        this.curCon = curCon;
        this.useType = useType;
        this.rPort = rPort;
        this.bPort = bPort;
        this.inPort = inPort;
        this.ip = ip;
    }

    public int getNodeType() {
        return nodeType;
    }

    public void setNodeType(int nodeType) {
        this.nodeType = nodeType;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getCurCon() {
        return curCon;
    }

    public void setCurCon(int curCon) {
        this.curCon = curCon;
    }

    public int getUseType() {
        return useType;
    }

    public void setUseType(int useType) {
        this.useType = useType;
    }

    @Override
    public Object clone() {
        return copy();
    }

    public int getRPort() {
        return rPort;
    }

    public void setRPort(int rPort) {
        this.rPort = rPort;
    }

    public int getBPort() {
        return bPort;
    }

    public void setBPort(int bPort) {
        this.bPort = bPort;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IpDetail ipDetail = (IpDetail) o;

        if (nodeType != ipDetail.nodeType) return false;
        if (curCon != ipDetail.curCon) return false;
        if (useType != ipDetail.useType) return false;
        if (rPort != ipDetail.rPort) return false;
        if (bPort != ipDetail.bPort) return false;
        if (inPort != ipDetail.inPort) return false;
        // The IP comparison treats two null IPs as equal and a null against a non-null IP as
        // unequal.
        return ip != null ? ip.equals(ipDetail.ip) : ipDetail.ip == null;

    }

    public String getIp() {
        return ip;
    }

    public void setInPort(int inPort) {
        this.inPort = inPort;
    }

    public int getInPort() {
        return inPort;
    }

    public IpDetail copy() {
        return new IpDetail(getNodeType(), getCurCon(), getUseType(),
                getRPort(), getBPort(), getInPort(), getIp());
    }

    @Override
    public int hashCode() {
        // Folds the fields in the same order that equals compares them, using 31 as the
        // multiplier, so equal objects always give equal hashes; a null ip adds 0.
        int result = nodeType;
        result = 31 * result + curCon;
        result = 31 * result + useType;
        result = 31 * result + rPort;
        result = 31 * result + bPort;
        result = 31 * result + inPort;
        result = 31 * result + (ip != null ? ip.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Puts every field into the string, with the IP in single quotes, for the log lines that
        // print a detail.
        return "IPDetail{" +
                "nodeType=" + nodeType +
                ", curCon=" + curCon +
                ", useType=" + useType +
                ", rPort=" + rPort +
                ", bPort=" + bPort +
                ", inPort=" + inPort +
                ", ip='" + ip + '\'' +
                '}';
    }
}
