/*
 * Checks that YouDunYunActivity's static calls reach the SDK: their effect shows in SDKConfig,
 * PortManager and the log lines Robolectric keeps in ShadowLog.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.*;

import com.a00123.javasocket.GYSocket;
import com.a00123.javasocket.SDKConfig;
import com.a00123.javasocket.connection.PortManager;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class YouDunYunActivityTest {
    @Before
    public void start() {
        // Runs AppActivity through create, start and resume before each test.
        Robolectric.buildActivity(AppActivity.class).setup();
    }

    private static boolean sdkDebugLogged() {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // A prefix match on the tag; the loop returns true at the first entry whose message
            // holds that text.
            if (item.tag.startsWith("Northwind SDK") && item.msg.contains("设置端口")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void initSetEnvSetPortShowLog_reachTheSdk() throws Exception {
        YouDunYunActivity.Init("123");
        assertTrue(GYSocket.isInit());
        assertEquals(Integer.valueOf(123), SDKConfig.AppID);
        YouDunYunActivity.SetEnv("test");
        assertEquals("test", SDKConfig.environmentURL);

        // Port 0 lets the system pick a free port; closing the socket again leaves that port
        // unused for SetPort to take.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        YouDunYunActivity.ShowLog(true);
        YouDunYunActivity.SetPort(port);
        assertNotNull(PortManager.getInstance().getPort(0, port));
        assertTrue(sdkDebugLogged());

        YouDunYunActivity.ShowLog(false);
        // Clears the earlier log, so the check below sees only what the second SetPort wrote with
        // logging off.
        ShadowLog.clear();
        YouDunYunActivity.SetPort(port);
        assertFalse(sdkDebugLogged());
    }

    @Test
    public void initWithNonNumericKey_throwsAndStoresNothing() {
        Integer before = SDKConfig.AppID;
        assertThrows(NumberFormatException.class, () -> YouDunYunActivity.Init("abc"));
        // Parsing fails before anything is stored, so AppID must keep its earlier value.
        assertEquals(before, SDKConfig.AppID);
    }
}
