package com.a00123.javasocket.packet;

import com.a.a.ah;
import com.a.a.j;
import com.a00123.javasocket.callback.ByteCallback;
import com.a00123.javasocket.callback.ClientConnectedListener;
import com.a00123.javasocket.common.log.Log2;

public abstract class BaseSender {

    protected j connection;
    private com.a.a.a.a sendCallback;
    private com.a.a.a.a errorCallback;
    private ClientConnectedListener stateListener;
    private ByteCallback dataListener;

    protected int clientPort;

    public BaseSender(int clientPort) {
        this.clientPort = clientPort;
    }

    public BaseSender setDataListener(ByteCallback dataListener) {
        this.dataListener = dataListener;
        return this;
    }

    public BaseSender send(final byte[] data) {
        if (connection != null) {
            ah.a(connection, data, new com.a.a.a.a() {
                @Override
                public void a(Exception ex) {
                    if (ex != null) {
                        Log2.error("发送到远程服务器消息失败,客户端端口=" + clientPort + ",消息=" + data.toString() + ",ex=" + ex);
                    }
                }
            });
        }
        return this;
    }

    public void setSendCallback(com.a.a.a.a sendCallback) {
        this.sendCallback = sendCallback;
    }

    protected void setConnection(j connection) {
        this.connection = connection;
    }

    public void setStateListener(ClientConnectedListener stateListener) {
        this.stateListener = stateListener;
    }

    public void setErrorCallback(com.a.a.a.a errorCallback) {
        this.errorCallback = errorCallback;
    }

    public abstract void process();

    public int getClientPort() {
        return clientPort;
    }

    protected ByteCallback getDataListener() {
        return dataListener;
    }

    public j getConnection() {
        return connection;
    }

    public void disconnect() {
        if (connection != null && connection.n()) {
            connection.h();
        }
    }

    public boolean isConnected() {
        return connection.n();
    }

    public com.a.a.a.a getSendCallback() {
        return sendCallback;
    }

    public com.a.a.a.a getErrorCallback() {
        return errorCallback;
    }

    public ClientConnectedListener getStateListener() {
        return stateListener;
    }
}
