/*
 * Keeps one candidate list per protocol in a single shared instance and finds a working IP by
 * probing every entry at once. updateCache and removeFromCache change a list and then call
 * connectAll, which blocks the caller until a selection task reports a choice or failure to the
 * IpCallback. After TIMEOUT_MS the selection is forced. A HostGroupListener decides from probe
 * events when the selection may run early.
 */
package com.a00123.javasocket.core.ip.fetch.cache;

import com.a00123.javasocket.access.ProtocolType;
import com.a00123.javasocket.callback.ConnectListener;
import com.a00123.javasocket.callback.IpCallback;
import com.a00123.javasocket.core.ip.ServerListParser;
import com.a00123.javasocket.core.ip.connect.ConnectResult;
import com.a00123.javasocket.core.ip.connect.IpTcpConnectResult;
import com.a00123.javasocket.core.ip.connect.IpUdpConnectResult;
import com.a00123.javasocket.ip.model.IpDetail;
import com.a00123.javasocket.core.log.IpReporter;
import com.a00123.javasocket.core.log.Log2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class IpCache {

    /**
     * Milliseconds that connectAll waits before forcing the selection with whatever has connected.
     */
    private static final int TIMEOUT_MS = 500;

    private static IpCache INSTANCE = new IpCache();
    /**
     * Any protocol that ProtocolType.isTCP rejects is served from udpCache.
     */
    private List<IpDetail> tcpCache, udpCache;

    private IpCache() {
        tcpCache = new ArrayList<>();
        udpCache = new ArrayList<>();
    }

    public static IpCache getInstance() {
        return INSTANCE;
    }

    /**
     * 连接tcp或udp列表中的全部ip
     *
     * @param protocol tcp或udp
     * @param callback 获取ip时的操作
     */
    private void connectAll(int protocol, final IpCallback callback) {
        List<IpDetail> cache;
        if (ProtocolType.isTCP(protocol))
            cache = tcpCache;
        else
            cache = udpCache;
        // Maps each probe to the entry it tests. For a one-entry list it also holds a second entry
        // for the backup port.
        final Map<ConnectResult, IpDetail> connectMap = new HashMap<>();
        //任务，需要阻塞当前线程，当connectMap中出现连接成功的ip时就回调，即run()
        final FutureTask<IpDetail> selectTask = new FutureTask<>(new Callable<IpDetail>() {
            @Override
            public IpDetail call() {
                IpDetail detail;
                synchronized (connectMap) {
                    // selectBest chooses among the probes in the map and its choice goes to the
                    // callback. The task's own value is always null, so the result reaches callers
                    // only through the callback.
                    detail = ServerListParser.selectBest(connectMap);
                }
                if (detail == null)
                    callback.onFailure();
                else {
                    log("该次选择的IP为--" + detail.getIp());
                    callback.onSuccess(detail);
                }
                return null;
            }
        });
        //多组host的连接监听器
        ConnectListener listener = new HostGroupListener(selectTask, cache);
        // The probes are registered under the map's lock, so a selection that a probe's listener
        // starts on another thread waits until every probe is in the map and none is left
        // unreleased. A UDP probe connects at once on this thread and may select mid-loop; no
        // probe is started after that.
        synchronized (connectMap) {
            for (IpDetail detail : cache) {
                // Stops starting probes once one has already completed the selection.
                if (selectTask.isDone())
                    break;
                ConnectResult result;
                if (ProtocolType.isTCP(protocol))
                    result = new IpTcpConnectResult(detail.getIp(), detail.getRPort());
                else
                    result = new IpUdpConnectResult(detail.getIp(), detail.getRPort());
                // inPort records the port this probe used, so the entry that selectBest returns
                // carries it.
                detail.setInPort(detail.getRPort());
                connectMap.put(result, detail);
                result.setListener(listener);
                log("开始连接 ---" + detail.getIp() + "-" + detail.getRPort());
                result.connect();
            }
            // A list with a single entry also probes the same host on bPort, through a copy of the
            // entry with inPort set to bPort.
            if (cache.size() == 1 && !selectTask.isDone()) {
                IpDetail detail = cache.iterator().next().copy();
                ConnectResult result;
                if (ProtocolType.isTCP(protocol))
                    result = new IpTcpConnectResult(detail.getIp(), detail.getBPort());
                else
                    result = new IpUdpConnectResult(detail.getIp(), detail.getBPort());
                detail.setInPort(detail.getBPort());
                connectMap.put(result, detail);
                result.setListener(listener);
                log("开始连接 ---" + detail.getIp() + "-" + detail.getBPort());
                result.connect();
            }
        }
        try {
            selectTask.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
            return;
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }
        // The same path is taken on an interruption or a failed task.
        log("获取的IP数组连接超时");
        // The selection runs now with whatever has connected, releasing every probe, so the
        // callback hears back even when no probe has answered. It runs at most once.
        selectTask.run();
        selectTask.cancel(true);
    }

    /**
     * 清除缓存Ip
     *
     * @param protocol tcp或udp
     */
    public void clearCache(int protocol) {
        if (ProtocolType.isTCP(protocol))
            tcpCache.clear();
        else
            udpCache.clear();
    }

    /**
     * 更新缓存Ip
     *
     * @param protocol tcp或udp
     * @param ipList   传来的缓存ip数组参数
     * @param callback 获取ip时的操作
     */
    public void updateCache(int protocol, List<IpDetail> ipList, IpCallback callback) {
        // The list is replaced, not merged, and the call blocks until connectAll returns.
        if (ProtocolType.isTCP(protocol)) {
            tcpCache.clear();
            tcpCache.addAll(ipList);
        } else {
            udpCache.clear();
            udpCache.addAll(ipList);
        }
        //连接指定ip列表中的ip
        connectAll(protocol, callback);
    }

    /**
     * Every message goes to both the local log and IpReporter.
     */
    public void log(String msg) {
        Log2.log(msg);
        IpReporter.getInstance().report(msg);
    }

    /**
     * 从缓存中获取IP数组列表中移除掉刚刚连接超时的ip
     *
     * @param ip       刚刚连接超时的ip
     * @param protocol tcp或udp
     * @param callback 从缓存中重新获取ip列表的回调
     * @return true：缓存中仍有IP并已重新连接，false：缓存中已没有IP
     */
    public boolean removeFromCache(String ip, int protocol, IpCallback callback) {
        final List<IpDetail> cache;
        if (ProtocolType.isTCP(protocol))
            cache = tcpCache;
        else
            cache = udpCache;
        IpDetail match = null;
        // The loop keeps going after a match, so with duplicate IPs only the last matching entry
        // is removed. With no match, nothing holding this ip is removed.
        for (IpDetail detail : cache) {
            if (detail.getIp().equals(ip))
                match = detail;
        }
        cache.remove(match);
        log("从缓存的IP数组中移除---" + ip);
        // If the list is now empty, the callback fails at once on the calling thread. Otherwise
        // the rest are probed again, blocking as updateCache does.
        if (cache.isEmpty()) {
            log("当前缓存的IP数组中已没有任何数据");
            callback.onFailure();
            return false;
        } else {
            //连接指定ip列表中的ip
            connectAll(protocol, callback);
            return true;
        }
    }

}
