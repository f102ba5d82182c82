/*
 * Runs a UDP listener on all local interfaces at one port and turns each new sender into a
 * LocalClientConnection session. The constructor binds at once through start. Each datagram's
 * source port is looked up in PortManager, and an unknown port creates, registers and announces a
 * new session before its bytes go to that session's message callback. Replies go out through send,
 * addressed to the peer address the session keeps.
 */
package com.a00123.javasocket.connection2;

import com.a00123.javasocket.GYSocket;
import com.a00123.javasocket.util.NetUtils;
import com.a00123.javasocket.connection.ConnectionRegistry;
import com.a00123.javasocket.connection.PortManager;
import com.a00123.javasocket.connection.session.ClientLinkSession;
import com.a00123.javasocket.connection.session.ClientMessageSession;
import com.koushikdutta.async.AsyncDatagramSocket;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.DataCallback;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

public class LocalServer extends BaseServer {

    private AsyncDatagramSocket server;

    private InetSocketAddress address;

    public LocalServer(int port) {
        super(port);
        // Binds the wildcard address. If getByAddress throws, inetAddress stays null, and
        // InetSocketAddress treats a null address as the wildcard too.
        byte[] ips = NetUtils.ipToBytes("0.0.0.0");
        InetAddress inetAddress = null;
        try {
            inetAddress = InetAddress.getByAddress(ips);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        address = new InetSocketAddress(inetAddress, port);
        // Binding happens inside the constructor, so a failed bind surfaces as a RuntimeException
        // from new LocalServer.
        start();
    }

    private LocalClientConnection createConnection(InetSocketAddress fromAddress) {
        LocalClientConnection ret = new LocalClientConnection(fromAddress, port);
        ret.setLinkCallback(new ClientLinkSession(ret.getSessionId()));
        ret.setMessageCallback(new ClientMessageSession(ret.getSessionId()));
        ConnectionRegistry.getInstance().putConnection(ret.getSessionId(), ret);//注册
        // After this binding, later datagrams from the same source port map to this session
        // instead of creating another.
        PortManager.getInstance().bindSession(fromAddress.getPort(), ret.getSessionId());//给端口绑定当前会话
        // Announced only after registration, so the session can already be found when its link
        // callback runs.
        ret.getLinkCallback().onClientConnected(); //直接调用连接事件
        return ret;
    }

    @Override
    void start() {
        try {
            server = AsyncServer.getDefault().openDatagram(address, true);
            // openDatagram reports a failed bind only by handing back a closed socket
            if (server.getLocalPort() != port) {
                throw new IOException("UDP port " + port + " not bound");
            }
            server.setDataCallback(new DataCallback() {
                @Override
                public void onDataAvailable(DataEmitter socket, ByteBufferList message) {
                    byte[] buf = message.getAllByteArray();
                    InetSocketAddress fromAddress = server.getRemoteAddress();
                    BaseConnection session;
                    // Lookup uses the source port only. A known port reuses its registered
                    // session, and an unknown one creates a session first, so a peer's first
                    // datagram is delivered too.
                    Long sessionId = PortManager.getInstance().getSessionId(fromAddress.getPort());
                    if (sessionId == null) {
                        session = createConnection(fromAddress);
                    } else {
                        session = ConnectionRegistry.getInstance().getSession(sessionId);
                    }
                    if (session.getMessageCallback() != null) {
                        session.getMessageCallback().onMessage(buf);
                    }
                }
            });
            server.setEndCallback(getEndCallback());
            server.setClosedCallback(getClosedCallback());
        } catch (IOException e) {
            // Reports the failure through GYSocket before rethrowing, so the failure is signalled
            // there as well as by the exception from the constructor.
            GYSocket.runFaildCallBack(3001);
            throw new RuntimeException(e);
        }
    }

    public void send(InetSocketAddress fromAddress, byte[] bytes) {
        // Does nothing when the socket was never opened.
        if (null != server) {
            server.send(fromAddress, ByteBuffer.wrap(bytes));
        }
    }

    @Override
    public void stop() {

    }
}
