/*
 * Singleton that tracks both halves of each link. Local client sessions (BaseConnection) and
 * remote connections (Connection) sit in separate maps, each keyed by its own Long id. A symmetric
 * pairing map links a session id to its remote connection id. The session classes find a partner
 * through the getPaired methods and tear a link down through close, passing CLIENT_ID or REMOTE_ID
 * to say which map the given id belongs to.
 */
package com.a00123.javasocket.connection;

import com.a00123.javasocket.core.connection.link.remote.Connection;
import com.a00123.javasocket.connection2.BaseConnection;
import com.a00123.javasocket.connection2.LocalClientConnection;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ConnectionRegistry {
    /**
     * close only compares idType with REMOTE_ID, so any other value is treated as a client session
     * id.
     */
    public static final int CLIENT_ID = 1;
    public static final int REMOTE_ID = 2;

    private static ConnectionRegistry INSTANCE = new ConnectionRegistry();

    public static ConnectionRegistry getInstance() {
        return INSTANCE;
    }

    private ConnectionRegistry() {
    }

    // ---------------------------------------------------------------

    private Map<Long, BaseConnection> sessions = new HashMap<>();
    private Map<Long, Connection> connections = new HashMap<>();
    /**
     * Symmetric: pair writes both directions, so either id finds the other.
     */
    private HashMap<Long, Long> pairedIds = new HashMap<>();
    private HashMap<Integer, Long> idByPort = new HashMap<>();

    public BaseConnection getSession(Long id) {
        return sessions.get(id);
    }

    // idType 为 REMOTE_ID 时 id 是远程连接的 id，否则是客户端连接的 id
    public void close(Long id, int idType) {
        Connection connection;
        // The partner id is read before anything is removed. If the id has no partner, only the
        // side named by idType is closed.
        Long pairedId = pairedIds.get(id);
        if (idType == REMOTE_ID)
            connection = connections.get(id);
        else // idType == CLIENT_ID
            connection = (pairedId == null ? null : connections.get(pairedId));
        BaseConnection session;
        if (idType == REMOTE_ID)
            session = (pairedId == null ? null : sessions.get(pairedId));
        else // idType == CLIENT_ID
            session = sessions.get(id);

        if (connection != null) {
            connection.close();
            // The entry is removed by the object's own id rather than the argument. With
            // CLIENT_ID, the argument is the session id, not the connection id.
            this.connections.remove(connection.getId());
        }
        if (session != null) {
            session.close();
            this.sessions.remove(session.getId());
            // PortManager.removeSession casts to LocalClientConnection, so this type check keeps
            // that cast from failing for other session types.
            if (session instanceof LocalClientConnection) {
                PortManager.getInstance().removeSession(session);
            }
        }
        // Both directions of the pairing are dropped. When pairedId is null, remove(null) on a
        // HashMap changes nothing.
        this.pairedIds.remove(id);
        this.pairedIds.remove(pairedId);
    }

    public void putConnection(Long id, BaseConnection connection) {
        this.sessions.put(id, connection);
    }

    public void putConnection(Long id, Connection connection) {
        this.connections.put(id, connection);
    }

    /**
     * If either id is already paired, its entry is overwritten, but the former partner's entry
     * pointing back stays until it is removed. ServerLinkSession therefore calls unpair before
     * re-pairing.
     */
    public void pair(Long id, Long pairedId) {
        this.pairedIds.put(id, pairedId);
        this.pairedIds.put(pairedId, id);
    }

    public Connection getConnection(Long id) {
        return this.connections.get(id);
    }

    public Collection<Connection> getConnections() {
        // Returns the live values view of the HashMap, so later puts and removals show through it.
        return connections.values();
    }

    public void unpair(Long id, int idType) {
        // Removes both directions without closing either side; an id with no partner leaves the
        // map unchanged.
        Long pairedId = this.pairedIds.get(id);
        this.pairedIds.remove(id);
        this.pairedIds.remove(pairedId);
    }

    public Long getPairedId(Long id) {
        return this.pairedIds.get(id);
    }

    public Connection getPairedConnection(Long id) {
        Long pairedId = this.pairedIds.get(id);
        return pairedId == null ? null : this.connections.get(pairedId);
    }

    public BaseConnection getPairedSession(Long id) {
        Long pairedId = this.pairedIds.get(id);
        return pairedId == null ? null : this.sessions.get(pairedId);
    }
}
