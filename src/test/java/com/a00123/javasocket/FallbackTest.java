package com.a00123.javasocket;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class FallbackTest extends RelayTest {
    @Test
    public void httpsGetip() throws Exception {
        SDKConfig.setEnvironment("nolist");
        int port = freePort();
        GYSocket.setPort(new int[]{port});
        try (Socket client = new Socket("127.0.0.1", port)) {
            client.setSoTimeout(8000);
            assertEquals("hello", echo(client, "hello"));
        }
    }
}
