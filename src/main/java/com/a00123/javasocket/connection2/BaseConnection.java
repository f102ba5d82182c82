/*
 * Base of a client session. It takes an id from a process-wide counter and keeps the local port,
 * the link and message callbacks, and a queue of client messages held until the remote side can
 * take them. Subclasses supply the transport type, sending, closing and expiry, and release()
 * empties the queue.
 */
package com.a00123.javasocket.connection2;

import com.a00123.javasocket.callback.ClientConnectedListener;
import com.a00123.javasocket.callback.MessageCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 游戏客户端与SDK之间的一条连接（会话）。会话id与远程连接的id出自同一序列，互不重复
 */
public abstract class BaseConnection {
    /**
     * Starts at 0 and is incremented before use, so the first id is 1, the next 2, and so on
     * across all threads.
     */
    private static final AtomicLong ID_SEQUENCE = new AtomicLong();

    private final Long sessionId = nextId();
    private final int listenPort;
    private ClientConnectedListener linkCallback;
    private MessageCallback messageCallback;
    // 远程连接可用之前收到的客户端消息
    private final List<byte[]> queuedMessages = new CopyOnWriteArrayList<>();

    public BaseConnection(int port) {
        this.listenPort = port;
    }

    public static Long nextId() {
        return ID_SEQUENCE.incrementAndGet();
    }

    public Long getSessionId() {
        return sessionId;
    }

    public Long getId() {
        return sessionId;
    }

    public int getListenPort() {
        return listenPort;
    }

    /**
     * 客户端连接的本地端口，即节点要转发到的游戏端口
     */
    public int getTargetPort() {
        return listenPort;
    }

    public int getProtocolType() {
        return getType();
    }

    public abstract int getType();

    public abstract void close();

    public abstract void send(byte[] msg);

    public abstract boolean isConnected();

    protected abstract long getExpireTime();

    protected void release() {
        clearQueue();
    }

    public ClientConnectedListener getLinkCallback() {
        return linkCallback;
    }

    public void setLinkCallback(ClientConnectedListener linkCallback) {
        this.linkCallback = linkCallback;
    }

    protected MessageCallback getMessageCallback() {
        return messageCallback;
    }

    protected void setMessageCallback(MessageCallback messageCallback) {
        this.messageCallback = messageCallback;
    }

    public void enqueue(byte[] message) {
        queuedMessages.add(message);
    }

    public List<byte[]> getQueuedMessages() {
        return queuedMessages;
    }

    public void clearQueue() {
        queuedMessages.clear();
    }
}
