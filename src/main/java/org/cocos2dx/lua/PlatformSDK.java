/*
 * Receives the commands LuaJavaBridge dispatches and reports back to Lua as '|'-separated strings
 * through LuaJavaBridge.pushPlatformFunc. initToLua gathers platform resources, device facts and
 * the channel, sends them as an "onInit" message and then calls initSDK. reloginSDK answers with
 * "onChangeAccount|true", and submitExtendData keeps the latest role and zone fields in static
 * state. showExit lets only one exit dialog open at a time through mShowExit, and several entry
 * points have empty bodies.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import org.cocos2dx.utils.ActivityUtils;
import org.melleren.game6.R;

public class PlatformSDK {

	private static String TAG = "Legend";
	/**
	 * True while an exit dialog is up; cleared on dismiss and when the player confirms exit.
	 */
	private static boolean mShowExit = false;
	private static String mRoleId = null;
	private static String mRoleName = null;
	private static String mRoleLevel = null;
	private static String mZoneId = null;
	private static String mZoneName = null;

	public static void initToLua(Activity sActivity) {
		Log.e(TAG, "Lua初始化完成");
		String sku = sActivity.getString(R.string.app_sku);
		String platform = sActivity.getString(R.string.platform_name);
		String platformid = sActivity.getString(R.string.platform_id);
		// A resource id of 9999 means the id comes from the manifest meta-data key "platform_id";
		// a non-numeric resource value throws NumberFormatException here.
		if (Integer.parseInt(platformid) == 9999) {
			try {
				ApplicationInfo info = sActivity.getPackageManager().getApplicationInfo(sActivity.getPackageName(), PackageManager.GET_META_DATA);
				platformid = info.metaData.getString("platform_id");
			} catch (PackageManager.NameNotFoundException e1) {
				// If the package lookup fails, platformid keeps the value "9999".
				e1.printStackTrace();
			}
		}
		String deviceOs = Build.VERSION.RELEASE;
		String deviceVender = Build.MANUFACTURER;
		String deviceId = YileUtil.getUUID(AppActivity.instance);
		String deviceType = Build.MODEL;
		String centerUrl = sActivity.getString(R.string.userlogin_url);
		String channelID = ChannelUtil.getChannel(sActivity, "999999");
		// Field order is fixed: onInit, platform, id, sku, OS release, manufacturer, device id,
		// model, login URL, channel.
		LuaJavaBridge.pushPlatformFunc("onInit|" + platform + "|" + platformid + "|" + sku + "|" + deviceOs + "|"
				+ deviceVender + "|" + deviceId + "|" + deviceType + "|" + centerUrl + "|" + channelID);
		initSDK(sActivity);
	}

	public static void initSDK(Activity sActivity) {
	}

	public static void loginSDK(Activity sActivity) {
	}

	public static void onLogin(String id, String token) {
	}

	public static void testLogin(Activity sActivity, String account) {
	}

	public static void reloginSDK(Activity sActivity) {
		LuaJavaBridge.pushPlatformFunc("onChangeAccount|true");
	}

	public static void payForVcoin(Activity sActivity, String goodname, int price,  int number) {
	}

	public static void submitExtendData(Activity sActivity, String subType, String roleId, String roleName,
			String roleLevel, String zoneId, String zoneName, String roleGender, String roleJob, String roleVip) {
		// Only role and zone fields are kept; subType, gender, job and VIP level are not stored.
		mRoleId = roleId;
		mRoleName = roleName;
		mRoleLevel = roleLevel;
		mZoneId = zoneId;
		mZoneName = zoneName;
	}

	public static void switchToolBar(Activity sActivity, boolean isShow) {
	}

	public static void showAlert(Activity sActivity, String msg, int time) {
		YileUtil.showToast(sActivity, msg, time);
	}

	public static void showExit(Activity sActivity, boolean isingame) {
		if (!mShowExit) {
			AlertDialog.Builder builder = new AlertDialog.Builder(sActivity);
			builder.setTitle("退出游戏");
			builder.setMessage("真的要狠心退出游戏吗？");
			builder.setPositiveButton("再玩一会", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			builder.setNegativeButton("狠心退出", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mShowExit = false;
					// Activities are finished before System.exit ends the process.
					ActivityUtils.getInstance().finishAllActivity();
					System.exit(0);
				}
			});

			builder.setCancelable(true);
			// Set while the dialog is up, so a repeated request opens no second one.
			builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					mShowExit = false;
				}
			});
			mShowExit = true;
			builder.show();
		}
	}

}
