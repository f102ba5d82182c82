package com.a00123.javasocket;

import static org.junit.Assert.assertEquals;

import com.a00123.javasocket.core.ip.ConnectionManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class RelayTest {
    @BeforeClass
    public static void servers() throws Exception {
        StandInServers.start();
    }

    @Before
    public void init() {
        ShadowLog.stream = System.out;
        GYSocket.init(RuntimeEnvironment.getApplication(), 1001);
        GYSocket.setDEBUG(true);
        SDKConfig.setEnvironment("northwind");
        ConnectionManager.getInstance().resetConfig(0);
        ConnectionManager.getInstance().resetConfig(1);
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static String echo(Socket client, String text) throws Exception {
        client.getOutputStream().write(text.getBytes());
        byte[] buf = new byte[text.length()];
        InputStream in = client.getInputStream();
        int n = 0;
        while (n < buf.length) {
            int r = in.read(buf, n, buf.length - n);
            if (r < 0) break;
            n += r;
        }
        return new String(buf, 0, n);
    }

    @Test
    public void tcpRelay() throws Exception {
        int port = freePort();
        GYSocket.setPort(new int[]{port});
        try (Socket client = new Socket("127.0.0.1", port)) {
            client.setSoTimeout(5000);
            assertEquals("hello", echo(client, "hello"));
            assertEquals("again", echo(client, "again"));
        }
    }
}
