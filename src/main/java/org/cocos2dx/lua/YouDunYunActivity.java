/*
 * Thin static wrappers that log and forward Lua-supplied settings to GYSocket and SDKConfig. Init
 * parses the key as an int, so a non-numeric string throws NumberFormatException; SetEnv ignores
 * an empty string.
 */
package org.cocos2dx.lua;

import android.util.Log;

import com.a00123.javasocket.GYSocket;
import com.a00123.javasocket.SDKConfig;

public class YouDunYunActivity {

	public static void Init(String sKey) {
		Log.v("ydy", "sKey " + sKey);
		int key = Integer.parseInt(sKey);
		GYSocket.init(AppActivity.instance, key);
	}

	public static void SetEnv(String sEnv) {
		Log.v("ydy", "SetEnv " + sEnv);
		if(!"".equals(sEnv)) {
			SDKConfig.setEnvironment(sEnv);
		}
	}
	
	public static void SetPort(int port) {
		Log.v("ydy", "SetPort " + port);
		int[] ports = {port};
		GYSocket.setPort(ports);
	}
	
	public static void ShowLog(boolean isShow) {
		Log.v("ydy", "ShowLog " + isShow);
		GYSocket.setDEBUG(isShow);
	}
}
