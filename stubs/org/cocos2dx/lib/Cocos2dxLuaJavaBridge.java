/*
 * Both calls return nothing here, where the engine's native methods return an int.
 */
package org.cocos2dx.lib;

import android.util.Log;

/**
 * Stand-in for the cocos2d-x engine's Lua bridge: there is no Lua here, so what Lua would receive
 * is logged under the tag "Lua".
 */
public class Cocos2dxLuaJavaBridge {
	public static final String TAG = "Lua";

	public static void callLuaFunctionWithString(int luaFunctionId, String value) {
		Log.i(TAG, "function " + luaFunctionId + ": " + value);
	}

	public static void callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
		Log.i(TAG, "global " + luaFunctionName + ": " + value);
	}
}
