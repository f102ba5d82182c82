/*
 * Base class for relay tests: StandInServers start once per class, and before each test the SDK is
 * initialised with id 1001, debug logging on, the default environment and both protocol configs
 * reset, with every StandInServers flag usable and loginReply 1. Helpers open a relayed port,
 * connect, echo and poll for a condition or a report.
 */
package com.a00123.javasocket;

import static org.junit.Assert.assertTrue;

import com.a00123.javasocket.core.ip.ConnectionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

import standin.StandInServers;

/**
 * Runs the SDK against the stand-in servers: each test starts with no chosen node.
 */
public abstract class StandInTest {
    @BeforeClass
    public static void startServers() throws Exception {
        StandInServers.start();
    }

    @Before
    public void initSdk() {
        GYSocket.init(RuntimeEnvironment.getApplication(), 1001);
        GYSocket.setDEBUG(true);
        SDKConfig.setEnvironment("northwind");
        ConnectionManager.getInstance().resetConfig(0);
        ConnectionManager.getInstance().resetConfig(1);
        StandInServers.listUsable = true;
        StandInServers.getipUsable = true;
        StandInServers.specialUsable = true;
        StandInServers.loginReply = 1;
    }

    @After
    public void quiet() {
        GYSocket.setDEBUG(false);
        SDKConfig.setEnvironment("northwind");
    }

    /**
     * Binds and closes a ServerSocket to get a free number, then has the SDK open it for the given
     * protocol; UDP tests use the same number.
     */
    static int openPort(int protocol) throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        GYSocket.setPort(new int[]{port}, protocol);
        return port;
    }

    static Socket connect(int port) throws Exception {
        Socket client = new Socket("127.0.0.1", port);
        // An eight-second read timeout keeps a stalled relay from hanging a test.
        client.setSoTimeout(8000);
        return client;
    }

    /**
     * Reads until as many bytes as were sent have arrived or the stream ends, so a closed client
     * gives a shorter or empty string, which tests use to detect the close.
     */
    static String echo(Socket client, String text) throws Exception {
        client.getOutputStream().write(text.getBytes());
        byte[] buf = new byte[text.length()];
        int n = 0;
        for (int r; n < buf.length && (r = client.getInputStream().read(buf, n, buf.length - n)) > 0; n += r) {
        }
        return new String(buf, 0, n);
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // Checks every 50 ms and fails once ten seconds pass without the condition holding.
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(50)) {
            assertTrue("condition not met in 10 s", System.currentTimeMillis() < end);
        }
    }

    /** Waits for the IpReporter report that lists exactly these error codes. */
    static void awaitReport(final String errors) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Northwind SDK")) {
                    if (item.msg.contains("[IpReporter]") && item.msg.contains("errors=" + errors)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }
}
