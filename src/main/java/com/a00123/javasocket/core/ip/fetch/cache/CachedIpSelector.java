/*
 * Verifies a cached server IP by opening a TCP or UDP connection to it and waiting for a one-byte
 * login verdict. If that fails, it asks IpCache to drop the IP and pick another, and repeats until
 * one passes or none is left. reselectIp and connectAndVerify each block on a FutureTask that a
 * callback completes, waiting at most retryTimeoutMs. They share currentIp: reselectIp replaces it
 * and connectAndVerify targets it, so they alternate as selectIp calls them. A wait that times out
 * records code 102.
 */
package com.a00123.javasocket.core.ip.fetch.cache;

import com.a00123.javasocket.callback.ConnectListener;
import com.a00123.javasocket.callback.IpCallback;
import com.a00123.javasocket.callback.MessageCallback;
import com.a00123.javasocket.packet.PacketBuilder;
import com.a00123.javasocket.connection.PortManager;
import com.a00123.javasocket.core.connection.link.remote.Connection;
import com.a00123.javasocket.core.connection.link.remote.TcpConnection;
import com.a00123.javasocket.core.connection.link.remote.UdpConnection;
import com.a00123.javasocket.ip.fetch.IpFetchTask;
import com.a00123.javasocket.ip.model.IpDetail;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class CachedIpSelector extends IpFetchTask<IpDetail> {

    /**
     * Starts as the constructor argument, is replaced on each reselection, and becomes null once
     * the cache has nothing left.
     */
    private IpDetail currentIp;
    private Connection connection;
    /**
     * Limit in milliseconds for each reselection or verification wait.
     */
    private long retryTimeoutMs = 1000;

    public CachedIpSelector(IpDetail currentIp, Long timeoutMS, int protocol) {
        super(timeoutMS, protocol);
        this.currentIp = currentIp;
    }

    /**
     * Removes currentIp from the cache, which probes the remaining entries and reports a new
     * choice through the callback. Returns that choice, or null when the cache is empty or the
     * wait fails.
     */
    private IpDetail reselectIp() {
        //阻塞用的任务
        final FutureTask<IpDetail> task = new FutureTask<>(new Callable<IpDetail>() {
            @Override
            public IpDetail call() {
                // currentIp is read only when the task runs, so the task returns whatever the
                // callback just stored, which is null on failure.
                return getCurrentIp();
            }

            public IpDetail getCurrentIp() {
                return currentIp;
            }
        });
        log("重新从缓存的IP数组中选择IP");
        // removeFromCache blocks while the remaining entries are probed, so the callback has
        // normally run the task before get is reached.
        IpCache.getInstance().removeFromCache(currentIp.getIp(), getProtocol(), new IpCallback() {
            @Override
            public void onFailure() {
                log("从缓存的IP数组中重新获取IP失败");
                currentIp = null;
                task.run();
            }

            @Override
            public void onSuccess(IpDetail ip) {
                log("从缓存的IP数组中重新获取的IP---" + ip.getIp());
                currentIp = ip;
                task.run();
            }
        });
        try {
            return task.get(retryTimeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
            setResult(102);
        }
        // This is reached on a timeout, an interruption or a failed task. Cancelling means a late
        // callback cannot complete the task anymore.
        log("从缓存的IP数组中重新获取IP超时");
        task.cancel(true);
        return null;
    }

    /**
     * 连接和验证ip是否可用
     */
    private Connection connectAndVerify() {
        // The first key the port map yields is used as the port for both the connection and the
        // login packet; it stays 0 if the map is empty.
        int port = 0;
        for (Integer key : PortManager.getInstance().getPorts(getProtocol()).keySet()) {
            port = key;
            break;
        }
        if (isTcp())
            connection = new TcpConnection(currentIp.getIp(), port, currentIp.getInPort(),
                    currentIp.getRPort(), currentIp.getBPort());
        else
            connection = new UdpConnection(currentIp.getIp(), port, currentIp.getInPort(),
                    currentIp.getRPort(), currentIp.getBPort());
        // Each attempt keeps its own connection and verdict, so a late callback from an earlier
        // attempt touches neither the field nor this attempt. The callable returns verified[0] as
        // it is when run, so every failure path must null it before task.run().
        final Connection current = connection;
        final Connection[] verified = {current};
        final FutureTask<Connection> task = new FutureTask<>(new Callable<Connection>() {
            @Override
            public Connection call() {
                return getConnection();
            }

            public Connection getConnection() {
                return verified[0];
            }
        });
        final int finalPort = port;
        //连接监听
        connection.setConnectListener(new ConnectListener() {
            @Override
            public void onConnected(String host) {
                //发送登录消息
                byte[] loginBuf = PacketBuilder.buildLoginPacket((short) finalPort);
                current.send(loginBuf);
            }

            @Override
            public void onFailed(String host, Exception ex) {
                verified[0] = null;
                task.run();
            }
        });
        //连接消息回调
        connection.setMessageListener(new MessageCallback() {
            @Override
            public void onMessage(byte[] buf) {
                // Only a one-byte reply counts as a verdict. 0 rejects the IP and closes this
                // attempt's connection, and 1 makes the task return it. Any other length or value
                // is ignored, so the wait runs to its timeout.
                if (buf.length == 1)
                    switch (buf[0]) {
                        case 0:
                            log("[Socket],IP---" + currentIp.getIp() + "--未通过检测，所以弃用该次获取的IP");
                            current.close();
                            verified[0] = null;
                            task.run();
                            break;
                        case 1:
                            log("[Socket],ip---" + currentIp.getIp() + "--通过检测，所以确定使用该IP");
                            task.run();
                            break;
                    }
            }
        });
        connection.connect();
        try {
            return task.get(retryTimeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
            setResult(102);
        }
        // On every failed wait this attempt's connection is closed, so an unverified link is not
        // left open.
        log("等待" + currentIp.getIp() + "返回数据超时");
        current.close();
        task.cancel(true);
        return null;
    }

    @Override
    public IpDetail execute() {
        return selectIp();
    }

    /**
     * Returns the IP, not the connection. If A fails, A is removed and the cache picks among B and
     * C; a failing pick is removed in turn. When the cache empties, reselectIp returns null, and
     * so does this method.
     */
    public IpDetail selectIp() {
        IpDetail ip;
        if (connectAndVerify() != null) {
            ip = currentIp;
        } else {
            //不断重新选择IP，直到选出的IP通过验证或已无IP可选
            for (ip = reselectIp(); ip != null && connectAndVerify() == null; ip = reselectIp()) {
            }
        }
        return ip;
    }

}
