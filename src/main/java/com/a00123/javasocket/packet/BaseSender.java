/*
 * Holds one asynchronous socket connection and the callbacks around it, so subclasses share one
 * way to write bytes and to check or close the link. A subclass implements process() and supplies
 * the socket through setConnection. Until then, send() and disconnect() do nothing and
 * isConnected() is false. Listeners are only stored here and handed out through getters.
 */
package com.a00123.javasocket.packet;

import com.a00123.javasocket.callback.ByteCallback;
import com.a00123.javasocket.callback.ClientConnectedListener;
import com.a00123.javasocket.core.log.Log2;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.Util;
import com.koushikdutta.async.callback.CompletedCallback;

public abstract class BaseSender {

    /**
     * Null until setConnection is called; every method here that touches it checks for null first.
     */
    protected AsyncSocket connection;
    private CompletedCallback sendCallback;
    private CompletedCallback errorCallback;
    private ClientConnectedListener stateListener;
    private ByteCallback dataListener;

    protected int clientPort;

    public BaseSender(int clientPort) {
        this.clientPort = clientPort;
    }

    /**
     * Returns this so calls can be chained with send.
     */
    public BaseSender setDataListener(ByteCallback dataListener) {
        this.dataListener = dataListener;
        return this;
    }

    /**
     * Queues the whole array on the socket through Util.writeAll and returns at once. The outcome
     * arrives later in the anonymous callback, where a failure is only logged together with
     * clientPort. With no connection yet, the data is dropped without any report.
     */
    public BaseSender send(final byte[] data) {
        if (connection != null) {
            Util.writeAll(connection, data, new CompletedCallback() {
                @Override
                public void onCompleted(Exception ex) {
                    if (ex != null) {
                        Log2.error("发送到远程服务器消息失败,客户端端口=" + clientPort + ",消息=" + data.toString() + ",ex=" + ex);
                    }
                }
            });
        }
        return this;
    }

    public void setSendCallback(CompletedCallback sendCallback) {
        this.sendCallback = sendCallback;
    }

    /**
     * Protected, so only subclasses or classes in this package can install the socket that send,
     * disconnect and isConnected use.
     */
    protected void setConnection(AsyncSocket connection) {
        this.connection = connection;
    }

    public void setStateListener(ClientConnectedListener stateListener) {
        this.stateListener = stateListener;
    }

    public void setErrorCallback(CompletedCallback errorCallback) {
        this.errorCallback = errorCallback;
    }

    public abstract void process();

    public int getClientPort() {
        return clientPort;
    }

    protected ByteCallback getDataListener() {
        return dataListener;
    }

    public AsyncSocket getConnection() {
        return connection;
    }

    /**
     * Skips closing when there is no socket or it is already closed, so a second call does
     * nothing.
     */
    public void disconnect() {
        if (connection != null && connection.isOpen()) {
            connection.close();
        }
    }

    public boolean isConnected() {
        return connection != null && connection.isOpen();
    }

    public CompletedCallback getSendCallback() {
        return sendCallback;
    }

    public CompletedCallback getErrorCallback() {
        return errorCallback;
    }

    public ClientConnectedListener getStateListener() {
        return stateListener;
    }
}
