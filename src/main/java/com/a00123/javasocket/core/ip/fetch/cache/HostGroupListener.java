/*
 * Turns connect events from grouped hosts into one trigger. The callback runs when a host in the
 * first group connects, or when failures empty the groups ahead of a host that connected earlier,
 * or when no groups remain. Nothing here limits it to one run.
 */
package com.a00123.javasocket.core.ip.fetch.cache;

import com.a00123.javasocket.callback.ConnectListener;
import com.a00123.javasocket.core.ip.ServerListParser;
import com.a00123.javasocket.ip.model.IpDetail;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HostGroupListener implements ConnectListener {

    /**
     * Holds hosts that connected outside the first group, in case failures promote their group.
     */
    private final List<String> failList;
    private final List<List<String>> hostList;
    private final Runnable callback;

    public HostGroupListener(Runnable callback, List<IpDetail> ipList) {
        this.callback = callback;
        failList = new ArrayList<>();
        hostList = ServerListParser.groupNodes(ipList);
    }

    @Override
    public void onConnected(String host) {
        //连上的host属于第一组则直接回调，否则先记下来
        if (hostList.isEmpty())
            failList.add(host);
        else if (hostList.get(0).contains(host))
            callback.run();
        else
            failList.add(host);
    }

    @Override
    public void onFailed(String host, Exception ex) {
        // Only the first occurrence of the failed host is removed, and its group is dropped if
        // that empties it. The new first group is then checked against hosts that already
        // connected.
        boolean success = false;
        //从分组中移除连接失败的host，再检查第一组中是否有已连上的host
        Iterator<List<String>> it = hostList.iterator();
        outer:
        while (it.hasNext()) {
            List<String> list = it.next();
            Iterator<String> strIter = list.iterator();
            while (strIter.hasNext()) {
                if (strIter.next().equals(host)) {
                    strIter.remove();
                    if (list.isEmpty())
                        it.remove();
                    break outer;
                }
            }
        }
        if (hostList.isEmpty()) {
            success = true;
        } else {
            List<String> list = hostList.get(0);
            for (String host2 : failList) {
                if (list.contains(host2)) {
                    success = true;
                    break;
                }
            }
        }
        if (success)
            callback.run();
    }

}
