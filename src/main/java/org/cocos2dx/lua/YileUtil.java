/*
 * Static helpers that report device and app facts and perform app actions. The only state is
 * sProgressDialog, which show and hide touch only inside runnables on the main looper, so those
 * runnables run in the order they were posted.
 */
package org.cocos2dx.lua;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.widget.Toast;

import org.cocos2dx.utils.ActivityUtils;

import java.io.File;
import java.util.UUID;

/**
 * Device facts and actions for LuaJavaBridge and PlatformSDK. Lua calls come on the engine's
 * thread, so the toast and the progress dialog are posted to the UI thread.
 */
public class YileUtil {
	private static ProgressDialog sProgressDialog;

	public static String getUUID(Context context) {
		SharedPreferences sp = context.getSharedPreferences("yile", Context.MODE_PRIVATE);
		// Created once and stored, so later calls return the same id until the app's data is
		// cleared.
		String uuid = sp.getString("uuid", null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			sp.edit().putString("uuid", uuid).apply();
		}
		return uuid;
	}

	public static String getSystemName() {
		return "android";
	}

	public static void openURL(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static void showToast(final Context context, final String message, final int iLong) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// 0 means a short toast; any other value, not just 1, means a long one.
				Toast.makeText(context, message, iLong == 0 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
			}
		});
	}

	/** 0 no network, 1 Wi-Fi, 2 another connected network. */
	public static int getNetState(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return 0;
		}
		// For example, a connected mobile data network returns 2.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
	}

	public static int getBatteryState(Context context) {
		BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
		// Charge as a percentage from 0 to 100, read from the system battery service.
		return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
	}

	public static void exitGame(Context context) {
		ActivityUtils.getInstance().finishAllActivity();
		// Activities are finished first and then the process is killed, so nothing after this call
		// runs.
		Process.killProcess(Process.myPid());
	}

	public static void showActivityIndicator(final Context context, final String message) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// The dialog is built once with the first context given; later calls only change
				// its message until hide clears it.
				if (sProgressDialog == null) {
					sProgressDialog = new ProgressDialog(context);
				}
				sProgressDialog.setMessage(message);
				sProgressDialog.show();
			}
		});
	}

	public static void hideActivityIndicator(Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (sProgressDialog != null) {
					sProgressDialog.dismiss();
					// Cleared so the next show builds a new dialog with the context passed then.
					sProgressDialog = null;
				}
			}
		});
	}

	public static String getVersion(Context context) {
		return getPackageInfo(context).versionName;
	}

	public static int getVersionCode(Context context) {
		return getPackageInfo(context).versionCode;
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// The app's own package is expected to exist, so a lookup failure is rethrown
			// unchecked.
			throw new RuntimeException(e);
		}
	}

	public static void restartApp(Context context) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// CLEAR_TASK together with NEW_TASK drops the current activity stack and starts the launch
		// activity afresh.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}

	public static void installApk(Context context, String apkPath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Points the installer at a file Uri built from the path.
		intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static boolean existSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static String getSDCardPath() {
		// An empty string when external storage is not mounted.
		return existSDCard() ? Environment.getExternalStorageDirectory().getPath() : "";
	}
}
