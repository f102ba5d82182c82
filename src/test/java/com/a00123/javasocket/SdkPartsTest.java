/*
 * Checks single SDK parts under Robolectric: GYSocket.init and its id and config checks, port
 * opening through PortManager, packet headers built and read by PacketBuilder, server-list
 * parsing, filtering and grouping in ServerListParser, saved IPs through NetUtils and
 * util.IpCache, and the e type. Failure codes reach the tests through GYSocket's failure callback
 * into codes. keep and restore wrap every test so AppID, environment, callback and debug logging
 * do not leak into the next one.
 */
package com.a00123.javasocket;

import static org.junit.Assert.*;

import android.content.Context;
import android.util.Base64;

import com.a00123.javasocket.access.SocketConfig;
import com.a00123.javasocket.connection.PortManager;
import com.a00123.javasocket.connection2.BaseServer;
import com.a00123.javasocket.connection2.LocalServer;
import com.a00123.javasocket.connection2.TcpPort;
import com.a00123.javasocket.core.log.Log2;
import com.a00123.javasocket.ip.model.IpDetail;
import com.a00123.javasocket.util.AesCipher;
import com.a00123.javasocket.util.IpCache;
import com.a00123.javasocket.util.IpCache.CacheType;
import com.a00123.javasocket.util.NetUtils;

import io.openinstall.h.e;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.Closeable;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import static com.a00123.javasocket.core.ip.ServerListParser.*;
import static com.a00123.javasocket.packet.PacketBuilder.*;

@RunWith(RobolectricTestRunner.class)
public class SdkPartsTest {
    private Context ctx;
    /**
     * Failure codes from GYSocket.setFailureCallBack in arrival order; tests compare it with exact
     * lists, so an extra or missing code fails.
     */
    private final List<Integer> codes = new ArrayList<>();
    private Integer appId;
    private String env;

    @Before
    public void keep() {
        ctx = RuntimeEnvironment.getApplication();
        // Saved so restore can put back the values other test classes rely on.
        appId = SDKConfig.AppID;
        env = SDKConfig.environmentURL;
        GYSocket.setFailureCallBack(codes::add);
    }

    @After
    public void restore() {
        SDKConfig.setAppID(appId);
        SDKConfig.setEnvironment(env);
        GYSocket.setFailureCallBack(null);
        GYSocket.setDEBUG(false);
    }

    // ---- Init
    @Test
    public void init() {
        GYSocket.init(ctx, 4321);
        assertTrue(GYSocket.isInit());
        assertEquals(Integer.valueOf(4321), SDKConfig.AppID);
        // Log2.debug output must appear under the SDK's log tag only while debug is on: the first
        // line is expected, the second is not.
        GYSocket.setDEBUG(true);
        Log2.debug("line-on");
        GYSocket.setDEBUG(false);
        Log2.debug("line-off");
        String logs = ShadowLog.getLogsForTag("Northwind SDK").toString();
        assertTrue(logs.contains("line-on"));
        assertFalse(logs.contains("line-off"));
    }

    @Test
    public void initRejectsBadIdsAndConfigs() {
        // 77 is accepted; 0 is rejected with code 2001 and leaves AppID at 77.
        GYSocket.init(ctx, 77);
        GYSocket.init(ctx, 0);
        assertEquals(List.of(2001), codes);
        assertEquals(Integer.valueOf(77), SDKConfig.AppID);
        // Each bad config, whether null, with a null or zero id, or with an empty second or third
        // field, must throw and leave AppID and environment untouched.
        SocketConfig[] bad = {null, new SocketConfig(null, "t.qa.c", "h"), new SocketConfig(0, "t.qa.c", "h"),
                new SocketConfig(5, "", "h"), new SocketConfig(5, "t.qa.c", "")};
        for (SocketConfig c : bad) {
            try {
                GYSocket.init(ctx, c);
                fail("accepted a bad config");
            } catch (RuntimeException expected) {
            }
        }
        assertEquals(Integer.valueOf(77), SDKConfig.AppID);
        assertEquals(env, SDKConfig.environmentURL);
        // A host of tcp.qa.example.com sets the environment to qa; localhost then leaves it as it
        // was.
        GYSocket.init(ctx, new SocketConfig(88, "tcp.qa.example.com", "h"));
        assertEquals(Integer.valueOf(88), SDKConfig.AppID);
        assertEquals("qa", SDKConfig.environmentURL);
        GYSocket.init(ctx, new SocketConfig(89, "localhost", "h"));
        assertEquals("qa", SDKConfig.environmentURL);
        // The three-argument init sets id and environment directly.
        GYSocket.init(ctx, 90, "staging");
        assertEquals(Integer.valueOf(90), SDKConfig.AppID);
        assertEquals("staging", SDKConfig.environmentURL);
    }

    // ---- Ports
    static int freePort(boolean udp) throws Exception {
        // Binds port 0 to get a free port and closes the socket at once; try-with-resources skips
        // the null resource, so only the kind asked for is opened.
        try (DatagramSocket d = udp ? new DatagramSocket(0) : null; ServerSocket s = udp ? null : new ServerSocket(0)) {
            return udp ? d.getLocalPort() : s.getLocalPort();
        }
    }

    /**
     * Binding the port again must throw BindException; the AssertionError from fail is not caught,
     * so a port that is still free fails the test.
     */
    static void assertTaken(int port, boolean udp) throws Exception {
        try (Closeable c = udp ? new DatagramSocket(port) : new ServerSocket(port)) {
            fail("port " + port + " is free");
        } catch (BindException expected) {
        }
    }

    @Test
    public void ports() throws Exception {
        int p = freePort(false), q = freePort(true);
        // The one-argument setPort opens TCP; protocol 1 opens UDP, which PortManager holds as a
        // LocalServer.
        GYSocket.setPort(new int[]{p});
        GYSocket.setPort(new int[]{q}, 1);
        assertTrue(PortManager.getInstance().getPort(0, p) instanceof TcpPort);
        assertTrue(PortManager.getInstance().getPort(1, q) instanceof LocalServer);
        // Both ports must now be bound by the SDK, with no failure code sent.
        assertTaken(p, false);
        assertTaken(q, true);
        assertEquals(List.of(), codes);
    }

    @Test
    public void portRules() throws Exception {
        int p = freePort(false), q = freePort(true);
        // A duplicate port in one call and repeated calls for an open port keep the existing
        // server objects and send no code.
        GYSocket.setPort(new int[]{p, p});
        GYSocket.setPort(new int[]{q}, 1);
        BaseServer tcp = PortManager.getInstance().getPort(0, p), udp = PortManager.getInstance().getPort(1, q);
        GYSocket.setPort(new int[]{p});
        GYSocket.setPort(new int[]{p}, 0);
        GYSocket.setPort(new int[]{q}, 1);
        assertSame(tcp, PortManager.getInstance().getPort(0, p));
        assertSame(udp, PortManager.getInstance().getPort(1, q));
        assertEquals(List.of(), codes);
        int r = freePort(false);
        // Protocol 5 is neither 0 nor 1: code 3002, and nothing is opened under either protocol.
        GYSocket.setPort(new int[]{r}, 5);
        assertEquals(List.of(3002), codes);
        assertNull(PortManager.getInstance().getPort(0, r));
        assertNull(PortManager.getInstance().getPort(1, r));
        // A TCP port held by this test gives 3001 without throwing; its entry, if any, is then
        // dropped from PortManager's TCP ports.
        try (ServerSocket held = new ServerSocket(0)) {
            GYSocket.setPort(new int[]{held.getLocalPort()});
            PortManager.getInstance().getPorts(0).remove(held.getLocalPort());
        }
        try (DatagramSocket held = new DatagramSocket(0)) {
            // A held UDP port gives 3001 and also throws, which makes the final list 3002, 3001,
            // 3001.
            assertThrows(RuntimeException.class, () -> GYSocket.setPort(new int[]{held.getLocalPort()}, 1));
        }
        assertEquals(List.of(3002, 3001, 3001), codes);
    }

    // ---- Packets
    @Test
    public void packets() {
        GYSocket.init(ctx, 1001);
        // A command packet reads back its command and STATUS_RETRY.
        byte[] p = wrapPacketWithCommand("hi".getBytes(), (short) 1002);
        assertEquals(1002, getCommand(p));
        assertEquals(STATUS_RETRY, getPacketStatus(p));
    }

    @Test
    public void packetReadersMatchBuilders() {
        GYSocket.init(ctx, 1001);
        // The login header reads as command 1000 with STATUS_ERROR, whatever the argument given to
        // buildLoginPacket.
        byte[] login = buildLoginPacket((short) 7000);
        assertEquals(1000, getCommand(login));
        assertEquals(STATUS_ERROR, getPacketStatus(login));
        // A sub-command packet carries both numbers, and command 1009 reads back as
        // STATUS_CODE_1009.
        byte[] sub = wrapPacketWithSubCommand(new byte[3], (short) 1003, (short) 497);
        assertEquals(1003, getCommand(sub));
        assertEquals(497, getSubCommand(sub));
        assertEquals(STATUS_RETRY, getPacketStatus(sub));
        assertEquals(STATUS_CODE_1009, getPacketStatus(wrapPacketWithCommand(new byte[0], (short) 1009)));
        // Setting byte 3 of a valid header to 5 gives STATUS_BAD_HEADER, as does a 15-byte array
        // of zeros, whose command and sub-command both read as -1.
        byte[] bad = wrapPacketWithCommand(new byte[4], (short) 1002);
        bad[3] = 5;
        assertEquals(STATUS_BAD_HEADER, getPacketStatus(bad));
        assertEquals(STATUS_BAD_HEADER, getPacketStatus(new byte[15]));
        assertEquals(-1, getCommand(new byte[15]));
        assertEquals(-1, getSubCommand(new byte[15]));
    }

    // ---- Server lists
    static String node(int type, int curCon, String ip) {
        // Fixed TCP ports 81 and 82 and UDP ports 91 and 92 show which pair the parser takes for a
        // protocol.
        return "{\"node_type\":" + type + ",\"CurCon\":" + curCon + ",\"node_server_ip\":\"" + ip
                + "\",\"RPort\":81,\"BPort\":82,\"RUdpPort\":91,\"BUdpPort\":92}";
    }

    /**
     * All three ports are 0, for checks where only type, CurCon, UseType and ip matter.
     */
    static IpDetail ip(int type, int curCon, int useType, String ip) {
        return new IpDetail(type, curCon, useType, 0, 0, 0, ip);
    }

    @Test
    public void serverList() throws Exception {
        // data is a JSON string inside the JSON; with protocol 0 the parser takes RPort and BPort,
        // 81 and 82.
        String data = "{\"UseType\":0,\"ip_list\":[" + node(3, 5, "10.0.0.1") + "]}";
        List<IpDetail> l = parseServerNodes(new JSONObject().put("data", data).toString(), 0);
        assertEquals(List.of(new IpDetail(3, 5, 0, 81, 82, 0, "10.0.0.1")), l);
    }

    @Test
    public void serverListParseRules() throws Exception {
        // data may also be a JSON object; with protocol 1 the UDP ports 91 and 92 are taken, a
        // missing CurCon reads as 0 and the third field comes out 1.
        String data = "{\"ip_list\":[{\"node_type\":2,\"node_server_ip\":\"10.0.0.2\",\"RUdpPort\":91,\"BUdpPort\":92}]}";
        assertEquals(List.of(new IpDetail(2, 0, 1, 91, 92, 0, "10.0.0.2")),
                parseServerNodes(new JSONObject().put("data", new JSONObject(data)), 1));
        // One node without an ip empties the whole result, not just that entry; broken JSON and
        // null also give an empty list.
        String noIp = "{\"ip_list\":[" + node(3, 5, "10.0.0.1") + ",{\"node_type\":2}]}";
        assertEquals(List.of(), parseServerNodes(new JSONObject().put("data", noIp).toString(), 0));
        assertEquals(List.of(), parseServerNodes("{", 0));
        assertEquals(List.of(), parseServerNodes((String) null, 0));
        // AesCipher round trips: a 32-byte text encrypted with a 16-byte key and Base64-encoded
        // decrypts back, and encryptToString pairs with decryptBase64.
        byte[] clear = "0123456789abcdef0123456789ABCDEF".getBytes();
        String sealed = Base64.encodeToString(AesCipher.encrypt(clear, "k123456789abcdef".getBytes()), Base64.DEFAULT);
        assertEquals(new String(clear), AesCipher.decryptBase64(sealed, "k123456789abcdef"));
        assertEquals("plain", AesCipher.decryptBase64(AesCipher.encryptToString("plain", "k123456789abcdef"), "k123456789abcdef"));
    }

    @Test
    public void serverListFilters() {
        // With UseType 0 one node is picked: the highest type, 3, then the lowest CurCon, so c
        // with 4 beats b with 7. With UseType 1 every node of the highest type is kept, in input
        // order.
        IpDetail a = ip(2, 5, 0, "a"), b = ip(3, 7, 0, "b"), c = ip(3, 4, 0, "c"), d = ip(3, 2, 0, "d");
        assertEquals(List.of(c), filterLatestNodes(List.of(a, b, c)));
        IpDetail a1 = ip(2, 5, 1, "a"), b1 = ip(3, 7, 1, "b"), c1 = ip(3, 4, 1, "c"), z1 = ip(1, 0, 1, "z");
        assertEquals(List.of(b1, c1), filterLatestNodes(List.of(a1, b1, c1)));
        assertNull(filterLatestNodes(null));
        // Traces after c (type 3, CurCon 4): d (type 3, CurCon 2) is next; with only b (type 3,
        // CurCon 7) left at that type, the pick drops to type 2; with UseType 1 both type-2 nodes
        // come back and type 1 does not; with nothing left the result is empty; a null current
        // node returns the list itself.
        assertEquals(List.of(d), filterNodesByPriority(List.of(c, d, b, a), c));
        assertEquals(List.of(a), filterNodesByPriority(List.of(c, b, a), c));
        assertEquals(List.of(a1, ip(2, 9, 1, "y")), filterNodesByPriority(List.of(b1, a1, z1, ip(2, 9, 1, "y")), c1));
        assertEquals(List.of(), filterNodesByPriority(List.of(b1, c1), c1));
        List<IpDetail> all = List.of(a, b);
        assertSame(all, filterNodesByPriority(all, null));
    }

    @Test
    public void groupNodesRules() {
        // With UseType 0 a group is one type and CurCon, type 3 first and lower CurCon first, so a
        // and b (3, 5) precede d (3, 9) and c comes last. With UseType 1 only the type splits
        // groups and input order holds within one. An empty list gives null.
        List<IpDetail> nodes = new ArrayList<>(List.of(ip(2, 1, 0, "c"), ip(3, 9, 0, "d"), ip(3, 5, 0, "a"), ip(3, 5, 0, "b")));
        assertEquals(List.of(List.of("a", "b"), List.of("d"), List.of("c")), groupNodes(nodes));
        List<IpDetail> shared = new ArrayList<>(List.of(ip(2, 1, 1, "c"), ip(3, 9, 1, "d"), ip(3, 5, 1, "a")));
        assertEquals(List.of(List.of("d", "a"), List.of("c")), groupNodes(shared));
        assertNull(groupNodes(new ArrayList<>()));
    }

    // ---- Saved IPs
    @Test
    public void savedIps() {
        // A BEST entry saved for app id 7 reads back unchanged.
        NetUtils.saveCache(ctx, 7, CacheType.BEST, "1.2.3.4");
        assertEquals("1.2.3.4", NetUtils.getCachedIp(ctx, 7, CacheType.BEST));
    }

    @Test
    public void savedIpRules() {
        // getExpireTime gives the validity span in milliseconds; VALID entries hold the ip and a
        // save time joined by a separator. One saved two spans ago reads as empty through both
        // readers; one saved an hour inside the span is still returned.
        long now = System.currentTimeMillis(), day = IpCache.getExpireTime(ctx, 7);
        IpCache.put(ctx, 7, CacheType.VALID, "1.2.3.4&$^" + (now - 2 * day));
        assertEquals("", NetUtils.getCachedIp(ctx, 7, CacheType.VALID));
        assertEquals("", IpCache.get(ctx, 7, CacheType.VALID));
        IpCache.put(ctx, 7, CacheType.VALID, "1.2.3.5&$^" + (now - day + 3_600_000));
        assertEquals("1.2.3.5", NetUtils.getCachedIp(ctx, 7, CacheType.VALID));
        // A BEST entry written through IpCache.put without a save time reads as empty through
        // NetUtils, unlike one stored by saveCache.
        IpCache.put(ctx, 7, CacheType.BEST, "1.2.3.4");
        assertEquals("", NetUtils.getCachedIp(ctx, 7, CacheType.BEST));
        // Entries are kept per app id: id 8 sees nothing saved for 7, and clearCache for 7 empties
        // every type.
        for (CacheType t : CacheType.values()) NetUtils.saveCache(ctx, 7, t, "5.6.7.8");
        assertEquals("", NetUtils.getCachedIp(ctx, 8, CacheType.BEST));
        NetUtils.clearCache(ctx, 7);
        for (CacheType t : CacheType.values()) assertEquals("", IpCache.get(ctx, 7, t));
    }

    // ---- Block list
    @Test
    public void blockList() {
        e list = new e(100);
        list.a("payload".getBytes());
        assertArrayEquals("payload".getBytes(), list.d());
    }

    @Test
    public void blockListRules() {
        e list = new e(100);
        list.a(1, new byte[]{1});
        list.a(new byte[]{2, 2});
        list.a(3, new byte[]{3});
        list.a(1, new byte[]{9, 9, 9});
        assertEquals(32 + 15 + 14 + 13, list.c());
        assertEquals(100 + list.c(), list.a());
        ByteBuffer[] out = list.e();
        assertEquals(5, out.length);
        assertEquals(8, out[0].remaining());
        // ByteBuffer reads big-endian by default, so each buffer is switched to little-endian
        // before its fields are read.
        assertEquals(list.c() - 8, out[0].order(ByteOrder.LITTLE_ENDIAN).getLong(0));
        ByteBuffer first = out[1].order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(15, first.remaining());
        assertEquals(7, first.getLong(0));
        assertEquals(1, first.getInt(8));
        assertEquals(9, first.get(14));
        assertEquals(14, out[2].remaining());
        assertEquals(3, out[3].order(ByteOrder.LITTLE_ENDIAN).getInt(8));
        ByteBuffer foot = out[4].order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(24, foot.remaining());
        assertEquals(list.c() - 8, foot.getLong(0));
        assertEquals(2334950737559900225L, foot.getLong(8));
        assertEquals(3617552046287187010L, foot.getLong(16));
        list.a(null);
        assertNull(list.d());
        assertEquals(32 + 15 + 13, list.c());
        assertEquals(4, list.e().length);
    }
}
