/*
 * Runs as one Robolectric test: sets up AppActivity, registers Lua listener 1, turns logging on,
 * initialises, sets the environment and opens the port, then idles the main looper until the time
 * is up.
 */
package org.cocos2dx.lua;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start (see README): launches AppActivity under Robolectric, plays the Lua scripts' first
 * calls as the engine would, prints what reaches Lua, and keeps the opened port relaying for
 * -Dstart.seconds. Not a test: `mvn test` leaves it out, `-Dtest=AppStart` runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // Robolectric's log goes to stdout, so the lines sent to Lua are printed as they happen.
        ShadowLog.stream = System.out;
        Robolectric.buildActivity(AppActivity.class).setup();
        LuaJavaBridge.setPlatfromListener(1);
        YouDunYunActivity.ShowLog(true);
        YouDunYunActivity.Init(System.getProperty("start.key", "1001"));
        YouDunYunActivity.SetEnv(System.getProperty("start.env", "northwind"));
        // The properties start.key, start.env, start.port and start.seconds override the defaults
        // passed here.
        int port = Integer.getInteger("start.port", 7001);
        YouDunYunActivity.SetPort(port);
        System.out.println("AppActivity started; game clients on 127.0.0.1:" + port + " are relayed");
        // Idling the main looper every 100 ms runs the work posted to it, which Robolectric
        // otherwise leaves queued.
        for (long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 60);
                System.currentTimeMillis() < end; Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
