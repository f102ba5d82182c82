/*
 * ErrCode has only two codes here; the SDK also defines others, such as ERR_AUTH_DENIED (-4).
 */
package com.tencent.mm.sdk.modelbase;

/** Stand-in for the WeChat SDK (a sign-in service): a result handed back to the app. */
public abstract class BaseResp {
    public int errCode;

    public abstract int getType();

    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
    }
}
