/*
 * Picks a server IP for a protocol through a chain of fallback steps and hands the result to every
 * callback queued while the lookup ran. requestBestIp queues a callback, and only the caller that
 * flips the fetching flag starts a numbered lookup; it then blocks in fetchWithTimeout while
 * fetchBestIp runs on DelayedExecutor for up to ten seconds. fetchBestIp tries two DNS hosts. With
 * a connection result it goes on to fetchWithConnection (TCP list, then connect retry, then
 * special HTTP); without one it goes to fetchAndValidate (HTTP list, then special HTTP). Each IP
 * found is checked by validateOrRetry before onSuccess, and onSuccess or onFailure ends the lookup
 * under the callbacks lock. Every step re-reads fetching after its blocking call so work stops
 * once the lookup has ended.
 */
package com.a00123.javasocket.ip.fetch;

import com.a00123.javasocket.GYSocket;
import com.a00123.javasocket.SDKConfig;
import com.a00123.javasocket.callback.IpCallback;
import com.a00123.javasocket.util.DelayedExecutor;
import com.a00123.javasocket.core.ip.ConnectionManager;
import com.a00123.javasocket.core.ip.fetch.cache.CachedIpSelector;
import com.a00123.javasocket.core.ip.fetch.lookup.ConnectRetryTask;
import com.a00123.javasocket.core.ip.fetch.lookup.DnsIpSelector;
import com.a00123.javasocket.core.ip.fetch.lookup.TcpIpListSelector;
import com.a00123.javasocket.ip.fetch.http.HttpIpTask;
import com.a00123.javasocket.ip.fetch.http.HttpSpecialIpTask;
import com.a00123.javasocket.ip.model.IpDetail;
import com.a00123.javasocket.core.ip.connect.ConnectResult;
import com.a00123.javasocket.core.log.IpReporter;
import com.a00123.javasocket.core.log.Log2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public class BestIpFetcher {
    /**
     * Time limit handed to every step task; each step waits for at most about this long on its own
     * network request.
     */
    private static final long RETRY_TIMEOUT_MS = 1000;

    //获取最优IP主流程(超时设置)
    private static final long FETCH_TIMEOUT_MS = 10 * 1000;
    /**
     * Created eagerly, so all callers share one flag, one callback queue and one lookup counter.
     */
    private static BestIpFetcher INSTANCE = new BestIpFetcher();
    /**
     * Set by the starting caller in requestBestIp and cleared by onSuccess or onFailure; the steps
     * poll it to abandon a lookup that has already ended.
     */
    private AtomicBoolean fetching = new AtomicBoolean(false);

    /**
     * Guarded by its own monitor, which also guards lookupId and the ending of a lookup.
     */
    private List<IpCallback> callbacks = new ArrayList<>();
    // The number of the running lookup, and the lookup that each thread works for; both are read
    // and changed under the callbacks lock.
    private int lookupId;
    private final ThreadLocal<Integer> ownLookup = new ThreadLocal<>();

    private BestIpFetcher() {

    }

    public static BestIpFetcher getInstance() {
        return INSTANCE;
    }

    /**
     * Runs when neither DNS host answered: it asks the HTTP list endpoint first, then the special
     * endpoint. The special endpoint's URL is the same URL with every "getip" replaced by
     * "special", so ".../api/timely/getip?key=..." becomes ".../api/timely/special?key=...".
     */
    private void fetchAndValidate(int protocol, String url) {
        IpFetchTask<IpDetail> fetchTask = new HttpIpTask(url, RETRY_TIMEOUT_MS, protocol);
        IpDetail ipDetail = fetchTask.execute();
        // The step blocks, and the outer timeout may have ended the lookup meanwhile; going on
        // would start more network work for nobody.
        if (!fetching.get()) {
            Log2.log("获取最优IP流程已结束,中断获取流程");
            return;
        }
        if (ipDetail != null) {
            // A false return means validateOrRetry has already rerun the whole chain, so onSuccess
            // must not fire here too.
            if (validateOrRetry(ipDetail, protocol)) {
                onSuccess(ipDetail, protocol);
            }
        } else {
            // The failed task leaves its own error code in getResult, and that code is reported
            // before the next fallback runs.
            reportError(fetchTask.getResult());
            String baseUrl = url.replaceAll("getip", "special");
            fetchTask = new HttpSpecialIpTask(baseUrl, RETRY_TIMEOUT_MS, protocol);
            ipDetail = fetchTask.execute();
            if (!fetching.get()) {
                Log2.log("获取最优IP流程已结束,中断获取流程");
                return;
            }
            if (ipDetail != null) {
                if (validateOrRetry(ipDetail, protocol)) {
                    onSuccess(ipDetail, protocol);
                }
            } else {
                reportError(fetchTask.getResult());
                onFailure();
            }
        }
    }

    /**
     * Three steps run in order, each only when the previous one returned null: the TCP node list
     * from the connection result, a connect retry on that result, and finally the HTTP special
     * endpoint.
     */
    private void fetchWithConnection(int protocol,String url, ConnectResult connectResult) {
        IpFetchTask<IpDetail> fetchTask = new TcpIpListSelector(connectResult, RETRY_TIMEOUT_MS, protocol);
        IpDetail ipDetail = fetchTask.execute();
        if (!fetching.get()) {
            Log2.log("获取最优IP流程已结束,中断获取流程");
            return;
        }
        if (ipDetail != null) {
            if (validateOrRetry(ipDetail, protocol)) {
                onSuccess(ipDetail, protocol);
            }
        } else {
            reportError(fetchTask.getResult());
            fetchTask = new ConnectRetryTask(connectResult, RETRY_TIMEOUT_MS, protocol);
            ipDetail = fetchTask.execute();
            if (!fetching.get()) {
                Log2.log("获取最优IP流程已结束,中断获取流程");
                return;
            }
            if (ipDetail != null) {
                if (validateOrRetry(ipDetail, protocol)) {
                    onSuccess(ipDetail, protocol);
                }
            } else {
                reportError(fetchTask.getResult());
                String baseUrl = url.replaceAll("getip", "special");

                fetchTask = new HttpSpecialIpTask(baseUrl, RETRY_TIMEOUT_MS, protocol);
                ipDetail = fetchTask.execute();
                if (!fetching.get()) {
                    Log2.log("获取最优IP流程已结束,中断获取流程");
                    return;
                }
                if (ipDetail != null) {
                    if (validateOrRetry(ipDetail, protocol)) {
                        onSuccess(ipDetail, protocol);
                    }
                } else {
                    reportError(fetchTask.getResult());
                    onFailure();
                }
            }
        }
    }

    /**
     * @return 如果验证成功则返回true，否则重走流程，并返回false
     */
    private boolean validateOrRetry(IpDetail ipDetail, int protocol) {
        // The found node is checked once more through CachedIpSelector; a null result means it is
        // not to be used.
        CachedIpSelector selector = new CachedIpSelector(ipDetail, RETRY_TIMEOUT_MS, protocol);
        IpDetail detail = selector.selectIp();
        if (detail == null) {
            log("重走获取IP流程");
            // Reruns the whole chain on the current thread with the same lookup id, so it still
            // falls under the outer ten second limit and its cancellation.
            fetchBestIp(protocol);
            return false;
        }
        return true;
    }

    private void reset() {
    }

    /**
     * 获取成功的回调
     */
    private void onSuccess(IpDetail detail, int protocol) {
        List<IpCallback> done;
        synchronized (callbacks) {
            // Checking and clearing fetching under the same lock makes sure that only one of a
            // late success, a failure or a timeout ends a given lookup.
            if (isStale()) {
                return;
            }
            // Installs the chosen IP and its three ports in ConnectionManager for this protocol
            // before any callback hears of it.
            ConnectionManager.getInstance().setConfig(protocol, detail.getIp(), detail.getInPort(), detail.getRPort(), detail.getBPort());
            fetching.set(false);
            // Taking the callbacks with the flag means each queued callback fires once per lookup,
            // and one queued after this belongs to the next lookup.
            done = new ArrayList<>(callbacks);
            callbacks.clear();
        }
        log("此次获取的最优IP为---" + detail.getIp());
        for (IpCallback callback : done) {
            callback.onSuccess(detail);
        }

        // Runs outside the lock after the callbacks, once per lookup that actually ended here.
        IpReporter.getInstance().onFetchSuccess();
    }

    /**
     * 获取失败的回调
     */
    private void onFailure() {
        List<IpCallback> done;
        synchronized (callbacks) {
            // A stale failure, for example one reached by a step after the timeout has already
            // failed the lookup, is dropped so the callbacks fire only once.
            if (isStale()) {
                return;
            }
            fetching.set(false);
            done = new ArrayList<>(callbacks);
            callbacks.clear();
        }
        log("此次获取的最优IP失败");
        for (IpCallback callback : done) {
            callback.onFailure();
        }

        IpReporter.getInstance().onFetchFailure();
    }

    /**
     * True when this thread's lookup has ended, by its timeout or its result, so that what it
     * finds changes nothing and reaches no callback of a newer lookup.
     */
    private boolean isStale() {
        // Example: lookup 3 times out, so fetching is false and any later result of lookup 3 is
        // stale. If lookup 4 has already started, fetching is true again but lookupId 4 differs
        // from the 3 that thread holds, so the result is still stale.
        return !fetching.get() || !Integer.valueOf(lookupId).equals(ownLookup.get());
    }

    /**
     * 获取最优ip，有超时的概念
     */
    private void fetchWithTimeout(final int protocol) {
        // ThreadLocal values do not cross threads, so the caller's lookup id is captured here and
        // set again on the executor thread before the chain starts.
        final Integer lookup = ownLookup.get();
        FutureTask<Void> futureTask = new FutureTask<>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                ownLookup.set(lookup);
                fetchBestIp(protocol);
                return null;
            }
        });
        DelayedExecutor.execute(futureTask);
        try {
            // Blocks the starting caller for up to FETCH_TIMEOUT_MS, or less if the chain finishes
            // sooner.
            futureTask.get(FETCH_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            return;
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }
        // Any exception or timeout lands here. cancel(true) interrupts the lookup and onFailure
        // clears fetching, so steps still running stop at their next fetching check, and a result
        // they reach anyway is dropped as stale.
        futureTask.cancel(true);
        onFailure();
    }

    /**
     * 获取最优IP的主流程
     */
    protected void fetchBestIp(int protocol) {
        // Without SDK init no step can run, so the lookup fails at once and the queued callbacks
        // get onFailure.
        if (!GYSocket.isInit()) {
            GYSocket.runFaildCallBack(2003);
            onFailure();
            return;
        }

        // The DNS host for the first step and the HTTP URL for the HTTP steps are both built from
        // the configured environment, and the URL carries the app id as its key.
        String hostUrl = "getip." + SDKConfig.environmentURL + ".com";
        String httpUrl = "https://ipdist." + SDKConfig.environmentURL + ".com/api/timely/getip?key=" + SDKConfig.AppID;

        IpFetchTask<ConnectResult> firstFetchTask = new DnsIpSelector(hostUrl, RETRY_TIMEOUT_MS);
        ConnectResult connectResult = firstFetchTask.execute();

        if (!fetching.get()) {
            Log2.log("获取最优IP流程已结束,中断获取流程");
            return;
        }

        if (connectResult == null) {
            reportError(firstFetchTask.getResult());
            // Tried only when the first host gave no connection result, after that host's error
            // has been reported.
            IpFetchTask<ConnectResult> secondFetchTask = new DnsIpSelector("getip.backup.example", RETRY_TIMEOUT_MS);
            connectResult = secondFetchTask.execute();

            if (!fetching.get()) {
                Log2.log("获取最优IP流程已结束,中断获取流程");
                return;
            }

            if (connectResult == null) {
                reportError(secondFetchTask.getResult());
                // Both DNS lookups failed, so only the HTTP steps remain; fetchWithConnection is
                // skipped.
                fetchAndValidate(protocol, httpUrl);
                return;
            }
        }
        // connectResult here comes from whichever DNS host answered.
        fetchWithConnection(protocol, httpUrl, connectResult);
    }

    /**
     * 主动获取最优ip，结果通过回调返回
     */
    public void requestBestIp(int protocol, IpCallback callback) {
        boolean start;
        synchronized (callbacks) {
            callbacks.add(callback);
            // compareAndSet lets exactly one caller start a lookup; the id is bumped under the
            // same lock, so a new id and the raised flag always appear together.
            start = fetching.compareAndSet(false, true);
            if (start) {
                ownLookup.set(++lookupId);
            }
        }
        if (start) {
            log("开始获取最优IP");
            reset();
            // Only the starting caller blocks here; later callers return at once and are served
            // from the queue when this lookup ends.
            fetchWithTimeout(protocol);
        } else {
            log("获取最优ip流程被触发,由于当前正在获取中,所以当次只加入回调队列");
        }
    }

    /**
     * Every message goes both to the local log and to IpReporter, so fetch steps log through here.
     */
    public void log(String content) {
        Log2.log(content);
        IpReporter.getInstance().addLog(content);
    }

    /**
     * Forwards a step's error code to IpReporter; the code is whatever the failed task set.
     */
    public void reportError(int error) {
        IpReporter.getInstance().addError(error);
    }
}
