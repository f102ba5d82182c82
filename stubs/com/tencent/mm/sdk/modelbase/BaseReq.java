/*
 * Only getType is declared; the SDK's BaseReq also carries fields such as transaction.
 */
package com.tencent.mm.sdk.modelbase;

/** Stand-in for the WeChat SDK (a sign-in service): a request from the app. */
public abstract class BaseReq {
    public abstract int getType();
}
