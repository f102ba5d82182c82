/*
 * Gets a node list from an HTTP GET and lets IpCache choose one node from it. fetchIpList sends
 * the request asynchronously; the response callback appends the JSON body to a StringBuilder and
 * runs a FutureTask that parses it with ServerListParser, while the calling thread waits on that
 * task for at most the step timeout. selectFastest passes the list to IpCache.updateCache and
 * waits on a second FutureTask that the cache's callback completes with the chosen node or null.
 * On failure the task sets result code 111, 112, 113 or 114, depending on which stage failed.
 */
package com.a00123.javasocket.ip.fetch.http;

import android.text.TextUtils;

import com.a00123.javasocket.callback.IpCallback;
import com.a00123.javasocket.core.ip.ServerListParser;
import com.a00123.javasocket.ip.fetch.IpFetchTask;
import com.a00123.javasocket.core.ip.fetch.cache.IpCache;
import com.a00123.javasocket.ip.model.IpDetail;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.AsyncHttpResponse;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

public class HttpIpTask extends IpFetchTask<IpDetail> {

    private final String url;

    public HttpIpTask(String url, Long timeoutMs,int protocol) {
        super(timeoutMs,protocol);
        this.url = url;
    }

    private List<IpDetail> fetchIpList() {
        if (TextUtils.isEmpty(url)) {
            log("---客户端传入HTTP地址异常---");
            return null;
        }
        // Shared with the callback thread; the callback appends before running the parse task, so
        // the parser sees the full body.
        final StringBuilder builder = new StringBuilder();
        final FutureTask<List<IpDetail>> task = new FutureTask<List<IpDetail>>(new Callable<List<IpDetail>>() {
            @Override
            public List<IpDetail> call() throws Exception {
                return ServerListParser.parseServerNodes(builder.toString(), getProtocol());
            }
        });
        // The request timeout and the wait below both use the step timeout, cast to int for the
        // HTTP client.
        AsyncHttpRequest request = new AsyncHttpGet(url).setTimeout((int) getTimeoutMs());
        final Future<JSONObject> future = AsyncHttpClient.getDefaultInstance().executeJSONObject(request, new AsyncHttpClient.JSONObjectCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse response, JSONObject result) {
                if (result == null) {
                    setResult(111);
                    log("---HTTP获取IP数组请求失败,地址为---" + url);
                } else {
                    builder.append(result.toString());
                    log("HTTP获取IP数组请求结果---" + builder);
                }
                // The task is run even when the request failed, so the waiting caller wakes at
                // once rather than at the timeout.
                task.run();
            }
        });
        try {
            // An ExecutionException here comes from the parser throwing; a TimeoutException means
            // no response arrived within getTimeoutMs.
            return task.get(getTimeoutMs(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }
        // Every exception path ends here: both the request and the parse task are cancelled, and
        // 112 replaces any 111 set by the callback.
        future.cancel();
        log("HTTP获取IP数组请求超时");
        setResult(112);
        task.cancel(true);
        return null;
    }

    /**
     *
     * @return IP
     */
    public IpDetail fetchBestIp() {
        List<IpDetail> ipList = fetchIpList();
        if (ipList == null || ipList.isEmpty()) {
            // Keeps a code set earlier, such as 112 after a timeout, and uses 113 only when the
            // request itself raised none.
            setResultIfEmpty(113);
            return null;
        }
        IpDetail ipDetail = selectFastest(ipList);
        if (ipDetail == null) {
            setResult(114);
        }
        return ipDetail;
    }

    private IpDetail selectFastest(List<IpDetail> ipList) {
        // A one-element array lets the anonymous callback hand the node to the Callable, because
        // both can only capture final locals.
        final IpDetail[] holder = new IpDetail[1];
        final FutureTask<IpDetail> task = new FutureTask<>(new Callable<IpDetail>() {
            @Override
            public IpDetail call() throws Exception {
                IpDetail ipDetail = holder.length > 0 ? holder[0] : null;
                if (ipDetail == null){
                    log("HTTP获取的IP数组连接失败");
                }
                return ipDetail;
            }
        });
        IpCache.getInstance().updateCache(getProtocol(), ipList, new IpCallback() {
            @Override
            public void onSuccess(IpDetail ipDetail) {
                holder[0] = ipDetail;
                // The holder is filled before run, so call reads the node; onFailure runs without
                // filling it, and the task then yields null.
                task.run();
            }

            @Override
            public void onFailure() {
                task.run();
            }
        });
        try {
            // There is no time limit here; the wait ends when IpCache calls back, or with
            // InterruptedException when BestIpFetcher cancels the lookup.
            return task.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        log("HTTP获取的IP数组连接失败");
        task.cancel(true);
        return null;
    }

    @Override
    public IpDetail execute() {
        return fetchBestIp();
    }
}
