/*
 * Singleton holding the local listening servers, with one map per protocol from port number to
 * BaseServer. A further map links each local port to the id of the client session bound there.
 * openTcpPorts and openPorts create the maps lazily and add a server for each port that has none
 * yet. getPort and getPorts read those maps, so the open call for that protocol must run first.
 * bindSession and removeSession keep the port-to-session map in step with client sessions;
 * ConnectionRegistry.close calls removeSession.
 */
package com.a00123.javasocket.connection;

import com.a00123.javasocket.GYSocket;
import com.a00123.javasocket.core.log.Log2;
import com.a00123.javasocket.access.ProtocolType;
import com.a00123.javasocket.connection2.BaseConnection;
import com.a00123.javasocket.connection2.BaseServer;
import com.a00123.javasocket.connection2.LocalClientConnection;
import com.a00123.javasocket.connection2.LocalServer;
import com.a00123.javasocket.connection2.TcpPort;

import java.util.HashMap;
import java.util.Map;

public class PortManager {

    private static PortManager INSTANCE = new PortManager();

    private PortManager() {
    }

    public static PortManager getInstance() {
        return INSTANCE;
    }

    // -----------------------------------------------------------

    private Map<Integer, BaseServer> tcpPorts;
    /**
     * This map and tcpPorts stay null until the first open call for their protocol.
     */
    private Map<Integer, BaseServer> udpPorts;
    private HashMap<Integer, Long> sessionIdByPort = new HashMap<>();


    public BaseServer getPort(int protocol, int port) {
        // Any protocol that ProtocolType.isTCP rejects is looked up in the UDP map.
        return ProtocolType.isTCP(protocol) ? this.tcpPorts.get(port) : this.udpPorts.get(port);
    }

    public Map<Integer, BaseServer> getPorts(int protocol) {
        return ProtocolType.isTCP(protocol) ? this.tcpPorts : this.udpPorts;
    }

    public void bindSession(int port, Long id) {
        this.sessionIdByPort.put(port, id);
    }

    public void removeSession(BaseConnection session) {
        // The cast needs a LocalClientConnection; ConnectionRegistry.close checks the type before
        // calling.
        int port = ((LocalClientConnection) session).getPort();
        this.sessionIdByPort.remove(port);
    }


    public void openTcpPorts(int[] ports) {
        Log2.debug("[Socket],客户端设置端口");
        if (tcpPorts == null)
            tcpPorts = new HashMap<Integer, BaseServer>();
        for (int port : ports) {
            // A port already present keeps its existing server, so repeated or duplicate ports
            // create nothing new.
            if (tcpPorts.get(port) == null) {
                TcpPort tcpPort = new TcpPort(port);
                tcpPorts.put(port, tcpPort);
            }
        }
    }

    public void openPorts(int[] ports, int protocolType) {
        // A protocol that is neither TCP nor UDP reports code 3002 and opens no port.
        if (!ProtocolType.isTCP(protocolType) && !ProtocolType.isUDP(protocolType))
            GYSocket.runFaildCallBack(3002);
        else {
            Log2.debug("[Socket],客户端设置端口");
            // Creates only the map for the chosen protocol, and only while that map is still null.
            if (ProtocolType.isTCP(protocolType) ? (tcpPorts == null) : (udpPorts == null)) {
                if (ProtocolType.isTCP(protocolType))
                    tcpPorts = new HashMap<Integer, BaseServer>();
                else
                    udpPorts = new HashMap<Integer, BaseServer>();
            }

            for (int port : ports) {
                if (ProtocolType.isTCP(protocolType)) {
                    if (tcpPorts.get(port) == null) {
                        TcpPort tcpPort = new TcpPort(port);
                        tcpPorts.put(port, tcpPort);
                    }
                } else {
                    if (udpPorts.get(port) == null) {
                        // UDP ports are served by LocalServer and TCP ports by TcpPort.
                        LocalServer udpPort = new LocalServer(port);
                        udpPorts.put(port, udpPort);
                    }
                }
            }
        }
    }

    public Long getSessionId(int localPort) {
        return this.sessionIdByPort.get(localPort);
    }
}
