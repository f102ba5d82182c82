/*
 * Resp carries only code here, where the SDK's also holds state, lang, country and url.
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseResp;

/** Stand-in for the WeChat SDK (a sign-in service): the sign-in result, type 1. */
public final class SendAuth {
    public static class Resp extends BaseResp {
        public String code;

        @Override
        public int getType() {
            return 1;
        }
    }
}
