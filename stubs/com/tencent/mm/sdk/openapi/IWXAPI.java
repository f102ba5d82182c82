/*
 * Only handleIntent is declared; the SDK's interface also has registerApp, sendReq and more.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

/**
 * Stand-in for the WeChat SDK (a sign-in service). handleIntent reads the intent's extras, names of
 * this stand-in's own: "wx_resp_type" (int: 1 sign-in, 2 share), "wx_err_code" (int) and
 * "wx_auth_code" (String, for type 1). Type 1 gives a SendAuth.Resp with the code, another type a
 * BaseResp of that type, handed to the handler's onResp; without "wx_resp_type" it returns false
 * and calls nothing.
 */
public interface IWXAPI {
    String EXTRA_RESP_TYPE = "wx_resp_type";
    String EXTRA_ERR_CODE = "wx_err_code";
    String EXTRA_AUTH_CODE = "wx_auth_code";

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
