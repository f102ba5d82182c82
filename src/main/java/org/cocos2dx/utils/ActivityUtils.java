/*
 * Process-wide list of registered activities. finishAllActivity finishes each one in the order
 * added and then empties the list; nothing else removes entries.
 */
package org.cocos2dx.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class ActivityUtils {
	private static final ActivityUtils INSTANCE = new ActivityUtils();
	private final List<Activity> activities = new ArrayList<Activity>();

	public static ActivityUtils getInstance() {
		return INSTANCE;
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public void finishAllActivity() {
		for (Activity activity : activities) {
			activity.finish();
		}
		activities.clear();
	}
}
