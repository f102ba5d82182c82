/*
 * Base of a link from the SDK to a node: it fixes the host, the port to dial and an id, and
 * funnels transport events into three optional listeners. Subclasses implement connect, send and
 * close, call listen() with their socket, and then call onConnected() or onFailed(). The available
 * flag is set and read by others; nothing here changes it.
 */
package com.a00123.javasocket.core.connection.link.remote;

import com.a00123.javasocket.callback.ConnectListener;
import com.a00123.javasocket.callback.MessageCallback;
import com.a00123.javasocket.connection2.BaseConnection;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;

/**
 * SDK与节点服务器之间的一条连接。id 与客户端会话的 id 出自同一序列。
 * 连接到 inPort；targetPort 由登录包带给节点，outPort 与 bPort 是节点的另外两个端口，这里不用。
 * 监听器设好之后调用 connect() 才开始连接。
 */
public abstract class Connection {
    /**
     * Drawn at construction, so creating an object uses up an id even if it never connects.
     */
    private final Long id = BaseConnection.nextId();
    private final String host;
    private final int inPort;
    private volatile boolean available;
    private ConnectListener connectListener;
    private MessageCallback messageListener;
    private CompletedCallback closeListener;

    public Connection(String host, int targetPort, int inPort, int outPort, int bPort) {
        this.host = host;
        this.inPort = inPort;
    }

    public abstract void connect();

    public abstract void send(byte[] bytes);

    public abstract void close();

    public Long getId() {
        return id;
    }

    public String getHost() {
        return host;
    }

    public int getInPort() {
        return inPort;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public void setConnectListener(ConnectListener connectListener) {
        this.connectListener = connectListener;
    }

    public void setMessageListener(MessageCallback messageListener) {
        this.messageListener = messageListener;
    }

    public void setCloseListener(CompletedCallback closeListener) {
        this.closeListener = closeListener;
    }

    /**
     * 节点发来的数据交给消息监听器；节点断开（本端主动关闭时不回调）交给关闭监听器
     */
    protected void listen(DataEmitter socket) {
        // Each read is passed on as one array; over TCP a read need not match one message sent by
        // the node.
        socket.setDataCallback(new DataCallback() {
            @Override
            public void onDataAvailable(DataEmitter emitter, ByteBufferList bb) {
                if (messageListener != null) {
                    messageListener.onMessage(bb.getAllByteArray());
                }
            }
        });
        // The exception may be null on a clean end; it is passed on as is.
        socket.setEndCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (closeListener != null) {
                    closeListener.onCompleted(ex);
                }
            }
        });
    }

    /**
     * Both hooks do nothing when no connect listener is set, so a listener set after the event
     * misses it.
     */
    protected void onConnected() {
        if (connectListener != null) {
            connectListener.onConnected(host);
        }
    }

    protected void onFailed(Exception ex) {
        if (connectListener != null) {
            connectListener.onFailed(host, ex);
        }
    }

}
