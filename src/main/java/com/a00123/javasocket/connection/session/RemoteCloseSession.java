/*
 * Bridges a remote connection's end event to the registry, so that when the node side ends, the
 * pair is closed by the remote id.
 */
package com.a00123.javasocket.connection.session;

import com.a00123.javasocket.connection.ConnectionRegistry;
import com.a00123.javasocket.core.log.Log2;
import com.koushikdutta.async.callback.CompletedCallback;

/**
 * Close listener for a remote connection. getId() is the remote connection id: when the node
 * closes, its paired client is closed too.
 */
public class RemoteCloseSession extends BaseSession implements CompletedCallback {

    public RemoteCloseSession(Long id) {
        super(id);
    }

    @Override
    public void onCompleted(Exception ex) {
        Log2.debug("[Socket],远程服务器断开了连接,id=" + getId());
        // REMOTE_ID tells the registry that getId() is a remote id, not a client session id.
        ConnectionRegistry.getInstance().close(getId(), ConnectionRegistry.REMOTE_ID);
    }
}
