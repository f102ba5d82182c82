/*
 * Starts WXEntryActivity with WeChat results built from IWXAPI's extras and reads what Lua would
 * have received from the "Lua" log tag that Cocos2dxLuaJavaBridge writes.
 */
package org.melleren.wxapi;

import static org.junit.Assert.*;

import android.content.Intent;

import com.tencent.mm.sdk.openapi.IWXAPI;

import org.cocos2dx.lua.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    @Before
    public void start() {
        Robolectric.buildActivity(AppActivity.class).setup();
    }

    /** Starts WXEntryActivity with a result and gives what Lua received. */
    private static String result(int type, int errCode, String code) {
        // Clears first, so only this start's Lua lines are returned.
        ShadowLog.clear();
        Intent intent = new Intent().putExtra(IWXAPI.EXTRA_RESP_TYPE, type)
                .putExtra(IWXAPI.EXTRA_ERR_CODE, errCode).putExtra(IWXAPI.EXTRA_AUTH_CODE, code);
        WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class, intent).create().get();
        assertTrue(wx.isFinishing());
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Lua")) {
            sb.append(item.msg).append('\n');
        }
        return sb.toString();
    }

    @Test
    public void authCancelAndShare_reachLuaAndFinish() {
        // The code "a'b\n" reaches Lua with its quote escaped as \' and its newline as \010,
        // inside a single-quoted string.
        assertEquals("global WxAuthInfo: {code = 'a\\'b\\010' ,appid = 'wx0000000000000000',"
                + "secret = '00000000000000000000000000000000'}\n", result(1, 0, "a'b\n"));
        // -2 is ERR_USER_CANCEL, so a cancel is reported with an empty value.
        assertEquals("global WxAuthCancel: \n", result(1, -2, null));
        // For a share, type 2, the error code itself, here -4, is passed on.
        assertEquals("global WxShareReward: -4\n", result(2, -4, null));
    }

    @Test
    public void resultAfterTheGameWasKilled_stillReachesLua() {
        // A null AppActivity.instance must not stop the result from reaching Lua.
        AppActivity.instance = null;
        assertEquals("global WxShareReward: 0\n", result(2, 0, null));
    }

    @Test
    public void authWithOtherCode_sendsNothingButFinishes() {
        // A sign-in error other than 0 or -2, here -4, produces no Lua call.
        assertEquals("", result(1, -4, "c"));
    }
}
