/*
 * Holds the game id and the TCP and HTTP addresses passed in at construction; there are only
 * getters, so the values set then stay unchanged.
 */
package com.a00123.javasocket.access;

/**
 * 旧版初始化参数：游戏号、TCP域名与HTTP域名
 */
public class SocketConfig {
    private Integer mGameID;
    private String mTcpUrl;
    private String mHttpUrl;

    public SocketConfig(Integer gameID, String tcpUrl, String httpUrl) {
        this.mGameID = gameID;
        this.mTcpUrl = tcpUrl;
        this.mHttpUrl = httpUrl;
    }

    public Integer getmGameID() {
        return mGameID;
    }

    public String getmTcpUrl() {
        return mTcpUrl;
    }

    public String getmHttpUrl() {
        return mHttpUrl;
    }
}
