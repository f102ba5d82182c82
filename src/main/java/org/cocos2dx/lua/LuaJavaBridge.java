/*
 * Static entry points the Lua layer calls into, plus the route by which Java pushes strings back
 * to Lua. callPlatformFunc parses a JSON command and dispatches it to PlatformSDK on the UI
 * thread, while pushPlatformFunc hands a string to the Lua function registered through
 * setPlatfromListener on the GL thread. The other methods read device, network and configuration
 * facts or forward to YileUtil, all through the activity captured in mContext when the class
 * loads. The private device helpers feed getUniqueID, which joins their results with '|'.
 */
package org.cocos2dx.lua;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import cz.msebera.android.httpclient.conn.util.InetAddressUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.utils.EmulatorCheckUtil;
import org.melleren.game6.R;
import org.json.JSONException;
import org.json.JSONObject;

public class LuaJavaBridge {
	private static String TAG = "Legend";
	/**
	 * Read once at class initialisation; methods that test it for null do nothing or return a
	 * default when it is null, while the others dereference it directly and need it set.
	 */
	private static Cocos2dxActivity mContext = (Cocos2dxActivity) AppActivity.getContext();
	/**
	 * Lua function handle; 0 means none is registered, and pushPlatformFunc then drops messages.
	 */
	private static int platformListener = 0;

	public static void callPlatformFunc(String paras) {
		Log.e(TAG, "---callPlatformFunc--");
		if (mContext != null) {
			try {
				// Parsing runs on the caller's thread, so a malformed string or a missing "func"
				// key is caught below and nothing is dispatched.
				final JSONObject jsonObject = new JSONObject(paras);
				final String func = jsonObject.getString("func");
				mContext.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							Log.e(TAG, "---callPlatformFunc is:--->" + func);
							// A func value that matches no branch is ignored without logging.
							if (func.equals("login")) {
								PlatformSDK.loginSDK(mContext);
							} else if (func.equals("testlogin")) {
								String account = jsonObject.optString("account");
								PlatformSDK.testLogin(mContext, account);
							} else if (func.equals("relogin")) {
								PlatformSDK.reloginSDK(mContext);
							} else if (func.equals("showExit")) {
								PlatformSDK.showExit(mContext, true);
							} else if (func.equals("pay")) {
								// optString and optInt return "" and 0 for absent keys, so a pay
								// request with missing fields still reaches PlatformSDK.
								String goodsname = jsonObject.optString("goodsname");
								int price = jsonObject.optInt("goodsprice");
								int number = jsonObject.optInt("goodsnumber");
								PlatformSDK.payForVcoin(mContext, goodsname, price, number);
							} else if (func.equals("submitExtendData")){
								try {
									// Any missing role field throws here and aborts this command
									// before PlatformSDK is called.
									String subtype = jsonObject.getString("subType");
									String roleId = jsonObject.getString("roleId");
									String roleName = jsonObject.getString("roleName");
									String roleLevel = jsonObject.getString("roleLevel");
									String zoneId = jsonObject.getString("zoneId");
									String zoneName = jsonObject.getString("zoneName");
									String roleGender = jsonObject.getString("roleGender");
									String roleJob = jsonObject.getString("roleJob");
									String roleVip = jsonObject.getString("roleVip");
									PlatformSDK.submitExtendData(mContext, subtype, roleId, roleName, roleLevel, zoneId, zoneName, roleGender, roleJob, roleVip);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else if (func.equals("alert")) {
								// Unlike the pay branch, getString and getInt throw on a missing
								// key; the outer catch logs it and drops the command.
								String msg = jsonObject.getString("msg");
								int time = jsonObject.getInt("time");
								PlatformSDK.showAlert(mContext, msg, time);
							} else if (func.equals("showToolBar")) {
								PlatformSDK.switchToolBar(mContext, true);
							} else if (func.equals("hideToolBar")) {
								PlatformSDK.switchToolBar(mContext, false);
							}
						} catch (Exception e) {
							Log.e(TAG, e.getMessage());
							e.printStackTrace();
						}
					}
				});
			} catch (JSONException e) {
				Log.e(TAG, "Json解析错误");
				e.printStackTrace();
			}
		}
	}

	public static void copyToClipboard(final String content) {

		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Runs on the UI thread; the clip is plain text with the label "link".
				ClipboardManager cm = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clipData = ClipData.newPlainText("link", content);
				cm.setPrimaryClip(clipData);
			}
		});
	}

	public static void setPlatfromListener(int listener) {
		Log.e(TAG, "----setPlatfromListener---");
		// Stored before initToLua runs, because initToLua reports through pushPlatformFunc, which
		// drops messages while this handle is 0.
		platformListener = listener;
		PlatformSDK.initToLua(AppActivity.instance);
	}

	public static void pushPlatformFunc(final String dict) {
		if (mContext != null) {
			mContext.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					// The handle is checked when the task runs on the GL thread, not when it is
					// queued.
					if (platformListener != 0) {
						Cocos2dxLuaJavaBridge.callLuaFunctionWithString(platformListener, dict);
					}
				}
			});
		}
	}

	/**
	 * Returns 1 only for an active Wi-Fi connection or, where the platform defines TYPE_ETHERNET,
	 * an Ethernet one; mobile data or no active network gives 0.
	 */
	public static int isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			List<Integer> networkTypes = new ArrayList<>();
			networkTypes.add(ConnectivityManager.TYPE_WIFI);
			try {
				Class<?> clazz = ConnectivityManager.class;
				// The Ethernet constant is read by reflection; when the field does not exist,
				// Wi-Fi stays the only accepted type.
				Field field = clazz.getDeclaredField("TYPE_ETHERNET");
				int typeEthernet = field.getInt(null);
				networkTypes.add(typeEthernet);
			} catch (NoSuchFieldException e) {
				/* noop */
			} catch (IllegalAccessException iae) {
				throw new RuntimeException(iae);
			}
			if (networkInfo != null && networkTypes.contains(networkInfo.getType())) {
				return 1;
			}
		}
		return 0;
	}

	public static int getStatusBarHeight() {
		int result = 0;
		int resourceId = mContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// getIdentifier returns 0 when the dimension is not found, and the height then stays 0.
		if (resourceId > 0) {
			result = mContext.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	public static void openURL(String sUrl) {
		if (mContext != null) {
			YileUtil.openURL(mContext, sUrl);
		}
	}

	public static void showToast(String sMessage, int iLong) {
		if (mContext != null) {
			YileUtil.showToast(mContext, sMessage, iLong);
		}
	}

	public static String getConfigString(String sKey) {
		String sValue = "";
		// A null mContext, an unknown key and "assets_code" all return the empty string.
		if (mContext == null) {

		} else if (sKey.equals("system_code")) {
			sValue = YileUtil.getUUID(mContext);
		} else if (sKey.equals("system_name")) {
			sValue = YileUtil.getSystemName();
		} else if (sKey.equals("platform_name")) {
			sValue = mContext.getString(R.string.platform_name);
		} else if (sKey.equals("platform_tag")) {
			sValue = mContext.getString(R.string.platform_tag);
		} else if (sKey.equals("platform_id")) {
			sValue = mContext.getString(R.string.platform_id);
		} else if (sKey.equals("app_sku")) {
			sValue = mContext.getString(R.string.app_sku);
		} else if (sKey.equals("version")) {
			sValue = mContext.getString(R.string.game_version);
		} else if (sKey.equals("version_code")) {
			sValue = mContext.getString(R.string.game_version_code);
		} else if (sKey.equals("assets_code")) {

		} else if (sKey.equals("device_size")) {
			DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
			int iWidth = dm.widthPixels;
			int iHeight = dm.heightPixels;
			// Pixel width and height joined by '|', e.g. "1080|2340".
			sValue = iWidth + "|" + iHeight;
		}

		return sValue;
	}

	public static int getNetState() {
		if (mContext == null) {
			return 0;
		} else {
			return YileUtil.getNetState(mContext);
		}
	}

	public static int getBatteryState() {
		if (mContext == null) {
			return 0;
		} else {
			return YileUtil.getBatteryState(mContext);
		}
	}

	public static void exitGame() {
		if (mContext != null) {
			YileUtil.exitGame(mContext);
		}
	}

	public static void showActivityIndicator(String message) {
		if (mContext != null) {
			YileUtil.showActivityIndicator(mContext, message);
		}
	}

	public static void hideActivityIndicator() {
		if (mContext != null) {
			YileUtil.hideActivityIndicator(mContext);
		}
	}

	public static String getVersion() {
		if (mContext == null) {
			return "";
		} else {
			return YileUtil.getVersion(mContext);
		}
	}

	public static int getVersionCode() {
		if (mContext == null) {
			return 0;
		} else {
			return YileUtil.getVersionCode(mContext);
		}
	}

	public static void restartApp() {
		if (mContext != null) {
			YileUtil.restartApp(mContext);
		}
	}

	public static void installApk(String sApkPath) {
		if (mContext != null) {
			YileUtil.installApk(mContext, sApkPath);
		}
	}

	public static boolean existSDCard() {
		return YileUtil.existSDCard();
	}

	public static String getSDCardPath() {
		return YileUtil.getSDCardPath();
	}

	public static void CallLuaGlobalFunctionWithString(final String sFunc, final String sParam) {
		Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(sFunc, sParam);
	}

	private static String getIMEI() {
		String ID = "";
		// Any failure, such as a missing permission, is caught and yields ""; a null device id
		// also becomes "".
		try {
			TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			@SuppressWarnings("deprecation")
			String imei = telephonyManager.getDeviceId();
			if (imei == null) {
				imei = "";
			}
			ID = imei;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ID;
	}

	private static String getAndroidID() {
		String androidID = Settings.System.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		// null becomes "" so getUniqueID's separators still line up.
		if (androidID == null) {
			androidID = "";
		}
		return androidID;
	}

	private static String getLocalIp() {
		String ipaddress = "";
		try {
			// Returns the first non-loopback IPv4 address in interface enumeration order, or ""
			// when there is none or enumeration fails.
			Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			// 遍历所用的网络接口
			while (en.hasMoreElements()) {
				@SuppressWarnings("deprecation")
				NetworkInterface nif = en.nextElement();// 得到每一个网络接口绑定的所有ip
				Enumeration<InetAddress> inet = nif.getInetAddresses();
				// 遍历每一个接口绑定的所有ip
				while (inet.hasMoreElements()) {
					InetAddress ip = inet.nextElement();
					if (ip.isLoopbackAddress() == false && InetAddressUtils.isIPv4Address(ip.getHostAddress())) {
						ipaddress = ip.getHostAddress();
						return ipaddress;
					}
				}

			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return ipaddress;
	}

	private static String getUserAgent() {
		String userAgent = System.getProperty("http.agent");
		StringBuffer sb = new StringBuffer();
		int length = userAgent.length();
		for (int i = 0; i < length; i++) {
			char c = userAgent.charAt(i);
			if (c <= '\u001f' || c >= '\u007f') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String getMacDefault(Context context) {
		// This placeholder is returned when the context or the Wi-Fi service is missing; a null
		// connection info returns null instead, and a non-empty address is upper-cased.
		String mac = "02:00:00:00:00:00";
		if (context == null) {
			return mac;
		}

		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifi == null) {
			return mac;
		}
		WifiInfo info = null;
		try {
			info = wifi.getConnectionInfo();
		} catch (Exception e) {
		}
		if (info == null) {
			return null;
		}
		mac = info.getMacAddress();
		if (!TextUtils.isEmpty(mac)) {
			mac = mac.toUpperCase(Locale.ENGLISH);
		}
		return mac;
	}

	private static String getMacFromFile() {
		String wifiAddress = "02:00:00:00:00:00";
		// Reads the first line of the wlan0 address file; on an I/O error the placeholder is kept.
		try (BufferedReader reader = new BufferedReader(new FileReader(new File("/sys/class/net/wlan0/address")))) {
			wifiAddress = reader.readLine();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return wifiAddress;
	}

	private static String getMacFromHardware() {
		try {
			// Only the interface named wlan0, compared ignoring case, is used; without one, or on
			// an exception, the placeholder is returned, and a null hardware address gives "".
			List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface nif : all) {
				if (!nif.getName().equalsIgnoreCase("wlan0")) {
					continue;
				}

				byte[] macBytes = nif.getHardwareAddress();
				if (macBytes == null) {
					return "";
				}

				StringBuilder res1 = new StringBuilder();
				for (byte b : macBytes) {
					// Each byte adds two upper-case hex digits and a colon, so six bytes leave one
					// trailing colon, removed below to give 17 characters.
					res1.append(String.format("%02X:", b));
				}

				if (res1.length() > 0) {
					res1.deleteCharAt(res1.length() - 1);
				}
				return res1.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "02:00:00:00:00:00";
	}

	public static String getMacAddress(Context context) {
		String mac = "02:00:00:00:00:00";

		// The source depends on the API level: below 23 the Wi-Fi manager, exactly 23 the address
		// file, 24 and up the network interfaces.
		if (Build.VERSION.SDK_INT < 23) {
			mac = getMacDefault(context);
		} else if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 24) {
			mac = getMacFromFile();
		} else if (Build.VERSION.SDK_INT >= 24) {
			mac = getMacFromHardware();
		}

		return mac;
	}

	/**
	 * The key is IMEI|AndroidID|IP+UserAgent|MAC, with no separator between the IP and the user
	 * agent, so an empty IMEI still leaves a leading '|'.
	 */
	public static String getUniqueID() {
		final String string_split = "|";
		String key = "";
		String IMEI = getIMEI();
		Log.d("unique id", "IMEI" + IMEI);
		key += IMEI;
		String androidid = getAndroidID();
		Log.d("unique id", "Android ID" + androidid);
		key += string_split;
		key += androidid;
		String ip = getLocalIp();
		Log.d("unique id", "IP" + ip);
		String ua = getUserAgent();
		Log.d("unique id", "UserAgent" + ua);
		key += string_split;
		key += ip;
		key += ua;
		Log.d("unique id", ip + ua);
		String mac = getMacAddress(mContext);
		Log.d("unique id", "MAC" + mac);
		key += string_split;
		key += mac;
		Log.d("unique id", key);
		return key;
	}

	public static boolean checkIsRunningInEmulator() {
		// Reads the activity afresh into a local that shadows the cached mContext field.
		Cocos2dxActivity mContext = (Cocos2dxActivity) AppActivity.getContext();
		return EmulatorCheckUtil.isSimulator(mContext);
	}

	public static boolean hasSimCard() {
		TelephonyManager telMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		int simState = telMgr.getSimState();
		boolean result = true;
		// Only ABSENT and UNKNOWN count as no SIM; every other state, such as locked or ready,
		// returns true.
		switch (simState) {
		case TelephonyManager.SIM_STATE_ABSENT:
			result = false;
			break;
		case TelephonyManager.SIM_STATE_UNKNOWN:
			result = false;
			break;
		}
		Log.d("try", result ? "有SIM卡" : "无SIM卡");
		return result;
	}

	private static boolean isPad() {
		// The size bits are masked out of screenLayout, and large or xlarge layouts count as a
		// tablet.
		return (mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	@SuppressWarnings("unused")
	private static boolean isPads() {
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		assert wm != null;
		Display display = wm.getDefaultDisplay();
		@SuppressWarnings("unused")
		float width = display.getWidth();
		@SuppressWarnings("unused")
		float height = display.getHeight();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
		double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
		return Math.sqrt(x + y) >= 7;
	}

	public static boolean checkIsPad() {
		return isPad();
	}

	/**
	 * arg is a "|"-separated list. The result is 1 if any element exactly equals
	 * getNetworkOperator(), otherwise 0.
	 */
	public static int getProvidersName(String arg) {
		Log.v("initArg", arg);
		// split drops trailing empty strings, and an empty arg gives one empty element, which
		// matches only an empty operator string.
		String[] args = arg.split("\\|");
		int length = args.length;
		TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		int res = 0;
		String networkOperator = telephonyManager.getNetworkOperator();
		System.out.println("NetworkOperator:" + networkOperator);
		for (int i = 0; i < length; i++) {
			if (networkOperator.equals(args[i])) {
				res = 1;
				break;
			}
		}
		return res;
	}

}
