/*
 * Reads the channel value from the app's manifest meta-data, falling back to the given default
 * when it is absent or the package lookup fails.
 */
package org.cocos2dx.lua;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ChannelUtil {
	public static String getChannel(Context context, String defaultChannel) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData != null && info.metaData.get("channel") != null) {
				// String.valueOf turns a numeric value such as 1001 into "1001".
				return String.valueOf(info.metaData.get("channel"));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return defaultChannel;
	}
}
