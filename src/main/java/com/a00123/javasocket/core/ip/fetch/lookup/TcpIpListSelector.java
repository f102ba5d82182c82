/*
 * Asks a server, over an already open ConnectResult, for its node list, then gives that list to
 * IpCache, which replaces its list for the protocol and probes every entry. fetchIpList sends
 * command 1005 and blocks until a reply is parsed or getTimeoutMs passes. selectFirstConnected
 * then blocks until the cache reports a chosen IP or a failure. Codes 104, 105 and 106 mark a
 * reply timeout, a missing or empty list, and a list with no working entry.
 */
package com.a00123.javasocket.core.ip.fetch.lookup;

import com.a00123.javasocket.callback.ByteCallback;
import com.a00123.javasocket.callback.IpCallback;
import com.a00123.javasocket.packet.PacketBuilder;
import com.a00123.javasocket.core.ip.ServerListParser;
import com.a00123.javasocket.core.ip.connect.ConnectResult;
import com.a00123.javasocket.ip.fetch.IpFetchTask;
import com.a00123.javasocket.core.ip.fetch.cache.IpCache;
import com.a00123.javasocket.ip.model.IpDetail;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 以TCP方式获取IP列表。
 */
public class TcpIpListSelector extends IpFetchTask<IpDetail> {

    private final ConnectResult connection;

    public TcpIpListSelector(ConnectResult connection, Long timeoutMS, int protocol) {
        super(timeoutMS, protocol);
        this.connection = connection;
    }

    /**
     * 连接ipList中的IP，获取连上的IP
     *
     * @param ipList 待连接的IP数组
     * @return 连接成功的IP
     */
    private IpDetail selectFirstConnected(List<IpDetail> ipList) {
        //阻塞连接IP的操作,获取连接的结果
        final IpDetail[] selected = new IpDetail[1];
        // The task reads the holder only when run, so it returns what onSuccess stored; onFailure
        // leaves it null.
        final FutureTask<IpDetail> task = new FutureTask<>(new Callable<IpDetail>() {
            @Override
            public IpDetail call() {
                return selectResult();
            }

            public IpDetail selectResult() {
                IpDetail result = null;
                if (selected.length > 0)
                    result = selected[0];
                if (result == null)
                    log("TCP获取的IP数组连接失败");
                return result;
            }
        });
        //连接缓存的IP数组以确定IP
        IpCache.getInstance().updateCache(getProtocol(), ipList, new IpCallback() {
            @Override
            public void onFailure() {
                task.run();
            }

            @Override
            public void onSuccess(IpDetail ipDetail) {
                selected[0] = ipDetail;
                task.run();
            }
        });
        try {
            return task.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        // Reached only on an interruption or a failed task.
        log("TCP获取的IP数组连接失败");
        task.cancel(true);
        return null;
    }

    /**
     * tcp连接发送获取IP列表消息，并解析返回的消息内容，返回IP列表
     */
    private List<IpDetail> fetchIpList() {
        // Stays null without a connection; then nothing is sent and no code is set here.
        List<IpDetail> ipList = null;
        if (connection != null) {
            final StringBuilder builder = new StringBuilder();
            //报文解析的任务，收到服务器回复后执行
            final FutureTask<List<IpDetail>> task = new FutureTask<>(new Callable<List<IpDetail>>() {
                @Override
                public List<IpDetail> call() {
                    return parse();
                }

                public List<IpDetail> parse() {
                    return ServerListParser.parseServerNodes(builder.toString(), getProtocol());
                }
            });
            connection.setByteCallback(new ByteCallback() {
                @Override
                public void onReceive(byte[] buf) {
                    // The bytes are decoded with the platform default charset. The first chunk
                    // runs the task, so only data present at that moment is parsed; later chunks
                    // are appended and logged but never parsed.
                    builder.append(new String(buf));
                    log("收到来自服务器的消息---" + builder);
                    task.run();
                }
            });
            log("发送获取IP数组消息至---" + connection.getHost() + ",port=" + connection.getPort());
            //发送获取IP列表的消息
            connection.send(PacketBuilder.wrapPacketWithCommand(new byte[0], (short) 1005));
            try {
                //阻塞连接IP数组的操作，如果发现IP列表为空，就放弃连接操作（外层方法返回null）
                return task.get(getTimeoutMs(), TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            }
            log("等待---" + connection.getHost() + "---回复消息超时");
            // A timeout, an interruption or a parse failure each record 104 and leave the list
            // null.
            setResult(104);
            task.cancel(true);
        }
        return ipList;
    }

    @Override
    public IpDetail execute() {
        return selectIp();
    }

    public IpDetail selectIp() {
        IpDetail ipDetail = null;
        List<IpDetail> ipList = fetchIpList();
        // A missing or empty list records 105 through setResultIfEmpty. A list with no working
        // entry records 106.
        if (ipList != null && !ipList.isEmpty()) {
            ipDetail = selectFirstConnected(ipList);
            if (ipDetail == null)
                setResult(106);
        } else
            setResultIfEmpty(105);
        return ipDetail;
    }

}
