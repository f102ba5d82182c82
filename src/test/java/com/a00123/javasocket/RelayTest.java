/*
 * Runs the relay end to end against StandInServers: clients of a port opened through
 * GYSocket.setPort are forwarded to a node found by one list lookup. The node's login reply, a
 * refused port or another failure decides whether the client is closed and whether the node is
 * looked up again. StandInServers.listRequests counts list lookups and is the gauge for whether a
 * node was reused. Later tests drive single parts directly: HostGroupListener's callback counting,
 * ServerListParser.selectBest over live probes, and IpCache removal and reconnection.
 */
package com.a00123.javasocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.a00123.javasocket.access.ProtocolType;
import com.a00123.javasocket.callback.IpCallback;
import com.a00123.javasocket.connection.ConnectionRegistry;
import com.a00123.javasocket.connection.session.ServerLinkSession;
import com.a00123.javasocket.core.connection.link.remote.Connection;
import com.a00123.javasocket.core.ip.ConnectionManager;
import com.a00123.javasocket.core.ip.ServerListParser;
import com.a00123.javasocket.core.ip.connect.ConnectResult;
import com.a00123.javasocket.core.ip.connect.IpTcpConnectResult;
import com.a00123.javasocket.core.ip.fetch.cache.CachedIpSelector;
import com.a00123.javasocket.core.ip.fetch.cache.HostGroupListener;
import com.a00123.javasocket.core.ip.fetch.cache.IpCache;
import com.a00123.javasocket.ip.model.IpDetail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class RelayTest extends StandInTest {
    /**
     * A loopback port on which nothing is expected to listen, used wherever a node's connection
     * must be refused.
     */
    private static final int DEAD_PORT = 30019;

    @Test
    public void tcpClientsAreRelayedToTheNodeAndClosedWithIt() throws Exception {
        // Connections left registered by earlier tests are the baseline, so the counts below are
        // relative to it rather than to zero.
        final int registered = ConnectionRegistry.getInstance().getConnections().size();
        int port = openPort(ProtocolType.TCP);
        int lookups = StandInServers.listRequests.get();
        Socket first = connect(port);
        assertEquals("hello", echo(first, "hello"));
        assertEquals("again", echo(first, "again"));
        // Exactly one list lookup served both echoes of the first client, and the second client
        // must not add another.
        assertEquals(lookups + 1, StandInServers.listRequests.get());
        Socket second = connect(port);
        assertEquals("second", echo(second, "second"));
        assertEquals("a second client uses the chosen node", lookups + 1, StandInServers.listRequests.get());

        // Closing one client drops its node connection from the registry while the second client's
        // stays, hence baseline plus one.
        first.close();
        awaitRegistered(registered + 1);
        // Closing the node side must end the second client too; read returns -1 at end of stream.
        StandInServers.closeNodeConnections();
        assertEquals("the node closing closes the client", -1, second.getInputStream().read());
        awaitRegistered(registered);
    }

    /**
     * Polls the registry size until it equals the given count, failing after await's ten seconds.
     */
    private static void awaitRegistered(final int connections) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ConnectionRegistry.getInstance().getConnections().size() == connections;
            }
        });
    }

    @Test
    public void udpDatagramsAreRelayed() throws Exception {
        int port = openPort(ProtocolType.UDP);
        try (DatagramSocket client = new DatagramSocket()) {
            // An eight-second bound on each receive turns a lost datagram into a failure instead
            // of a hang.
            client.setSoTimeout(8000);
            for (String text : new String[]{"hello", "again"}) {
                // Each text goes to the opened port on loopback, and the reply must carry the same
                // text back; 64 bytes is ample for these texts.
                client.send(new DatagramPacket(text.getBytes(), text.length(), InetAddress.getLoopbackAddress(), port));
                DatagramPacket reply = new DatagramPacket(new byte[64], 64);
                client.receive(reply);
                assertEquals(text, new String(reply.getData(), 0, reply.getLength()));
            }
        }
    }

    @Test
    public void aNodeThatRefusesClosesTheClientAndIsLookedUpAfresh() throws Exception {
        int port = openPort(ProtocolType.TCP);
        try (Socket client = connect(port)) {
            assertEquals("hello", echo(client, "hello"));
        }
        int lookups = StandInServers.listRequests.get();
        // With loginReply -1 the client must get nothing back, and the empty result must not come
        // before 500 ms have passed.
        StandInServers.loginReply = -1;
        try (Socket client = connect(port)) {
            long start = System.currentTimeMillis();
            assertEquals("no reply within 500 ms", "", echo(client, "x"));
            assertTrue(System.currentTimeMillis() - start >= 500);
        }
        // A reply of 0 also closes the client without a new lookup at that moment; the lookup only
        // shows up on the next connect, which the count after reply 1 checks.
        StandInServers.loginReply = 0;
        try (Socket client = connect(port)) {
            assertEquals("reply 0", "", echo(client, "x"));
        }
        assertEquals(lookups, StandInServers.listRequests.get());
        StandInServers.loginReply = 1;
        try (Socket client = connect(port)) {
            assertEquals("hello", echo(client, "hello"));
        }
        assertEquals("after reply 0 the node is looked up afresh", lookups + 1, StandInServers.listRequests.get());

        // Pointing the TCP config at DEAD_PORT makes the next node connection refused; the client
        // must still be served, through one more list lookup.
        ConnectionManager.getInstance().setConfig(ProtocolType.TCP, "127.0.0.1", DEAD_PORT, DEAD_PORT, DEAD_PORT);
        try (Socket client = connect(port)) {
            assertEquals("a refused port is looked up afresh", "hello", echo(client, "hello"));
        }
        assertEquals(lookups + 2, StandInServers.listRequests.get());

        try (Socket client = connect(port)) {
            assertEquals("hello", echo(client, "hello"));
            // Collections.max by id picks the registered connection with the greatest id, which is
            // taken here as this client's node connection.
            Connection remote = Collections.max(ConnectionRegistry.getInstance().getConnections(),
                    Comparator.comparing(Connection::getId));
            // Reporting a timeout ConnectException through a ServerLinkSession for that id must
            // close the client, unlike the refusal above.
            new ServerLinkSession(remote.getId()).onFailed("127.0.0.1", new ConnectException("Connection timed out"));
            assertEquals("a failure other than a refusal closes the client", -1, client.getInputStream().read());
        }
    }

    @Test
    public void aCachedIpThatRejectsTheLoginIsClosed() throws Exception {
        // A local ServerSocket plays the cached node, so this thread can see the selector's
        // connection and answer it.
        try (ServerSocket node = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            final IpDetail ip = node("127.0.0.1", 1, 0, 1, node.getLocalPort());
            ip.setInPort(node.getLocalPort());
            // selectIp runs on another thread so that this thread is free to accept and answer the
            // connection it makes.
            new Thread(() -> new CachedIpSelector(ip, 1000L, ProtocolType.TCP).selectIp()).start();
            try (Socket verify = node.accept()) {
                // The five-second timeout turns a selector that never closes into a
                // SocketTimeoutException and a failed test.
                verify.setSoTimeout(5000);
                // A single 0 byte is the rejection; whatever the selector sends next is drained
                // until it closes, and only a close ends the loop with -1.
                verify.getOutputStream().write(0);
                InputStream in = verify.getInputStream();
                int n;
                while ((n = in.read(new byte[64])) > 0) {
                }
                assertEquals(-1, n);
            }
        }
    }

    /**
     * Created once and kept open for the whole class, so every call returns the same full port.
     */
    private static ServerSocket full;

    /** A port whose accept queue is full, so that a further connect gets no answer. */
    private static int hangingPort() throws Exception {
        if (full == null) {
            // Connects without ever accepting, until one connect times out after 300 ms; that
            // timeout is the loop's only exit and leaves the port answering nothing.
            full = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            try {
                for (;;) {
                    new Socket().connect(full.getLocalSocketAddress(), 300);
                }
            } catch (SocketTimeoutException e) {
            }
        }
        return full.getLocalPort();
    }

    @Test
    public void anUnreachableListServiceFailsTheLookupAndClosesTheClient() throws Exception {
        // With this environment every step of the lookup fails, so the client gets an empty echo
        // and the report lists four codes.
        SDKConfig.setEnvironment("unreachable");
        try (Socket client = connect(openPort(ProtocolType.TCP))) {
            assertEquals("", echo(client, "hello"));
        }
        awaitReport("[103, 101, 111, 115]");
    }

    /**
     * The given port is passed as both port arguments of IpDetail and the sixth argument is always
     * 0.
     */
    private static IpDetail node(String ip, int nodeType, int curCon, int useType, int port) {
        return new IpDetail(nodeType, curCon, useType, port, port, 0, ip);
    }

    @Test
    public void hostGroupsRunTheCallbackOnceTheFirstGroupConnectsOrAllHaveFailed() {
        // Three hosts: c alone with node type 2 and CurCon 1, and a and b sharing type 3 and
        // CurCon 5; the assertions show the a and b group ranking above c.
        final AtomicInteger runs = new AtomicInteger();
        HostGroupListener listener = new HostGroupListener(new Runnable() {
            @Override
            public void run() {
                runs.incrementAndGet();
            }
        }, new ArrayList<>(Arrays.asList(node("c", 2, 1, 0, 0), node("a", 3, 5, 0, 0), node("b", 3, 5, 0, 0))));
        // Trace: c connects but the a and b group still leads with b pending, so nothing runs; b
        // connecting makes the leading group connected (1); b failing leaves that group all
        // failed, so c's earlier connection now counts (2); c failing means every host failed (3).
        listener.onConnected("c");
        listener.onFailed("a", null);
        assertEquals("c's group is not first while b is pending", 0, runs.get());
        listener.onConnected("b");
        assertEquals(1, runs.get());
        listener.onFailed("b", null);
        assertEquals("c connected earlier and its group is first now", 2, runs.get());
        listener.onFailed("c", null);
        assertEquals("every host failed", 3, runs.get());
    }

    @Test
    public void selectBestTakesTheHighestConnectedNodeAndReleasesEveryProbe() throws Exception {
        // An empty map yields null rather than a node.
        assertNull(ServerListParser.selectBest(new HashMap<ConnectResult, IpDetail>()));
        final Map<ConnectResult, IpDetail> probes = new HashMap<>();
        // Node types 1 to 3 rank the candidates; the type 3 entry points at DEAD_PORT, so the
        // highest type that connects is type 2 at B_PORT.
        probes.put(new IpTcpConnectResult("127.0.0.1", StandInServers.R_PORT), node("10.0.0.1", 1, 0, 0, 0));
        probes.put(new IpTcpConnectResult("127.0.0.1", StandInServers.B_PORT), node("10.0.0.2", 2, 0, 0, 0));
        probes.put(new IpTcpConnectResult("127.0.0.1", DEAD_PORT), node("10.0.0.3", 3, 0, 0, 0));
        for (ConnectResult probe : probes.keySet()) {
            probe.connect();
        }
        // selectBest is only called once every probe has either connected or failed, so no pending
        // probe affects the pick.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (ConnectResult probe : probes.keySet()) {
                    if (!probe.isConnected() && !probe.isFailed()) {
                        return false;
                    }
                }
                return true;
            }
        });
        assertEquals("10.0.0.2", ServerListParser.selectBest(probes).getIp());
        // The map is emptied by selectBest itself, not by the test.
        assertTrue(probes.isEmpty());
    }

    @Test
    public void removingACachedIpReconnectsTheRestOrFailsWhenNoneIsLeft() throws Exception {
        // Records each callback in call order so the whole sequence is compared at once.
        final List<String> results = new ArrayList<>();
        IpCallback record = new IpCallback() {
            @Override
            public void onSuccess(IpDetail ip) {
                results.add(ip.getIp() + ":" + ip.getInPort());
            }

            @Override
            public void onFailure() {
                results.add("failure");
            }
        };
        IpCache cache = IpCache.getInstance();
        cache.updateCache(ProtocolType.TCP, Arrays.asList(node("127.0.0.2", 2, 0, 1, DEAD_PORT),
                node("127.0.0.1", 1, 0, 1, StandInServers.R_PORT)), record);
        // Removing the dead node returns true because a node remains; removing the last returns
        // false. Expected sequence: the update connects to the live node, the first removal
        // reconnects it, and the second, leaving nothing, reports failure.
        assertTrue(cache.removeFromCache("127.0.0.2", ProtocolType.TCP, record));
        assertFalse(cache.removeFromCache("127.0.0.1", ProtocolType.TCP, record));
        assertEquals(Arrays.asList("127.0.0.1:" + StandInServers.R_PORT, "127.0.0.1:" + StandInServers.R_PORT, "failure"), results);
        results.clear();
        // A node on the full port never answers, so the only result is a failure, and it must
        // already be recorded when updateCache returns.
        cache.updateCache(ProtocolType.TCP, Arrays.asList(node("127.0.0.1", 1, 0, 1, hangingPort())), record);
        assertEquals("no probe answers within 500 ms", Arrays.asList("failure"), results);
    }
}
