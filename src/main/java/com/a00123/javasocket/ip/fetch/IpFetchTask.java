/*
 * Base for one fetch step: it keeps the step's timeout and protocol, and an int result code that a
 * failing step sets and BestIpFetcher reads through getResult for reporting. setResultIfEmpty only
 * writes when no positive code is stored yet, so an earlier, more specific failure code is kept.
 * The constructor unboxes timeoutMs, so a null argument throws.
 */
package com.a00123.javasocket.ip.fetch;

import com.a00123.javasocket.access.ProtocolType;

public abstract class IpFetchTask<V> {
    public IpFetchTask(Long timeoutMs,int protocol) {
        this.timeoutMs = timeoutMs;
        this.protocol = protocol;
    }

    protected int result;
    private long timeoutMs = 500;
    private int protocol;

    public abstract V execute();

    protected void setResult(int result) {
        this.result = result;
    }

    protected void log(String content) {
        BestIpFetcher.getInstance().log(content);
    }

    public int getResult() {
        return result;
    }

    protected void setResultIfEmpty(int result){
        if (this.result <= 0){
            this.result = result;
        }
    }

    protected boolean isTcp() {
        return ProtocolType.isTCP(protocol);
    }

    public long getTimeoutMs() {
        return timeoutMs;
    }

    public int getProtocol() {
        return protocol;
    }
}
