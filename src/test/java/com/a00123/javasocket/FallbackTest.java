/*
 * Pushes the SDK's node lookup into each fallback by switching StandInServers flags or the
 * environment, then relays one TCP echo and waits for the IpReporter log line whose error list
 * matches. StandInTest resets every flag and the environment before each test, so a test sets only
 * what it breaks.
 */
package com.a00123.javasocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.a00123.javasocket.access.ProtocolType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.Socket;

import standin.StandInServers;

/**
 * The lookup's fallbacks, in their fixed order; the report lists one code a failed step.
 */
@RunWith(RobolectricTestRunner.class)
public class FallbackTest extends StandInTest {

    /**
     * Opening a TCP port and passing one echo through it is what makes the SDK run the lookup
     * whose report the caller then awaits.
     */
    private static void relayed() throws Exception {
        try (Socket client = connect(openPort(ProtocolType.TCP))) {
            assertEquals("hello", echo(client, "hello"));
        }
    }

    @Test
    public void anUnresolvedListHostFallsBackToHttpsGetip() throws Exception {
        SDKConfig.setEnvironment("nolist");
        relayed();
        awaitReport("[101, 101]");
    }

    @Test
    public void anUnusableGetipFallsBackToSpecial() throws Exception {
        SDKConfig.setEnvironment("nolist");
        StandInServers.getipUsable = false;
        relayed();
        awaitReport("[101, 101, 113]");
    }

    @Test
    public void anUnusableListIsAskedForAgainThenSpecial() throws Exception {
        StandInServers.listUsable = false;
        relayed();
        awaitReport("[105, 109]");
    }

    @Test
    public void whenEveryStepFailsEveryWaitingClientIsClosedWithinTenSeconds() throws Exception {
        StandInServers.listUsable = false;
        StandInServers.specialUsable = false;
        int port = openPort(ProtocolType.TCP);
        long start = System.currentTimeMillis();
        // Both clients connect before either echoes, so both wait on the same failing lookup; an
        // empty echo means the client was closed without a reply.
        try (Socket first = connect(port); Socket second = connect(port)) {
            assertEquals("", echo(first, "hello"));
            assertEquals("", echo(second, "hello"));
        }
        // The ten-second bound covers both clients and is measured from before the first connect.
        assertTrue(System.currentTimeMillis() - start < 10000);
        awaitReport("[105, 109, 117]");
    }
}
