/*
 * Receives WeChat SDK callbacks, forwards their results to Lua global functions, then closes
 * itself. onCreate and onNewIntent pass the incoming intent to the SDK, which calls back onResp or
 * onReq. onResp builds a Lua table literal for a successful login, using escapeLuaString on each
 * value.
 */
package org.melleren.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.cocos2dx.lua.LuaJavaBridge;
import org.melleren.game6.R;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
	private IWXAPI api;
	/**
	 * Read in onCreate from this activity's own resources, so a result that arrives after the
	 * game's process was killed (AppActivity.instance is null then) is still handled.
	 */
	private String APP_ID; // 微信开放平台审核通过的应用APPID
	private String Secret; // 微信开放平台应用密钥
	public WXEntryActivity () {
		super();
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);  
        APP_ID = getString(R.string.WxKey);
        Secret = getString(R.string.WxSecret);
        // The api must be created here because onNewIntent reuses it to handle later intents.
        api = WXAPIFactory.createWXAPI(this, APP_ID,true);
        api.handleIntent(getIntent(), this);
    }  
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls see the newest one.
		setIntent(intent);
		api.handleIntent(intent, this);
	}
	@Override
	public void onResp(BaseResp resp) {
	    int code = resp.errCode;
	    //授权回调 (type 1: SendAuth)
		if (resp.getType() == 1) {
			// Codes other than OK and user-cancel make no Lua call, but the activity still
			// finishes.
			switch (code) {
                case BaseResp.ErrCode.ERR_OK:
                {
                    String authCode = ((SendAuth.Resp) resp).code;
                    // Each value is escaped before formatting so that a quote inside it cannot end
                    // its Lua string early; for example a'b becomes a\'b.
                    String infoFormat = "{code = '%s' ,";
                    infoFormat = infoFormat + "appid = '%s',";
                    infoFormat = infoFormat + "secret = '%s'}";
                    String info = String.format(infoFormat, escapeLuaString(authCode),
                            escapeLuaString(APP_ID), escapeLuaString(Secret));
                    LuaJavaBridge.CallLuaGlobalFunctionWithString("WxAuthInfo", info);
                }
                break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    //授权取消
                    LuaJavaBridge.CallLuaGlobalFunctionWithString("WxAuthCancel", "");
                break;
            }
		}
		//分享回调 (type 2: SendMessageToWX), result code is passed through to Lua
		if (resp.getType() == 2) {
		    LuaJavaBridge.CallLuaGlobalFunctionWithString("WxShareReward", Integer.toString(code));
		}
		//close
		this.finish();
	}

	@Override
	public void onReq(BaseReq req) {
		// Incoming requests are not processed; the activity just closes.
		this.finish();
	}

	private static String escapeLuaString(String value) {
		// String.valueOf turns a null value into the text "null" rather than throwing.
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length() + 8);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' || c == '\'' || c == '"') {
				sb.append('\\').append(c);
			} else if (c < 0x20 || c == 0x7f) {
				// Control characters become three-digit decimal escapes, which Lua reads as
				// decimal; a newline (10) becomes \010.
				sb.append(String.format("\\%03d", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	//登录回调
	public static native void WxAuthCode(String code);
    public static native void WxAuthCancel();

    //分享奖励
    public static native void WxShareReward(int errcode);
}
