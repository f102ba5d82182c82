/*
 * onCreate only records the activity here; the engine's own also loads its native code and builds
 * the GL view.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for the cocos2d-x engine: the running activity, given by getContext(). There is no GL
 * thread here, so runOnGLThread runs the task on the UI thread.
 */
public class Cocos2dxActivity extends Activity {
	private static Cocos2dxActivity sContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
	}

	public static Context getContext() {
		return sContext;
	}

	public void runOnGLThread(Runnable runnable) {
		runOnUiThread(runnable);
	}
}
