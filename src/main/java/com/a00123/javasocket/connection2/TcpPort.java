/*
 * Listens on a local TCP port from construction and turns each accepted socket into a
 * ClientConnection whose callbacks carry its session id. When the client side ends, the registry
 * closes it by client id. If the listener ends with an error, GYSocket receives failure code 3001.
 */
package com.a00123.javasocket.connection2;

import com.a00123.javasocket.GYSocket;
import com.a00123.javasocket.connection.ConnectionRegistry;
import com.a00123.javasocket.connection.session.ClientLinkSession;
import com.a00123.javasocket.connection.session.ClientMessageSession;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncServerSocket;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.ListenCallback;

/**
 * 本地TCP端口：每个接入的游戏客户端成为一个 ClientConnection
 */
public class TcpPort extends BaseServer {

    private AsyncServerSocket server;

    public TcpPort(int port) {
        super(port);
        // Listening starts here, so a TcpPort is live as soon as it is built; the super
        // constructor sets port first.
        start();
    }

    private ClientConnection createConnection(AsyncSocket socket) {
        // The returned connection is not stored in TcpPort, and onAccepted ignores it; after
        // attach, only the registry and the callbacks refer to it.
        final ClientConnection ret = new ClientConnection(port);
        ret.setLinkCallback(new ClientLinkSession(ret.getSessionId()));
        ret.setMessageCallback(new ClientMessageSession(ret.getSessionId()));
        // 客户端断开时经注册表关闭两端
        ret.setReceiveCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                ConnectionRegistry.getInstance().close(ret.getSessionId(), ConnectionRegistry.CLIENT_ID);
            }
        });
        // attach 注册该连接并触发连接事件
        ret.attach(socket);
        return ret;
    }

    @Override
    void start() {
        server = AsyncServer.getDefault().listen(null, port, new ListenCallback() {
            @Override
            public void onAccepted(AsyncSocket socket) {
                createConnection(socket);
            }

            @Override
            public void onListening(AsyncServerSocket socket) {
            }

            @Override
            public void onCompleted(Exception ex) {
                // A null exception means a normal end and is not reported.
                if (ex != null) {
                    GYSocket.runFaildCallBack(3001);
                }
            }
        });
    }

    @Override
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }
}
