/*
 * Session listener keyed by the client session id, which getClientId returns unchanged.
 */
package com.a00123.javasocket.connection.session;

/**
 * Listener of a client session. getClientId() is the client session id.
 */
public class Session extends BaseSession {
    public Session(Long id) {
        super(id);
    }

    public Long getClientId() {
        return getId();
    }
}
