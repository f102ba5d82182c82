/*
 * Checks the Java side that Lua calls into. Each test builds a fresh AppActivity and reads what
 * LuaJavaBridge sends to Lua from Robolectric's log under the Lua tag, and toasts, dialogs,
 * started intents, clipboard and process state through Robolectric shadows. Platform facts are set
 * on the shadowed ConnectivityManager, BatteryManager, TelephonyManager, Build and Environment
 * before the matching getter is asked. Calls that post to the main thread only show up after idle
 * drains the main looper.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.lang.reflect.Field;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LuaJavaBridgeTest {
	private AppActivity activity;
	private Application app;

	/**
	 * Each test is a fresh start of the app. LuaJavaBridge reads the engine's context once, at class
	 * init, and the class outlives a test here, so it is pointed at this test's activity.
	 */
	@Before
	public void start() throws Exception {
		activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		app = RuntimeEnvironment.getApplication();
		Field context = LuaJavaBridge.class.getDeclaredField("mContext");
		context.setAccessible(true);
		context.set(null, Cocos2dxActivity.getContext());
	}

	/**
	 * Joins every message logged under the Lua tag, each followed by a newline, so a test compares
	 * all output with one string.
	 */
	private static String lua() {
		StringBuilder sb = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Lua")) {
			sb.append(item.msg).append('\n');
		}
		return sb.toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Takes the next intent the application was asked to start; successive calls return successive
	 * intents.
	 */
	private Intent started() {
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void start_setsInstanceAndEngineContext() {
		assertSame(activity, AppActivity.instance);
		assertSame(activity, Cocos2dxActivity.getContext());
	}

	@Test
	public void setPlatfromListener_sendsOnInitWithChannel() {
		LuaJavaBridge.setPlatfromListener(7);
		idle();
		// The uuid is read back from system_code since it differs between runs; the rest of the
		// line is fixed fields joined by |.
		String uuid = LuaJavaBridge.getConfigString("system_code");
		String head = "function 7: onInit|melleren|1001|org.melleren.game6|" + Build.VERSION.RELEASE + "|"
				+ Build.MANUFACTURER + "|" + uuid + "|" + Build.MODEL + "|http://127.0.0.1:8080/userlogin|";
		// Without a channel in the application's meta-data the last field is 999999; putting
		// channel 42 there changes only that field.
		assertEquals(head + "999999\n", lua());

		Bundle meta = new Bundle();
		meta.putInt("channel", 42);
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
		// Clearing the log keeps the second check to the second onInit line.
		ShadowLog.clear();
		LuaJavaBridge.setPlatfromListener(7);
		idle();
		assertEquals(head + "42\n", lua());
	}

	@Test
	public void callPlatformFunc_relogin_alert_showExit_submitExtendData() throws Exception {
		LuaJavaBridge.setPlatfromListener(3);
		idle();
		// The onInit line from setPlatfromListener is cleared, so only the calls below count.
		ShadowLog.clear();
		LuaJavaBridge.callPlatformFunc("{\"func\":\"relogin\"}");
		// Each call is JSON with a func key: relogin reports onChangeAccount to listener 3, alert
		// with time 1 shows a long toast, showExit shows an alert dialog, and submitExtendData
		// stores the role id in PlatformSDK's static mRoleId.
		LuaJavaBridge.callPlatformFunc("{\"func\":\"alert\",\"msg\":\"hi\",\"time\":1}");
		LuaJavaBridge.callPlatformFunc("{\"func\":\"showExit\"}");
		LuaJavaBridge.callPlatformFunc("{\"func\":\"submitExtendData\",\"subType\":\"1\",\"roleId\":\"r9\",\"roleName\":\"n\","
				+ "\"roleLevel\":\"2\",\"zoneId\":\"z\",\"zoneName\":\"zn\",\"roleGender\":\"g\",\"roleJob\":\"j\",\"roleVip\":\"v\"}");
		idle();
		assertEquals("function 3: onChangeAccount|true\n", lua());
		assertEquals("hi", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		Field roleId = PlatformSDK.class.getDeclaredField("mRoleId");
		roleId.setAccessible(true);
		assertEquals("r9", roleId.get(null));
	}

	@Test
	public void callPlatformFunc_missingAlertKeyOrBadJson_onlyLogs() {
		// An alert without time and unparsable JSON show nothing; only the Legend log records the
		// missing-key message and a parse-error line.
		LuaJavaBridge.callPlatformFunc("{\"func\":\"alert\",\"msg\":\"hi\"}");
		LuaJavaBridge.callPlatformFunc("{func");
		idle();
		assertEquals(0, ShadowToast.shownToastCount());
		StringBuilder sb = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Legend")) {
			sb.append(item.msg).append('\n');
		}
		assertTrue(sb.toString(), sb.toString().contains("No value for time\n"));
		assertTrue(sb.toString(), sb.toString().contains("Json解析错误\n"));
	}

	@Test
	public void factsForLua() {
		// Unknown keys give an empty string, as assets_code does here.
		assertEquals("android", LuaJavaBridge.getConfigString("system_name"));
		assertEquals("ml", LuaJavaBridge.getConfigString("platform_tag"));
		assertEquals("melleren", LuaJavaBridge.getConfigString("platform_name"));
		assertEquals("1001", LuaJavaBridge.getConfigString("platform_id"));
		assertEquals("org.melleren.game6", LuaJavaBridge.getConfigString("app_sku"));
		assertEquals("1.0.0", LuaJavaBridge.getConfigString("version"));
		assertEquals("1", LuaJavaBridge.getConfigString("version_code"));
		assertEquals("", LuaJavaBridge.getConfigString("assets_code"));
		// device_size is two integers joined by |.
		assertTrue(LuaJavaBridge.getConfigString("device_size").matches("\\d+\\|\\d+"));
		assertEquals("", LuaJavaBridge.getConfigString("no_such_key"));
		assertEquals("1.0.0", LuaJavaBridge.getVersion());
		assertEquals(1, LuaJavaBridge.getVersionCode());

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network gives state 0; mobile gives 2 and counts as not connected; Wi-Fi gives
		// 1 and is the only state that counts as connected.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(0, LuaJavaBridge.getNetState());
		assertEquals(0, LuaJavaBridge.isNetworkConnected());
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(2, LuaJavaBridge.getNetState());
		assertEquals(0, LuaJavaBridge.isNetworkConnected());
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(1, LuaJavaBridge.getNetState());
		assertEquals(1, LuaJavaBridge.isNetworkConnected());

		// The battery level is the shadowed capacity property, 57.
		shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE))
				.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 57);
		assertEquals(57, LuaJavaBridge.getBatteryState());
		assertTrue(LuaJavaBridge.getStatusBarHeight() > 0);
		assertFalse(LuaJavaBridge.checkIsPad());

		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		assertFalse(LuaJavaBridge.hasSimCard());
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		assertTrue(LuaJavaBridge.hasSimCard());
		// With operator 46001 the result is 1 when that code is among the given ones and 0 when it
		// is not.
		shadowOf(tm).setNetworkOperator("46001");
		assertEquals(1, LuaJavaBridge.getProvidersName("46000|46001"));
		assertEquals(0, LuaJavaBridge.getProvidersName("46000"));

		// The default Robolectric build is not taken for an emulator; a fingerprint starting with
		// generic flips the result.
		assertFalse(LuaJavaBridge.checkIsRunningInEmulator());
		ShadowBuild.setFingerprint("generic/sdk/x86");
		assertTrue(LuaJavaBridge.checkIsRunningInEmulator());

		// Mounted external storage gives its directory path; removed storage gives false and an
		// empty path.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(LuaJavaBridge.existSDCard());
		assertEquals(Environment.getExternalStorageDirectory().getPath(), LuaJavaBridge.getSDCardPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(LuaJavaBridge.existSDCard());
		assertEquals("", LuaJavaBridge.getSDCardPath());

		// The MAC may be empty; the pattern allows six uppercase hex pairs or nothing.
		String mac = LuaJavaBridge.getMacAddress(activity);
		assertTrue(mac, mac.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}|"));
		// getUniqueID must be |-joined fields whose third ends with the http.agent value set here
		// and whose last is the MAC read above.
		System.setProperty("http.agent", "Dalvik/2.1.0");
		String id = LuaJavaBridge.getUniqueID();
		assertTrue(id, id.matches("[^|]*\\|[^|]*\\|[^|]*Dalvik/2\\.1\\.0\\|.*") && id.endsWith("|" + mac));
	}

	@Test
	public void actions() {
		// showToast with 0 gives a short toast; idle runs what the three actions posted to the
		// main thread before the checks.
		LuaJavaBridge.showToast("hello", 0);
		LuaJavaBridge.copyToClipboard("abc");
		LuaJavaBridge.showActivityIndicator("Loading");
		idle();
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
		ClipboardManager cb = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("abc", cb.getPrimaryClip().getItemAt(0).getText().toString());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());
		// hideActivityIndicator must dismiss the same ProgressDialog once the looper runs.
		LuaJavaBridge.hideActivityIndicator();
		idle();
		assertFalse(dialog.isShowing());

		// Each started intent is taken in turn: openURL gives ACTION_VIEW with the URL as data,
		// restartApp relaunches AppActivity, and installApk gives a file URI with the
		// package-archive MIME type.
		LuaJavaBridge.openURL("http://example.org/a");
		Intent view = started();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.org/a", view.getDataString());
		LuaJavaBridge.restartApp();
		Intent restart = started();
		assertEquals(AppActivity.class.getName(), restart.getComponent().getClassName());
		// Only the NEW_TASK and CLEAR_TASK bits are masked and compared, so other flags may also
		// be set.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
				restart.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
		LuaJavaBridge.installApk("/sdcard/game.apk");
		Intent install = started();
		assertEquals("file:///sdcard/game.apk", install.getDataString());
		assertEquals("application/vnd.android.package-archive", install.getType());

		// Calling a Lua global is logged as the function name and its argument, with no idle
		// needed.
		LuaJavaBridge.CallLuaGlobalFunctionWithString("onPay", "ok");
		assertEquals("global onPay: ok\n", lua());

		// exitGame must both finish the activity and kill this process's pid, which Robolectric
		// only records.
		LuaJavaBridge.exitGame();
		assertTrue(activity.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
