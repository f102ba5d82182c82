package com.a00123.javasocket.connection2;

import com.a.a.ah;
import com.a.a.j;
import com.a.a.n;
import com.a.a.p;
import com.a00123.javasocket.callback.MessageCallback;
import com.a00123.javasocket.connection.ConnectionRegistry;
import com.a00123.javasocket.core.log.Log2;

/**
 * Connection built around a j socket passed to attach. Callbacks set before attach are only
 * stored, and attach hooks them onto the socket.
 */
public class ClientConnection extends BaseConnection {
    private j socket;

    private com.a.a.a.a sendCallback;
    private com.a.a.a.a receiveCallback;

    public ClientConnection(int port) {
        super(port);
    }

    @Override
    public void close() {
        // release() runs whether or not socket.n() is true.
        if (socket.n()) {
            socket.h();
        }
        release();
    }

    /**
     * Before attach this only stores the callback. After attach it is also set on the live socket.
     */
    public void setSendCallback(com.a.a.a.a sendCallback) {
        this.sendCallback = sendCallback;
        if (null != socket) {
            socket.b(getSendCallback());
        }
    }

    /**
     * 绑定端的socket，注册当前连接并挂上已设置的回调
     */
    public void attach(j socket) {
        this.socket = socket;
        // The connection is registered and every listener is hooked before onConnected fires, so
        // the link callback sees a fully wired connection.
        ConnectionRegistry.getInstance().putConnection(getSessionId(), this);
        if (null != getMessageCallback()) {
            socket.a(new com.a.a.a.d() {
                @Override
                public void a(p socket, n message) {
                    // The callback is read again on each message, so delivery follows the current
                    // callback rather than the one seen at attach.
                    if (null != getMessageCallback()) {
                        getMessageCallback().onMessage(message.b());
                    }
                }
            });
        }
        if (null != getReceiveCallback()) {
            socket.a(getReceiveCallback());
        }
        if (null != getSendCallback()) {
            socket.b(getSendCallback());
        }
        if (getLinkCallback() != null) {
            getLinkCallback().onConnected();
        }
    }

    @Override
    protected void setMessageCallback(MessageCallback bizCallback) {
        super.setMessageCallback(bizCallback);
        if (socket != null) {
            socket.a(new com.a.a.a.d() {
                @Override
                public void a(p socket, n message) {
                    if (getMessageCallback() != null) {
                        getMessageCallback().onMessage(message.b());
                    }
                }
            });
        }
    }

    @Override
    public void send(final byte[] msg) {
        if (null != socket) {
            ah.a(socket, msg, new com.a.a.a.a() {
                @Override
                public void a(Exception e) {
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

    /**
     * Before attach this only stores the callback. After attach it is also set on the live socket.
     */
    public void setReceiveCallback(com.a.a.a.a receiveCallback) {
        this.receiveCallback = receiveCallback;
        if (null != socket) {
            socket.a(getReceiveCallback());
        }

    }

    @Override
    public boolean isConnected() {
        return socket.n();
    }

    @Override
    protected long getExpireTime() {
        // Example: with port 0 this gives now + 10^13 ms.
        return System.currentTimeMillis() + (getListenPort() * 10 + 1) * 10000000000000L;
    }

    @Override
    public int getType() {
        return 0;
    }

    public com.a.a.a.a getSendCallback() {
        return sendCallback;
    }

    public com.a.a.a.a getReceiveCallback() {
        return receiveCallback;
    }
}
