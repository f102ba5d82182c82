/*
 * Holds one cached server configuration for TCP and one for UDP in a single shared instance.
 * connect answers from the cache when its IP is set, and otherwise hands a BestIpFetcher request
 * to DelayedExecutor. setConfig fills the cache, and resetConfig empties it so the next connect
 * fetches again.
 */
package com.a00123.javasocket.core.ip;

import android.text.TextUtils;

import com.a00123.javasocket.access.ProtocolType;
import com.a00123.javasocket.callback.IpCallback;
import com.a00123.javasocket.util.DelayedExecutor;
import com.a00123.javasocket.ip.fetch.BestIpFetcher;
import com.a00123.javasocket.ip.model.ConnectionConfig;

/**
 * 负责配置ConnectionConfig
 */
public class ConnectionManager {
    private ConnectionConfig tcpConfig = new ConnectionConfig();

    private ConnectionConfig udpConfig = new ConnectionConfig();

    /**
     * Created eagerly at class load, so getInstance never returns null.
     */
    private static ConnectionManager instance = new ConnectionManager();

    private ConnectionManager() {
    }

    public static ConnectionManager getInstance() {
        return instance;
    }

    //所有值都重置为空
    public void resetConfig(int protocol) {
        // TextUtils.isEmpty treats the null IP as empty, so the next connect fetches anew.
        setConfig(protocol, null, 0, 0, 0);
    }

    public void connect(final int protocol, final IpCallback callback) {
        ConnectionConfig config;
        // Any protocol that is not TCP uses the UDP config.
        if (ProtocolType.isTCP(protocol)) {
            config = tcpConfig;
        } else {
            config = udpConfig;
        }
        if (TextUtils.isEmpty(config.getIp())) {
            // The fetch is passed to DelayedExecutor, while a cached IP answers the callback
            // directly on the caller's thread.
            DelayedExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    BestIpFetcher.getInstance().requestBestIp(protocol, callback);
                }
            });
        } else {
            callback.onSuccess(config.getNode());
        }
    }

    /**
     * Writes all four fields of one config and leaves the other protocol's config untouched.
     */
    public void setConfig(int protocol, String ip, int inPort, int outPort, int bPort) {
        if (ProtocolType.isTCP(protocol)) {
            tcpConfig.setIp(ip);
            tcpConfig.setInPort(inPort);
            tcpConfig.setOutPort(outPort);
            tcpConfig.setBPort(bPort);
        } else {
            udpConfig.setIp(ip);
            udpConfig.setInPort(inPort);
            udpConfig.setOutPort(outPort);
            udpConfig.setBPort(bPort);
        }
    }

    public ConnectionConfig getConfig(int protocol) {
        return ProtocolType.isTCP(protocol) ? tcpConfig : udpConfig;
    }
}
