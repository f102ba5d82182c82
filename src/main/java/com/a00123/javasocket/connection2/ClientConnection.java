/*
 * Wraps one accepted AsyncSocket as a TCP connection, where callbacks may be set before or after
 * attach and whichever step comes second hooks them onto the socket. attach stores the socket,
 * registers the connection under its session id in ConnectionRegistry, wires the data, end and
 * closed callbacks, then fires the link callback's onClientConnected. Incoming bytes reach the
 * message callback as one array per delivery. send writes through the socket and only logs the
 * outcome.
 */
package com.a00123.javasocket.connection2;

import com.a00123.javasocket.access.ProtocolType;
import com.a00123.javasocket.callback.MessageCallback;
import com.a00123.javasocket.connection.ConnectionRegistry;
import com.a00123.javasocket.core.log.Log2;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.Util;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;

/**
 * Connection built around an AsyncSocket passed to attach. Callbacks set before attach are only
 * stored, and attach hooks them onto the socket.
 */
public class ClientConnection extends BaseConnection {
    /**
     * Null until attach. send logs and drops the message while it is null, but close and
     * isConnected call it directly, so both need attach to have run first.
     */
    private AsyncSocket socket;

    /**
     * Hooked as the socket's closed callback, not as a write-completion callback; send reports
     * completion through its own logging callback.
     */
    private CompletedCallback sendCallback;
    /**
     * Hooked as the socket's end callback.
     */
    private CompletedCallback receiveCallback;

    public ClientConnection(int port) {
        super(port);
    }

    @Override
    public void close() {
        // release() runs whether or not socket.isOpen() is true.
        if (socket.isOpen()) {
            socket.close();
        }
        release();
    }

    public void setSendCallback(CompletedCallback sendCallback) {
        this.sendCallback = sendCallback;
        if (null != socket) {
            socket.setClosedCallback(getSendCallback());
        }
    }

    /**
     * 绑定端的socket，注册当前连接并挂上已设置的回调
     */
    public void attach(AsyncSocket socket) {
        this.socket = socket;
        // Registered before any callback is hooked, so the connection can already be found by
        // session id when onClientConnected runs.
        ConnectionRegistry.getInstance().putConnection(getSessionId(), this);
        if (null != getMessageCallback()) {
            // Installed only when a message callback already exists; otherwise setMessageCallback
            // installs it later. The callback is read again on every delivery, so replacing it
            // takes effect without rehooking.
            socket.setDataCallback(new DataCallback() {
                @Override
                public void onDataAvailable(DataEmitter socket, ByteBufferList message) {
                    if (null != getMessageCallback()) {
                        getMessageCallback().onMessage(message.getAllByteArray());
                    }
                }
            });
        }
        if (null != getReceiveCallback()) {
            socket.setEndCallback(getReceiveCallback());
        }
        if (null != getSendCallback()) {
            socket.setClosedCallback(getSendCallback());
        }
        if (getLinkCallback() != null) {
            // Fires last, after every stored callback is on the socket.
            getLinkCallback().onClientConnected();
        }
    }

    @Override
    protected void setMessageCallback(MessageCallback bizCallback) {
        super.setMessageCallback(bizCallback);
        if (socket != null) {
            // Replaces any data callback set by attach; before attach the callback is only stored
            // in the base class.
            socket.setDataCallback(new DataCallback() {
                @Override
                public void onDataAvailable(DataEmitter socket, ByteBufferList message) {
                    if (getMessageCallback() != null) {
                        getMessageCallback().onMessage(message.getAllByteArray());
                    }
                }
            });
        }
    }

    @Override
    public void send(final byte[] msg) {
        if (null != socket) {
            // writeAll reports once through the callback, with e null on success; both outcomes
            // are only logged, and nothing is retried or passed back to the caller.
            Util.writeAll(socket, msg, new CompletedCallback() {
                @Override
                public void onCompleted(Exception e) {
                    if (e == null) {
                        Log2.debug("[Socket],发送给客户端消息成功,端口=" + getListenPort() + ",消息=" + new String(msg) + ",长度为=" + msg.length);
                    } else {
                        Log2.debug("[Socket],发送给客户端消息失败,端口=" + getListenPort() + ",消息=" + new String(msg) + ",ex=" + e);
                    }
                }
            });
        } else {
            Log2.debug("[Socket],客户端还未连接上SDK,消息忽略" + msg.toString() + ",长度为=" + msg.length);
        }
    }

    public void setReceiveCallback(CompletedCallback receiveCallback) {
        this.receiveCallback = receiveCallback;
        if (null != socket) {
            socket.setEndCallback(getReceiveCallback());
        }

    }

    @Override
    public boolean isConnected() {
        return socket.isOpen();
    }

    @Override
    protected long getExpireTime() {
        // Example: listen port 1 gives now plus 11 * 10^13 ms, and at port 65535 the offset is
        // about 6.55 * 10^18, still inside the long range.
        return System.currentTimeMillis() + (getListenPort() * 10 + 1) * 10000000000000L;
    }

    @Override
    public int getType() {
        return ProtocolType.TCP;
    }

    public CompletedCallback getSendCallback() {
        return sendCallback;
    }

    public CompletedCallback getReceiveCallback() {
        return receiveCallback;
    }
}
