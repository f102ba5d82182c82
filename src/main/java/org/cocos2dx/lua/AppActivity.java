/*
 * Game activity that, once created, is published in the static instance and registered with
 * ActivityUtils so it can be finished on exit.
 */
package org.cocos2dx.lua;

import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.utils.ActivityUtils;

public class AppActivity extends Cocos2dxActivity {
	public static AppActivity instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		ActivityUtils.getInstance().addActivity(this);
	}
}
