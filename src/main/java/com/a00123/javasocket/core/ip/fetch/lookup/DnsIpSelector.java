/*
 * selectIp runs two blocking steps, each limited by getTimeoutMs. resolveHost runs the lookup on
 * DelayedExecutor and waits for address strings. connectFirst then opens one HostConnectResult per
 * address and waits for a selection task that a listener completes. The selection keeps one
 * connected result and closes the rest, and a timeout closes every remaining attempt. Failures
 * become result codes: 102 for a lookup timeout, 101 for no addresses, 103 when none connects.
 */
package com.a00123.javasocket.core.ip.fetch.lookup;

import com.a00123.javasocket.access.ProtocolType;
import com.a00123.javasocket.callback.ConnectListener;
import com.a00123.javasocket.util.DelayedExecutor;
import com.a00123.javasocket.util.NetUtils;
import com.a00123.javasocket.core.ip.connect.ConnectResult;
import com.a00123.javasocket.core.ip.connect.HostConnectResult;
import com.a00123.javasocket.ip.fetch.IpFetchTask;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Resolves host by DNS, connects to every address it gets, and keeps the first connection. The
 * protocol is passed as TCP.
 */
public class DnsIpSelector extends IpFetchTask<ConnectResult> {

    /**
     * Inside connectFirst's listeners, the loop variable of the same name shadows this field.
     */
    private String host;

    public DnsIpSelector(String host, Long timeout) {
        super(timeout, ProtocolType.TCP);
        this.host = host;
    }

    /**
     * 连接解析出的全部IP，返回其中一个已连接上的，其余连接全部断开。
     */
    private ConnectResult connectFirst(List<String> ipList) {
        // Keyed by address, so a repeated address replaces its earlier entry.
        final Map<String, ConnectResult> results = new HashMap<>();
        //选择连接成功的ConnectResult的任务，
        final FutureTask<ConnectResult> selectTask = new FutureTask<>(new Callable<ConnectResult>() {
            @Override
            public ConnectResult call() {
                return selectConnected();
            }

            public ConnectResult selectConnected() {
                ConnectResult success = null;
                synchronized (results) {
                    // The kept result is the first connected one met in HashMap order, not the
                    // first to connect. Every other result is unhooked and closed, and the cleared
                    // map leaves the timeout cleanup nothing to close.
                    for (ConnectResult result : results.values()) {
                        if (success == null && result.isConnected())
                            success = result;
                        else {
                            //不需要的结果就回调设为空，并关闭
                            result.setListener(null);
                            result.close();
                        }
                    }
                    //清空map，但不关闭连接
                    results.clear();
                }
                if (success == null) {
                    log("域名解析出来的IP数组全部连接失败");
                }
                return success;
            }
        });
        // The connections are started under the map's lock, so a selection that a listener starts
        // waits until every address is in the map and none is left open.
        synchronized (results) {
            for (String host : ipList) {
                int port = NetUtils.ipToHashCode(host);
                ConnectResult result = new HostConnectResult(host, port);
                log("开始连接:---" + host + ",port=" + port);
                //只要连上一个就返回
                result.setListener(new ConnectListener() {
                    @Override
                    public void onConnected(String connectedHost) {
                        log("连接成功:---" + host + ",port=" + port);
                        // The first connection completes the selection; later runs do nothing,
                        // since a FutureTask runs only once.
                        selectTask.run();
                    }

                    @Override
                    public void onFailed(String failedHost, Exception ex) {
                        log("连接失败:---" + host + ",port=" + port);
                        //遍历map，判断是否全部连接失败
                        boolean success = false;
                        // The task runs, returning null, only when no result in the map is still
                        // pending or connected. A failure reported from another thread during the
                        // loop waits for the lock, so it sees the full map.
                        synchronized (results) {
                            for (ConnectResult r : results.values())
                                if (!r.isFailed()) {
                                    success = true;
                                    break;
                                }
                        }
                        //全部连接失败则任务执行结束，会返回null
                        if (!success) {
                            selectTask.run();
                        }
                    }
                });
                results.put(host, result);
                result.connect();
            }
        }
        try {
            return selectTask.get(getTimeoutMs(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }
        // The same path is taken on an interruption or a failed task.
        log("域名解析出来的IP数组连接超时");
        // Cancelling first stops any later listener from running the selection. The loop below
        // then closes what the map still holds.
        selectTask.cancel(true);
        // Connections still pending would otherwise stay open if they connect later.
        synchronized (results) {
            for (ConnectResult result : results.values()) {
                result.setListener(null);
                result.close();
            }
            results.clear();
        }
        return null;
    }

    /**
     * 请求DNS解析Host。
     */
    private List<String> resolveHost() {
        //dns请求任务
        final FutureTask<List<String>> resolveTask = new FutureTask<List<String>>(new Callable<List<String>>() {
            @Override
            public List<String> call() throws UnknownHostException {
                return lookup();
            }

            public List<String> lookup() throws UnknownHostException {
                List<String> cachedIpList = new ArrayList<>();
                // getAllByName throws UnknownHostException for a name it cannot resolve. get
                // rethrows it wrapped in ExecutionException, which leads to the failure log and a
                // null result.
                InetAddress[] addrs = InetAddress.getAllByName(host);
                if (addrs != null && addrs.length > 0) {
                    for (int i = 0; i < addrs.length; ++i) {
                        cachedIpList.add(addrs[i].getHostAddress());
                    }
                }
                return cachedIpList;
            }
        });

        try {
            // Running the lookup on another thread bounds the wait below. On failure, cancel(true)
            // interrupts that thread if it is still running.
            DelayedExecutor.execute(resolveTask);
            //阻塞获取dns解析结果
            List<String> hosts = resolveTask.get(getTimeoutMs(), TimeUnit.MILLISECONDS);
            //成功打印日志
            log("域名(" + host + ")解析完成,解析结果为---" + hosts.toString());
            return hosts;
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
            // Only a timeout records 102 here. An unknown host or an interruption returns null
            // with no code, and selectIp then records 101.
            setResult(102);
        }
        log("域名解析失败,---" + host);
        resolveTask.cancel(true);
        return null;
    }

    @Override
    public ConnectResult execute() {
        return selectIp();
    }

    public ConnectResult selectIp() {
        ConnectResult connection = null;
        // A null list comes from a failed or timed-out lookup. Resolving and connecting can
        // together take up to two full timeouts.
        List<String> hosts = resolveHost();
        if (hosts != null && !hosts.isEmpty()) {
            connection = connectFirst(hosts);
            if (connection == null)
                setResult(103);
        } else
            setResultIfEmpty(101);
        return connection;

    }

}
