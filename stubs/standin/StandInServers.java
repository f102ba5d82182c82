/*
 * start opens every socket once, guarded by the synchronized started flag, and hands each one to a
 * daemon thread, so the servers never keep the JVM alive; main therefore blocks by joining its own
 * thread. Each accepted TCP connection gets its own thread running talk: list-service connections
 * answer every command 1005 until the peer leaves, and node connections answer one login and then
 * echo. Node connections are kept in nodeSockets so that closeNodeConnections can drop them all at
 * once. The volatile flags and loginReply are read per request, so a test's change applies to the
 * next answer.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Plain stand-in for the SDK maker's servers, all on 127.0.0.1: the IP list service (command 1005,
 * on every port that today gives 127.0.0.1), one node (TCP on RPort and BPort, UDP on RUdpPort and
 * BUdpPort: a login packet, command 1000, gets a one-byte reply, and what follows is echoed back)
 * and the HTTPS fallback on port 443 (/api/timely/getip and /api/timely/special), with the
 * certificate in stubs/standin.p12. Tests start it in-process and set what it answers.
 */
public class StandInServers {
    public static final int R_PORT = 30011;
    public static final int B_PORT = 30012;
    public static final int R_UDP_PORT = 30013;
    public static final int B_UDP_PORT = 30014;

    /** Whether the list service, HTTPS getip and HTTPS special name the node, or give an empty list. */
    public static volatile boolean listUsable = true;
    public static volatile boolean getipUsable = true;
    public static volatile boolean specialUsable = true;
    /** The node's one-byte reply to a login; -1 sends none. */
    public static volatile int loginReply = 1;
    public static final AtomicInteger listRequests = new AtomicInteger();

    private static final List<ServerSocket> listPorts = new ArrayList<>();
    private static final List<Socket> nodeSockets = new ArrayList<>();
    private static boolean started;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in servers: list service on " + listPorts.size() + " ports from "
                + listPorts.get(0).getLocalPort() + ", node TCP " + R_PORT + "/" + B_PORT + ", UDP "
                + R_UDP_PORT + "/" + B_UDP_PORT + ", HTTPS 443");
        Thread.currentThread().join();
    }

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        InetAddress loopback = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        // The list host port for 127.0.0.1: 20000 + (2130706433 % 5000) + minute + day of year.
        int base = 20000 + 1433 + Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        for (int minute = 0; minute < 60; minute++) {
            listPorts.add(serveTcp(new ServerSocket(base + minute, 50, loopback), true));
        }
        serveTcp(new ServerSocket(R_PORT, 50, loopback), false);
        serveTcp(new ServerSocket(B_PORT, 50, loopback), false);
        serveUdp(new DatagramSocket(R_UDP_PORT, loopback));
        serveUdp(new DatagramSocket(B_UDP_PORT, loopback));
        serveHttps(loopback);
    }

    /** The node closes every TCP connection that it holds. */
    public static synchronized void closeNodeConnections() throws IOException {
        for (Socket socket : nodeSockets) {
            socket.close();
        }
        nodeSockets.clear();
    }

    static String nodeList(boolean usable) {
        String node = "{\"node_type\":1,\"CurCon\":0,\"node_server_ip\":\"127.0.0.1\",\"RPort\":" + R_PORT
                + ",\"BPort\":" + B_PORT + ",\"RUdpPort\":" + R_UDP_PORT + ",\"BUdpPort\":" + B_UDP_PORT + "}";
        return "{\"UseType\":1,\"LogLevel\":1,\"ip_list\":[" + (usable ? node : "") + "]}";
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    private static ServerSocket serveTcp(final ServerSocket server, final boolean listService) {
        daemon(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket socket = server.accept();
                        if (!listService) {
                            synchronized (StandInServers.class) {
                                nodeSockets.add(socket);
                            }
                        }
                        daemon(new Runnable() {
                            @Override
                            public void run() {
                                talk(socket, listService);
                            }
                        });
                    }
                } catch (IOException closed) {
                    // the server socket was closed
                }
            }
        });
        return server;
    }

    private static int command(byte[] header) {
        return ((header[8] & 0xff) << 8) | (header[9] & 0xff);
    }

    /** Reads one packet: a 16-byte header, whose first 4 bytes give the body length, then the body. */
    private static byte[] readHeader(DataInputStream in) throws IOException {
        byte[] header = new byte[16];
        in.readFully(header);
        in.readFully(new byte[((header[0] & 0xff) << 24) | ((header[1] & 0xff) << 16)
                | ((header[2] & 0xff) << 8) | (header[3] & 0xff)]);
        return header;
    }

    private static void talk(Socket socket, boolean listService) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (listService) {
                if (command(readHeader(in)) == 1005) {
                    listRequests.incrementAndGet();
                    out.write(("{\"data\":" + nodeList(listUsable) + "}").getBytes(StandardCharsets.UTF_8));
                }
            }
            if (command(readHeader(in)) == 1000 && loginReply >= 0) {
                out.write(loginReply);
            }
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException ended) {
            // the peer went away
        }
    }

    private static void serveUdp(final DatagramSocket socket) {
        daemon(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[65536];
                while (true) {
                    try {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        socket.receive(packet);
                        if (packet.getLength() >= 16 && command(buffer) == 1000) {
                            if (loginReply >= 0) {
                                socket.send(new DatagramPacket(new byte[]{(byte) loginReply}, 1, packet.getSocketAddress()));
                            }
                        } else {
                            socket.send(packet);
                        }
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
    }

    private static void serveHttps(InetAddress loopback) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "stubs/standin.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        // Sets the TLS classes up now: under Robolectric a test later puts Conscrypt first, whose EC
        // parameters the JDK's TLS classes cannot set themselves up with.
        ssl.createSSLEngine();
        HttpsServer server = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/timely/getip", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // data as a JSON string here; the list service sends it as an object
                answer(exchange, "{\"is_encrypt\":0,\"data\":\"" + nodeList(getipUsable).replace("\"", "\\\"") + "\"}");
            }
        });
        server.createContext("/api/timely/special", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange, "{\"data\":" + nodeList(specialUsable) + "}");
            }
        });
        server.start();
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        exchange.getRequestBody().readAllBytes();
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
