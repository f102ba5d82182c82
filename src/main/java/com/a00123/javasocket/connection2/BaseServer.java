/*
 * Base of a local listening port: it holds the port number and builds logging callbacks for when
 * the listener ends or is closed; subclasses open and stop the listener.
 */
package com.a00123.javasocket.connection2;

import com.a00123.javasocket.core.log.Log2;
import com.koushikdutta.async.callback.CompletedCallback;

/**
 * 本地监听的一个端口
 */
public abstract class BaseServer {
    protected int port;

    public BaseServer(int port) {
        this.port = port;
    }

    abstract void start();

    public abstract void stop();

    /**
     * Each call returns a new callback that only logs the port and the exception, which may be
     * null.
     */
    protected CompletedCallback getEndCallback() {
        return new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                Log2.debug("[Socket],本地端口" + port + "已结束,ex=" + ex);
            }
        };
    }

    protected CompletedCallback getClosedCallback() {
        return new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                Log2.debug("[Socket],本地端口" + port + "已关闭,ex=" + ex);
            }
        };
    }
}
