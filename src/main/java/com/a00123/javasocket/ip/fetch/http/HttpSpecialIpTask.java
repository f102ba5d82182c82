/*
 * Same two-stage flow as the HTTP list step, but it sends a POST to the special endpoint. The
 * response body is parsed by ServerListParser on the callback thread through a FutureTask the
 * caller waits on for the step timeout, and IpCache.updateCache then picks a node through a second
 * FutureTask. On failure the task sets result code 115, 116, 117 or 118; an empty URL returns null
 * without logging.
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
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.AsyncHttpResponse;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

public class HttpSpecialIpTask extends IpFetchTask<IpDetail> {

    private final String url;

    public HttpSpecialIpTask(String url, Long timeoutMs,int protocol) {
        super(timeoutMs, protocol);
        this.url = url;
    }

    private List<IpDetail> fetchIpList() {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // Filled on the HTTP callback thread before the parse task runs there, so the parser reads
        // the appended body.
        final StringBuilder builder = new StringBuilder();

        final FutureTask<List<IpDetail>> task = new FutureTask<List<IpDetail>>(new Callable<List<IpDetail>>() {
            @Override
            public List<IpDetail> call() throws Exception {
                return ServerListParser.parseServerNodes(builder.toString(), getProtocol());
            }
        });

        // The request timeout and the wait on the parse task both use getTimeoutMs, cast to int
        // for the client.
        AsyncHttpRequest request = new AsyncHttpPost(url).setTimeout((int) getTimeoutMs());
        final Future<JSONObject> future = AsyncHttpClient.getDefaultInstance().executeJSONObject(request, new AsyncHttpClient.JSONObjectCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse response, JSONObject result) {
                if (result == null) {
                    setResult(115);
                    log("---HTTP获取特殊IP请求失败,地址为---" + url);
                } else {
                    builder.append(result.toString());
                    log("HTTP获取特殊IP请求结果---" + builder);
                }
                // Runs even after a failed request, so the caller's get returns at once instead of
                // timing out.
                task.run();
            }
        });
        try {
            return task.get(getTimeoutMs(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }
        // Reached on timeout, interruption or a parser exception; 116 overwrites a 115 set by the
        // callback.
        future.cancel();
        log("HTTP获取特殊IP请求超时");
        setResult(116);
        task.cancel(true);
        return null;
    }

    public IpDetail fetchBestIp() {
        List<IpDetail> ipList = fetchIpList();
        if (ipList == null || ipList.isEmpty()) {
            // Leaves 115 or 116 in place when set, so 117 marks only a list that came back empty
            // or null without a request error.
            setResultIfEmpty(117);
            return null;
        }
        IpDetail ipDetail = selectFastest(ipList);
        if (ipDetail == null) {
            setResult(118);
        }
        return ipDetail;
    }

    @Override
    public IpDetail execute() {
        return fetchBestIp();
    }

    private IpDetail selectFastest(List<IpDetail> ipList) {
        // A one-element array carries the chosen node out of the anonymous IpCallback into the
        // Callable.
        final IpDetail[] holder = new IpDetail[1];
        final FutureTask<IpDetail> task = new FutureTask<>(new Callable<IpDetail>() {
            @Override
            public IpDetail call() throws Exception {
                IpDetail ipDetail = holder.length > 0 ? holder[0] : null;
                if (ipDetail == null){
                    log("HTTP获取的特殊IP连接失败");
                }
                return ipDetail;
            }
        });
        // The step stays blocked until IpCache calls onSuccess or onFailure; either call runs the
        // task.
        IpCache.getInstance().updateCache(getProtocol(), ipList, new IpCallback() {
            @Override
            public void onSuccess(IpDetail ipDetail) {
                holder[0] = ipDetail;
                task.run();
            }

            @Override
            public void onFailure() {
                task.run();
            }
        });
        try {
            // Waits with no time limit; only an interrupt from BestIpFetcher's cancel(true) ends
            // it early, through the InterruptedException branch.
            return task.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        log("HTTP获取的特殊IP连接失败");
        task.cancel(true);
        return null;
    }
}
