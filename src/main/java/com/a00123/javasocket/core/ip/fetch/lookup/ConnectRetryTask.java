/*
 * Retries the list-server step. It closes the previous connection, dials the same host and port
 * afresh, and blocks until the dial succeeds, fails or times out. A connected result goes to
 * TcpIpListSelector, which requests and picks an IP; failures are recorded as result codes.
 */
package com.a00123.javasocket.core.ip.fetch.lookup;

import com.a00123.javasocket.callback.ConnectListener;
import com.a00123.javasocket.core.ip.connect.ConnectResult;
import com.a00123.javasocket.core.ip.connect.HostConnectResult;
import com.a00123.javasocket.ip.fetch.IpFetchTask;
import com.a00123.javasocket.ip.model.IpDetail;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 重新连接DNS步骤得到的IP列表服务器，再请求一次IP列表，并像 TcpIpListSelector 一样从中选择。
 * Codes: 107 when the reconnect fails; 108, 109, 110 as TcpIpListSelector's 104, 105, 106.
 */
public class ConnectRetryTask extends IpFetchTask<IpDetail> {

    private final ConnectResult lastConnection;

    public ConnectRetryTask(ConnectResult connection, Long timeoutMS, int protocol) {
        super(timeoutMS, protocol);
        this.lastConnection = connection;
    }

    /**
     * 重新连接列表服务器，连不上返回null
     */
    private ConnectResult reconnect() {
        lastConnection.close();
        final ConnectResult connection = new HostConnectResult(lastConnection.getHost(), lastConnection.getPort());
        // The callable runs only when a connect callback calls task.run(). It turns the outcome
        // into the connection or null, and FutureTask lets only the first run count.
        final FutureTask<ConnectResult> task = new FutureTask<>(new Callable<ConnectResult>() {
            @Override
            public ConnectResult call() {
                return connection.isConnected() ? connection : null;
            }
        });
        connection.setListener(new ConnectListener() {
            @Override
            public void onConnected(String host) {
                task.run();
            }

            @Override
            public void onFailed(String host, Exception ex) {
                task.run();
            }
        });
        log("重新连接---" + connection.getHost() + ",port=" + connection.getPort());
        connection.connect();
        try {
            // Blocks the calling thread for up to getTimeoutMs(); a failed dial returns null here
            // without waiting the full time.
            return task.get(getTimeoutMs(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }
        // Reached only after an exception such as a timeout: cancelling stops a late callback from
        // completing the task, and the unfinished connection is closed.
        task.cancel(true);
        connection.close();
        return null;
    }

    @Override
    public IpDetail execute() {
        ConnectResult connection = reconnect();
        if (connection == null) {
            log("重新连接IP列表服务器失败");
            setResult(107);
            return null;
        }
        TcpIpListSelector selector = new TcpIpListSelector(connection, getTimeoutMs(), getProtocol());
        IpDetail ipDetail = selector.selectIp();
        if (ipDetail == null) {
            // Adding 4 gives the retry codes; for example, a selector result of 105 is stored as
            // 109.
            setResult(selector.getResult() + 4);
        }
        return ipDetail;
    }
}
